/*
 * Checks more of MonitorService's watchers through the running service, each with a profile that
 * uses it: Wi-Fi scan results and their timeout, Wi-Fi the monitor turns on for a scan, calendar
 * instances, the clipboard, the master sync setting, file changes, and what is read while the
 * screen is off. Profile setup, start, delivery and run log reading come from MonitorHarness. Each
 * test builds its stimulus with Robolectric shadows and compares the log lines that follow. The
 * Wi-Fi, calendar and file tests also wait in real time with Thread.sleep or polling, and work
 * with times from System.currentTimeMillis.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The monitor's watchers of issue 9's J8 not covered by MonitorJobsTest: the Wi-Fi scan timeout,
 * calendar, clipboard, auto-sync, file watchers and the screen-off / user-absent mode, each
 * through the running service and a profile that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorWatchersTest extends MonitorHarness
{

	// --- the Wi-Fi scan timeout

	@Test
	public void aWifiNetworkNoLongerSeenByTheNextScanEndsItsStateAtTheTimeout() throws Exception
	{
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Profile p = wifiNearProfile("HomeNet");
		start();

		// A scan that sees the network's BSSID makes the wifiNear profile active at once.
		shadowOf(wm).setScanResults(List.of(scanResult("HomeNet", "00:00:00:00:00:01")));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(List.of(entered(p)), runLog());

		// the next scan (2 minutes on) brings no results: at its timeout, 20 s later, the network,
		// last seen 5 minutes ago, goes
		shadowOf(wm).setScanResults(List.of());
		// The network's last sighting is backdated 300 s, so no recent sighting keeps it when the
		// empty scan times out.
		MonitorService.wifiSeenTimes.put("00:00:00:00:00:01", System.currentTimeMillis() - 300000L);
		// 130 s is short of the 2 minutes plus 20 s (140 s) named above, so the state holds; 15 s
		// more makes 145 s, past it.
		later(Duration.ofSeconds(130));
		assertEquals(List.of(entered(p)), runLog());
		later(Duration.ofSeconds(15));
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// Wi-Fi turned on by the monitor for its scan goes off at the scan's end; turned on by the user, it stays on
	@Test
	public void wifiTheMonitorTurnedOnGoesOffAfterTheScanButNotOnceTheUserTurnsItOn() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		// State code 170 names HomeNet, with args 1 and 2 empty and arg 5 true; with it the
		// monitor turns Wi-Fi on at start, as the assertion below shows.
		ActionArgs near = new ActionArgs(170);
		near.setArg(0, "HomeNet");
		near.setArg(1, "");
		near.setArg(2, "");
		near.setArg(5, true);
		profile("Home", 4, near);
		start();
		assertTrue(wm.isWifiEnabled());
		// the scan starts once Wi-Fi has been on for 3 s, and ends at its timeout
		later(Duration.ofSeconds(5));
		// Sleeps past the 3 s Wi-Fi-on wait in real time before moving on to the scan's timeout.
		Thread.sleep(3100);
		later(Duration.ofSeconds(30));
		assertFalse(wm.isWifiEnabled());

		wm.setWifiEnabled(true);
		// With Wi-Fi now turned on by the user, another 150 s, past a further scan's end, must
		// leave it on.
		later(Duration.ofSeconds(150));
		assertTrue(wm.isWifiEnabled());
	}

	// --- calendar

	private static void calendarEvent(String title, long begin, long end)
	{
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Instances.TITLE, title);
		v.put(CalendarContract.Instances.EVENT_LOCATION, "Room 1");
		v.put(CalendarContract.Instances.DESCRIPTION, "");
		v.put(CalendarContract.Instances.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
		v.put(CalendarContract.Instances.ALL_DAY, 0);
		v.put(CalendarContract.Instances.CALENDAR_DISPLAY_NAME, "Work");
		v.put(CalendarContract.Instances.BEGIN, begin);
		v.put(CalendarContract.Instances.END, end);
		// Inserted through the content resolver at the calendar instances URI, so it reaches
		// whichever provider holds the calendar authority, here PhoneDataProvider.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://" + CalendarContract.AUTHORITY + "/instances"), v);
	}

	@Test
	public void aCalendarEventGoingOnHoldsTheCalendarStateUntilItEnds() throws Exception
	{
		// The provider's data is cleared, then registered under the calendar authority so both the
		// inserts and the monitor's queries reach it.
		PhoneDataProvider.reset();
		ProviderInfo info = shadowOf(app.getPackageManager()).addProviderIfNotPresent(
			new ComponentName(app.getPackageName(), PhoneDataProvider.class.getName()));
		info.authority = CalendarContract.AUTHORITY;
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		Robolectric.setupContentProvider(PhoneDataProvider.class, CalendarContract.AUTHORITY);
		ActionArgs meeting = new ActionArgs(5);
		// The title pattern Meeting* matches "Meeting with Ann" but not "Lunch".
		meeting.setArg(0, "Meeting*");
		meeting.setArg(1, "");
		meeting.setArg(2, "");
		meeting.setArg(3, 0);
		meeting.setArg(4, "");
		Profile p = profile("Meeting", 4, meeting);
		long now = System.currentTimeMillis();
		// Lunch is going on now, but its title does not match, so the log stays empty after start.
		calendarEvent("Lunch", now - 60000L, now + 600000L);
		start();
		assertTrue(runLog().isEmpty());

		// Ends 3 s from now, so the 3.2 s sleep below outlasts it.
		calendarEvent("Meeting with Ann", now - 60000L, System.currentTimeMillis() + 3000L);
		deliver();
		assertEquals(List.of(entered(p)), runLog());

		// the alarm set for the meeting's end rings after it: the state ends
		Thread.sleep(3200);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Only alarms already due whose intent carries the CALORUM action are sent; the monitor's
		// other alarms stay unfired.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.getTriggerAtMs() <= System.currentTimeMillis()
					&& "net.ixletro.android.tasker.CALORUM".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				a.operation.send();
		deliver();
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// --- clipboard

	@Test
	public void aNewClipSetsTheClipboardVariable() throws Exception
	{
		ExtraSource clipSet = new ExtraSource(3050);
		// Arg 0 names %CLIP; a new primary clip sets it to the clip's text and fires the profile.
		clipSet.setArg(0, "%CLIP");
		Profile p = profile("Clip", 7, clipSet);
		start();

		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("note", "copied text"));
		deliver();
		assertEquals("copied text", VariableStore.getValue(app, "%CLIP"));
		assertEquals(List.of(fired(p)), runLog());
	}

	// --- auto-sync

	// the system's sync settings, which tell their observers of a change (Robolectric serves no content service)
	@Implements(ContentResolver.class)
	public static class ShadowSyncSettings extends ShadowContentResolver
	{
		/**
		 * Static, so it outlives a test; the sync test clears it first.
		 */
		static final List<SyncStatusObserver> observers = new ArrayList<>();

		@Implementation
		protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback)
		{
			observers.add(callback);
			// The callback itself is the handle, so removal finds it by equality.
			return callback;
		}

		@Implementation
		protected static void removeStatusChangeListener(Object handle)
		{
			observers.remove(handle);
		}

		@Implementation
		protected static void setMasterSyncAutomatically(boolean sync)
		{
			// Stores the setting through the parent shadow, then tells each observer of a settings
			// change; a copy is iterated so an observer removing itself during the call leaves the
			// loop intact.
			ShadowContentResolver.setMasterSyncAutomatically(sync);
			for (SyncStatusObserver o : new ArrayList<>(observers))
				o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
		}
	}

	@Test
	@Config(shadows = ShadowSyncSettings.class)
	public void theMasterSyncSettingHoldsTheAutoSyncState() throws Exception
	{
		// Drops observers left by another test and starts with sync off.
		ShadowSyncSettings.observers.clear();
		ContentResolver.setMasterSyncAutomatically(false);
		ActionArgs sync = new ActionArgs(135);
		// State code 135 with arg 0 true holds while master sync is on.
		sync.setArg(0, true);
		Profile p = profile("Sync", 4, sync);
		start();
		assertTrue(runLog().isEmpty());

		ContentResolver.setMasterSyncAutomatically(true);
		deliver();
		assertEquals(List.of(entered(p)), runLog());
		ContentResolver.setMasterSyncAutomatically(false);
		deliver();
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// --- file watchers

	@Test
	public void aFileChangedInAWatchedFolderFiresTheFileEvent() throws Exception
	{
		File folder = new File(app.getFilesDir(), "watched");
		// mkdirs returns false if the folder already exists, which fails the test.
		assertTrue(folder.mkdirs());
		ExtraSource changed = new ExtraSource(3080);
		changed.setArg(0, folder.getAbsolutePath());
		Profile p = profile("Files", 7, changed);
		start();

		Files.write(new File(folder, "note.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// The change is not seen at once, so the log is polled every 50 ms for up to 5 s before
		// the check.
		long until = System.currentTimeMillis() + 5000L;
		while (runLog().isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			deliver();
		}
		assertEquals(fired(p), runLog().get(0));
	}

	// --- the screen off: the sensors the *WhenOff prefs let go, and the user-absent alarm

	private void screen(boolean on)
	{
		// The interactive flag is set to match the broadcast, so both report the same screen
		// state.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	@Test
	public void withTheScreenOffOnlySensorsTheirPrefsKeepAreReadAndTheUserAbsentAlarmChecks() throws Exception
	{
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(light);
		Profile p = darkProfile();
		Profile home = wifiNearProfile("HomeNet");
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		start();

		// by default the light sensor stops with the screen
		screen(false);
		// A reading of 3 with the screen off is not taken; the same reading after the screen comes
		// on makes the darkProfile() profile active.
		sense(sm, light, 3f);
		assertTrue(runLog().isEmpty());
		screen(true);
		sense(sm, light, 3f);
		assertEquals(List.of(entered(p)), runLog());

		// kept on with the screen off by its pref
		Utils.getPrefs(app).edit().putInt("lightWhenOff", 2).commit();
		MonitorService.notifyPrefChanged(app, "lightWhenOff");
		deliver();
		screen(false);
		// A bright 300 with the screen off is now read and ends the state.
		sense(sm, light, 300f);
		assertEquals(List.of(entered(p), left(p)), runLog());

		// the user-absent alarm is set; when it rings, the checks run: a Wi-Fi scan finds the network
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		android.app.PendingIntent wake = null;
		// Picks the alarm whose intent carries ANOFFCHECKORUM; if several match, the last one
		// wins.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if ("net.ixletro.android.tasker.ANOFFCHECKORUM".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				wake = a.operation;
		assertNotNull(wake);
		// Scan results are set before the alarm is sent, so the checks it runs find HomeNet and
		// the home profile becomes active.
		shadowOf(wm).setScanResults(List.of(scanResult("HomeNet", "00:00:00:00:00:01")));
		wake.send();
		deliver();
		assertEquals(List.of(entered(p), left(p), entered(home)), runLog());
	}

	// --- file events

	@Test
	public void aFileEventOnAFilePickedInTheEventEditorFiresWhenItChanges() throws Exception
	{
		File picked = new File(Utils.getStorageDir(), "Docs/notes.txt");
		picked.getParentFile().mkdirs();
		picked.createNewFile();
		// The event editor opens on a packed context with event code 3080, the same code the
		// folder watcher test uses.
		EventEdit edit = Robolectric.buildActivity(EventEdit.class, new Intent(app, EventEdit.class)
			.putExtra("scntxt", new ExtraSource(3080).pack(0).toBundle())).setup().get();
		edit.chooseButtons[0].performClick();
		Intent select = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The first choose button asks for a file; the result handed back carries the picked path
		// under "path".
		shadowOf(edit).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back ends the editor with a result, and its scntxt bundle is read back into the
		// profile's event.
		Profile p = profile("Notes", 7, new ExtraSource(new BundleReader(shadowOf(edit).getResultIntent().getBundleExtra("scntxt"))));
		start();

		// what the monitor's watcher of the file sends when it is written
		MonitorService.forwardBroadcast(app, new Intent("net.ixletro.android.tasker.FCHANGUM")
			.setData(Uri.parse(picked.getPath())).putExtra("sEventType", 3080), p.getId());
		deliver();
		assertEquals(List.of(fired(p)), runLog());
	}
}
