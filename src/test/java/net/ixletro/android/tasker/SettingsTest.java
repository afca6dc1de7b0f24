/*
 * Exercises the Settings activity. Values entered on its pages are checked and saved when Back is
 * pressed, a refused value keeps the activity open, and saved changes to monitor settings are sent
 * to the monitor as PREFUM service intents. open builds the activity and idles the looper so its
 * pages exist. toldMonitor drains the started-service queue, so each call reports only the intents
 * sent since the previous call. Stored values are read straight from Utils.getPrefs.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private static SharedPreferences prefs()
	{
		return Utils.getPrefs(RuntimeEnvironment.getApplication());
	}

	// opens Settings with its four pages built
	private static ActivityController<Settings> open()
	{
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	// Back saves; it returns false when Settings took the key to stay open
	private static boolean back(Settings s)
	{
		return s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// the settings named in the PREFUM intents sent to the monitor since the last call
	private static List<String> toldMonitor()
	{
		List<String> told = new ArrayList<>();
		// The whole queue is drained, so intents with other actions are dropped as well, not left
		// for a later call.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if ("net.ixletro.android.tasker.PREFUM".equals(i.getAction()))
				told.add(i.getStringExtra("title"));
		return told;
	}

	@Test
	public void aChangedSettingIsSavedWithBackAndReadAgain()
	{
		// Animations are on by default, before anything has been saved.
		assertTrue(Settings.isAnimations(RuntimeEnvironment.getApplication()));
		Settings s = open().get();
		CheckBox animations = (CheckBox) s.findViewById(R.id.animations_checkbox);
		assertTrue(animations.isChecked());
		animations.performClick();
		((EditText) s.findViewById(R.id.gps_check_time_edit)).setText("200");

		back(s);

		// A successful save finishes the activity with RESULT_OK.
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertFalse(Settings.isAnimations(RuntimeEnvironment.getApplication()));
		// The text "200" is stored as the long 200 under "guped".
		assertEquals(200L, prefs().getLong("guped", 0));
		// the changed monitor setting reaches the monitor
		assertTrue(toldMonitor().contains("guped"));

		Settings again = open().get();
		assertFalse(((CheckBox) again.findViewById(R.id.animations_checkbox)).isChecked());
		assertEquals("200", ((EditText) again.findViewById(R.id.gps_check_time_edit)).getText().toString());
		// saved again unchanged: nothing to tell the monitor
		back(again);
		assertTrue(again.isFinishing());
		assertTrue(toldMonitor().isEmpty());
	}

	@Test
	public void aBadNumberIsRefused()
	{
		Settings s = open().get();
		EditText launch = (EditText) s.findViewById(R.id.launch_check_time_edit);

		// A fraction, zero and empty text are each refused in turn. Settings stays open every
		// time, and nothing is written under "lperiod".
		for (String bad : new String [] { "1.5", "0", "" }) {
			launch.setText(bad);
			back(s);
			assertFalse(bad, s.isFinishing());
		}
		assertFalse(prefs().contains("lperiod"));

		// below the launch check's minimum of 100
		launch.setText("50");
		back(s);
		assertFalse(s.isFinishing());
		assertFalse(prefs().contains("lperiod"));

		// 2000 is a whole number above the minimum, so Back saves it and closes Settings.
		launch.setText("2000");
		back(s);
		assertTrue(s.isFinishing());
		assertEquals(2000L, prefs().getLong("lperiod", 0));
	}

	// one accelerometer reading of the given strength on each axis
	private static SensorEvent shake(Sensor sensor, float strength)
	{
		// All three axes get the same strength.
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float [] { strength, strength, strength }).build();
	}

	@Test
	public void eachCalibrationSuggestsARadiusFromItsOwnPeak() throws InterruptedException
	{
		Settings s = open().get();
		ShadowSensorManager sensors = shadowOf((SensorManager) s.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		EditText radius = (EditText) s.findViewById(R.id.gesture_match_radius_edit);

		// a calibration ends with the first reading after four seconds and suggests a quarter of the peak
		for (float peak : new float [] { 20f, 8f }) {
			s.findViewById(R.id.button_gesture_calibrate).performClick();
			sensors.sendSensorEventToListeners(shake(accelerometer, peak));
			// The wait is in real time, so the calibration measures wall-clock time. The weak
			// reading that follows ends it without raising the peak: 20 suggests "5.0", and then 8
			// suggests "2.0". That shows the second calibration does not keep the first one's
			// peak.
			Thread.sleep(4100);
			sensors.sendSensorEventToListeners(shake(accelerometer, 1f));
			assertEquals(Float.toString(peak / 4f), radius.getText().toString());
		}
	}

	@Test
	public void resetGoesBackToTheDefaults()
	{
		// Non-default values are stored before opening, so the reset has something to change.
		prefs().edit().putBoolean("anm", false).putLong("lperiod", 3000).commit();
		Settings s = open().get();
		assertFalse(((CheckBox) s.findViewById(R.id.animations_checkbox)).isChecked());
		assertEquals("3000", ((EditText) s.findViewById(R.id.launch_check_time_edit)).getText().toString());

		// Menu item 2 is the reset.
		s.onOptionsItemSelected(new RoboMenuItem(2));

		assertTrue(((CheckBox) s.findViewById(R.id.animations_checkbox)).isChecked());
		// After the reset the launch field shows its default of 1500.
		assertEquals("1500", ((EditText) s.findViewById(R.id.launch_check_time_edit)).getText().toString());
		assertEquals(1023, Settings.getChangedFlags());
		// The reset removes "anm" rather than storing true, so isAnimations falls back to its
		// default.
		assertFalse(prefs().contains("anm"));
		assertTrue(Settings.isAnimations(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void theTabOfTnoIsShown()
	{
		// "tno" picks the tab Settings opens on. Tab 1 shows the launch check time, and the
		// language spinner on another tab is hidden.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("tno", 1);
		Settings s = Robolectric.buildActivity(Settings.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, s.getActionBar().getSelectedNavigationIndex());
		assertTrue(s.findViewById(R.id.launch_check_time_edit).isShown());
		assertFalse(s.findViewById(R.id.lang_spinner).isShown());
	}
}
