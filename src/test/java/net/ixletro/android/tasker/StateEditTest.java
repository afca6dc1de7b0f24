/*
 * Opens the state editor with a packed ActionArgs under "scntxt", edits its fields, presses Back
 * and reads the ActionArgs it returns under the same key. back expects the editor to finish with
 * RESULT_OK. pressBack alone is used when a value should be refused, which leaves the editor open.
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
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class StateEditTest
{
	private static StateEdit open(ActionArgs state)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StateEdit.class);
		// The state goes in as a Bundle and comes back the same way, read through BundleReader.
		intent.putExtra("scntxt", state.pack(0).toBundle());
		return Robolectric.buildActivity(StateEdit.class, intent).setup().get();
	}

	private static void pressBack(StateEdit edit)
	{
		long now = SystemClock.uptimeMillis();
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		// Idling lets any work the key posted finish before isFinishing is checked.
		ShadowLooper.idleMainLooper();
	}

	private static ActionArgs back(StateEdit edit)
	{
		pressBack(edit);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Bundle b = shadowOf(edit).getResultIntent().getBundleExtra("scntxt");
		return new ActionArgs(new BundleReader(b));
	}

	@Test
	public void aStatePassedInComesBackUnchanged()
	{
		ActionArgs cells = new ActionArgs(7);
		cells.setArg(0, "GSM:1.20 / -80\nGSM:1.21 / -95");
		cells.setInverted(true);
		ActionArgs back = back(open(cells));
		// Comparing the packed text means every arg and the invert flag must survive the round
		// trip, including the newline between the two cell lines.
		assertEquals(cells.pack(0).toText(0), back.pack(0).toText(0));
	}

	@Test
	public void theSlidersAndInvertSetComeBackInTheState()
	{
		StateEdit edit = open(new ActionArgs(140));
		// Slider 0 sets arg 0 and slider 1 sets arg 1; 20 below 80 is an accepted pair.
		edit.argSeekBars[0].setProgress(20);
		edit.argSeekBars[1].setProgress(80);
		((CheckBox) edit.findViewById(R.id.invert_checkbox)).setChecked(true);
		ActionArgs back = back(edit);
		assertEquals(140, back.getCode());
		assertEquals(20, back.getIntArg(0).getValue());
		assertEquals(80, back.getIntArg(1).getValue());
		assertTrue(back.isInverted());
	}

	@Test
	public void aMinimumOverItsMaximumKeepsTheEditorOpen()
	{
		StateEdit edit = open(new ActionArgs(140));
		// 90 over 10 puts the minimum above the maximum, so Back is refused.
		edit.argSeekBars[0].setProgress(90);
		edit.argSeekBars[1].setProgress(10);
		pressBack(edit);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aCellListThatIsNoCellListIsRefused()
	{
		StateEdit edit = open(new ActionArgs(7));
		// "strong" where a number should follow the slash makes the line unreadable as a cell
		// entry.
		edit.argEdits[0].setText("GSM:1.2 / strong");
		pressBack(edit);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aVariableInANumberArgIsKept()
	{
		StateEdit edit = open(new ActionArgs(105));
		// The text "%Level" is stored as a variable name instead of being parsed as a number.
		edit.argEdits[3].setText("%Level");
		ActionArgs back = back(edit);
		assertTrue(back.getIntArg(3).isVariable());
		assertEquals("%Level", back.getIntArg(3).getVariable());
	}

	@Test
	public void theMagneticFieldIsShownWhileTheToggleIsOn()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		StateEdit edit = open(new ActionArgs(106));
		ToggleButton toggle = edit.findViewById(R.id.button_grab);
		toggle.performClick();
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
			.setValues(new float[] { 30f, 0f, 40f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
		shadowOf(sm).sendSensorEventToListeners(e);
		assertEquals("50", edit.argValueViews[0].getText().toString());
		toggle.performClick();
		// Turning the toggle off must unregister the sensor listener, leaving none.
		assertEquals(0, shadowOf(sm).getListeners().size());
	}

	@Test
	public void aNumberPastWhatANumberArgHoldsIsRefused()
	{
		StateEdit edit = open(new ActionArgs(105));
		// 12345678901 is past Integer.MAX_VALUE, 2147483647, so it cannot be held as an int value.
		edit.argEdits[3].setText("12345678901");
		pressBack(edit);
		assertFalse(edit.isFinishing());
	}
}
