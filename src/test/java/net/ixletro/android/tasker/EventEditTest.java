/*
 * Tests the event editor activity under Robolectric by building an event, packing it under
 * "scntxt" into the launching intent, feeding keys through onKeyDown and reading the result intent
 * of Back into an ExtraSource. The helpers open, press and back carry data in and out, and every
 * key press idles the main looper so that work the editor posts has run before the test asserts
 * anything. The gesture tests add an accelerometer to the shadow SensorManager before the editor
 * opens. Then feel hands readings straight to whichever listeners are registered at that moment.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventEditTest
{
	/**
	 * Builds the launching intent, and a null event leaves out the "scntxt" extra so that the
	 * editor starts without an event, as in the type popup test. setup() drives the activity
	 * through create, start and resume so its views and dialog exist before the caller touches
	 * them.
	 */
	private static EventEdit open(ExtraSource event)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEdit.class);
		if (event != null)
			intent.putExtra("scntxt", event.pack(0).toBundle());
		return Robolectric.buildActivity(EventEdit.class, intent).setup().get();
	}

	/**
	 * The repeat count is passed through to KeyEvent: the tests use 1 for a held key and 0 for a
	 * short press, and the editor handles the two differently.
	 */
	private static void press(Activity a, int key, int repeat)
	{
		long now = SystemClock.uptimeMillis();
		a.onKeyDown(key, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, repeat));
		ShadowLooper.idleMainLooper();
	}

	// Back saves: the event the editor returns under "scntxt"
	private static ExtraSource back(EventEdit edit)
	{
		press(edit, KeyEvent.KEYCODE_BACK, 0);
		// These asserts fail when the editor refuses to save, so a test that expects a refusal
		// presses Back itself instead of calling this helper.
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Bundle b = shadowOf(edit).getResultIntent().getBundleExtra("scntxt");
		// The returned bundle is read back through BundleReader, so what is compared is what would
		// be stored, not the editor's own object.
		return new ExtraSource(new BundleReader(b));
	}

	@Test
	public void anEventPassedInComesBackUnchanged()
	{
		ExtraSource event = new ExtraSource(3050);
		event.setArg(0, "%Door");
		event.setArg(1, "open");
		event.setPriority(3);
		event.setAbort(false);
		ExtraSource back = back(open(event));
		// The two events are compared by their full packed text, so that any field lost or changed
		// on the way through the editor fails the test.
		assertEquals(event.pack(0).toText(0), back.pack(0).toText(0));
	}

	@Test
	public void theArgsAndPriorityTypedInComeBackInTheEvent()
	{
		EventEdit edit = open(new ExtraSource(7));
		// Spinner position 2 comes back as int arg 0 with value 2, so the editor stores the
		// selected index itself as the value.
		edit.spinners[0].setSelection(2);
		edit.argEdits[1].setText("555 1234");
		edit.argEdits[2].setText("hello");
		((android.widget.Spinner) edit.findViewById(R.id.priority_spinner)).setSelection(4);
		((android.widget.CheckBox) edit.findViewById(R.id.abort_checkbox)).setChecked(true);
		ExtraSource back = back(edit);
		assertEquals(7, back.getCode());
		assertEquals(2, back.getIntArg(0).getValue());
		assertEquals("555 1234", back.getStringArg(1).getValue());
		assertEquals("hello", back.getStringArg(2).getValue());
		assertEquals(4, back.getPriority());
		assertTrue(back.isAbort());
	}

	@Test
	public void hiddenPriorityAndAbortKeepTheEventsOwn()
	{
		ExtraSource shake = new ExtraSource(3001);
		shake.setPriority(2);
		shake.setAbort(true);
		// The event's own priority 2 and abort flag must survive a save on which the user never
		// touched those fields.
		ExtraSource back = back(open(shake));
		assertEquals(2, back.getPriority());
		assertTrue(back.isAbort());
	}

	@Test
	public void aRequiredArgLeftEmptyKeepsTheEditorOpen()
	{
		EventEdit edit = open(new ExtraSource(3050));
		// An empty first argument for code 3050 makes Back leave the editor open, as isFinishing
		// shows.
		edit.argEdits[0].setText("");
		press(edit, KeyEvent.KEYCODE_BACK, 0);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aNewEventIsPickedFromTheTypePopup()
	{
		EventEdit edit = open(null);
		// the editor keeps its open popup as the base's dialog (a first-time tip may open after it)
		EventTypePopup popup = (EventTypePopup) edit.dialog;
		ListView list = findList(popup.getWindow().getDecorView());
		// The popup is a two-level list: the first click picks the category by its index in
		// getCategories, and the second click picks the code by its index within that category's
		// codes, so 3050 is reached in two steps.
		int category = ButtonTypes.getCategories().indexOf(ButtonTypes.getCategory(3050));
		list.performItemClick(null, category, 0);
		list.performItemClick(null, ButtonTypes.getCodes(ButtonTypes.getCategory(3050)).indexOf(3050), 0);
		ShadowLooper.idleMainLooper();
		assertEquals(3050, popup.chosenId());
		edit.argEdits[0].setText("%Lamp");
		ExtraSource back = back(edit);
		assertEquals(3050, back.getCode());
		assertEquals("%Lamp", back.getStringArg(0).getValue());
	}

	/**
	 * Searches the view tree depth first and returns the first ListView it meets, or null when the
	 * tree contains none.
	 */
	private static ListView findList(android.view.View v)
	{
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	private static void feel(SensorManager sm, float x, float y, float z)
	{
		// The reading carries the current elapsedRealtimeNanos timestamp, and it reaches the
		// editor only while the editor is registered as a listener.
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			.setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
		shadowOf(sm).sendSensorEventToListeners(e);
	}

	@Test
	public void aGestureIsRecordedFromTheAccelerometer()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ExtraSource gesture = new ExtraSource(3000);
		gesture.setArg(0, "flick");
		EventEdit edit = open(gesture);

		// holding the key starts listening; the first reading of the device is the first sample
		press(edit, KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertTrue(shadowOf(sm).hasListener(edit));
		feel(sm, 1f, 9.5f, 0.5f);
		// the device moves, a short press takes the sample
		feel(sm, 8.25f, 2f, 1f);
		press(edit, KeyEvent.KEYCODE_VOLUME_UP, 0);
		// holding the key again stops and writes the samples
		press(edit, KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertFalse(shadowOf(sm).hasListener(edit));

		ExtraSource back = back(edit);
		// Each sample is written with two decimals, its axes are separated by ", " and the samples
		// by ",\n", so (1, 9.5, 0.5) becomes "1.00, 9.50, 0.50".
		assertEquals("1.00, 9.50, 0.50,\n8.25, 2.00, 1.00", back.getStringArg(1).getValue());
		List xs = new ArrayList(), ys = new ArrayList(), zs = new ArrayList();
		// parseSamples splits the text into one list per axis, so xs index 1 holds the x value of
		// the second sample, which is 8.25.
		assertTrue(ButtonTypes.parseSamples(back.getStringArg(1).getValue(), xs, ys, zs));
		assertEquals(8.25f, (Float) xs.get(1), 0.001f);
	}

	@Test
	public void samplesTooMuchAlikeAreRefused()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ExtraSource gesture = new ExtraSource(3000);
		gesture.setArg(0, "flick");
		gesture.setArg(1, "0.00, 9.80, 0.00");
		EventEdit edit = open(gesture);
		// The camera key starts and stops recording here just as the volume key does in the test
		// above.
		press(edit, KeyEvent.KEYCODE_CAMERA, 1);
		feel(sm, 1f, 9f, 2f);
		press(edit, KeyEvent.KEYCODE_CAMERA, 0);
		press(edit, KeyEvent.KEYCODE_CAMERA, 1);
		// both samples are within 3.5 on every axis: nothing is written
		assertEquals("0.00, 9.80, 0.00", edit.argEdits[1].getText().toString());
	}
}
