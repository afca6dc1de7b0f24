/*
 * Drives MonitorService end to end under Robolectric. Each test saves profiles into the edit
 * store, starts the service, then feeds it alarms, accessibility events, location fixes or battery
 * and other broadcasts, and reads back the run log's profile lines. Static monitor state and the
 * stores outlive one service instance, so setUp resets them before every test. Starts the monitor
 * asks of itself are only recorded by the shadow application; deliverStarts pulls them and hands
 * them to onStartCommand, so every stimulus must be followed by deliverStarts before the log is
 * read. The time test shifts the default time zone, and tearDown puts it back.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The monitor as the app runs it: profiles saved by the user, the service started, the device's
 * broadcasts, alarms and fixes as Robolectric's shadows give them. What it does shows in its run
 * log (a profile active, inactive or fired, which queues the profile's task), the notification,
 * and the service starts it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest
{
	/**
	 * The application standing in for the device: its files dir holds the run log, and its shadow
	 * records started services and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, so tearDown can undo the zone changes the time test
	 * makes to move the local clock.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();
	private ProfileStore store;
	private MonitorService service;
	/**
	 * Start ids passed to onStartCommand; it is incremented before each call, so the first
	 * delivered start gets 2.
	 */
	private int startId = 1;

	@Before
	public void setUp()
	{
		TestStores.restart();
		// Without this, a fire time from an earlier test would keep that profile in its cooldown
		// here.
		MonitorService.lastFiredTimes.clear();
		// Replaced with 50 null rows, so no state values carry over from an earlier test.
		MonitorService.stateVars = new String[50][];
		// profile() and task() save here, and start() commits this store to the app.
		store = ProfileStore.getEditStore(app);
	}

	@After
	public void tearDown()
	{
		TimeZone.setDefault(defaultZone);
	}

	// a task that sets a variable, as a profile's enter or exit task
	private int task(String name)
	{
		Task task = ProfileStore.newTask();
		task.setName(name);
		// Action code 547 with %Ran and the task's name as its two arguments, which is the
		// variable set named in the comment above.
		TaskAction set = new TaskAction(547);
		set.setArg(0, "%Ran");
		set.setArg(1, name);
		task.addAction(set);
		// Saved before the id is returned, so the id the profile refers to belongs to a stored
		// task.
		store.save(task, -1);
		return task.getId();
	}

	private Profile profile(String name, int slot, ProfileContext context)
	{
		Profile p = new Profile(store.newProfileId(), name);
		// The slot passed is the context's position: the tests pass 0 with an app matcher, 1 with
		// a time, 3 with a location, 4 with states and 7 with events.
		p.setContext(slot, context);
		// Task slot 0 is the enter task and slot 1 the exit task, each named after the profile.
		p.setTaskId(0, task(name + " in"));
		p.setTaskId(1, task(name + " out"));
		store.save(p, -1);
		return p;
	}

	private MonitorService start()
	{
		// The store is committed to the app before the service is created, and the test fails if
		// that save reports failure.
		assertTrue(store.save(app));
		// create() runs only onCreate; any later work comes from starts handed over by
		// deliverStarts.
		service = Robolectric.buildService(MonitorService.class).create().get();
		idle();
		return service;
	}

	private static void idle()
	{
		// Runs everything posted to the main looper, so receivers and handlers the service
		// registered see what was sent so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the service starts the monitor asked for, handled as the system would
	private void deliverStarts()
	{
		// Idling first lets receivers run and queue their service starts before the queue is
		// drained.
		idle();
		Intent started;
		// Drains every start the app asked for; starts for other components are dropped, and each
		// monitor start gets a fresh id.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (MonitorService.class.getName().equals(started.getComponent().getClassName()))
				service.onStartCommand(started, 0, ++startId);
		// Idles again so work posted by onStartCommand is done before the caller reads the log.
		idle();
	}

	private List<String> runLog() throws Exception
	{
		File log = new File(app.getFilesDir(), RunLog.FILE);
		List<String> lines = new ArrayList<>();
		// A missing log gives an empty list. Lines holding " Profile " are cut to begin at
		// "Profile ", dropping the prefix before it, so a line ending "Profile Active 3 Lunch"
		// equals entered(p) for id 3.
		if (log.exists())
			for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
				if (line.contains(" Profile "))
					lines.add(line.substring(line.indexOf("Profile ")));
		return lines;
	}

	private static String entered(Profile p)
	{
		return "Profile Active " + p.getId() + " " + p.getName();
	}

	private static String left(Profile p)
	{
		return "Profile Inactive " + p.getId() + " " + p.getName();
	}

	private static TimeZone zone(int offsetMinutes)
	{
		// Builds a fixed-offset GMT zone: -90 gives abs 90, hours 1 and minutes 30, so
		// "GMT-01:30"; 150 gives "GMT+02:30".
		int abs = Math.abs(offsetMinutes);
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60));
	}

	// the alarm the monitor set, fired: it asks for the monitor (through the app's alarm receiver)
	private void fireNextAlarm()
	{
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each call fires the alarm the shadow lists next, and the test fails if none is set.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull("no alarm set", alarm);
		try {
			alarm.operation.send();
		}
		catch (Exception e) {
			// send() throws a checked exception when the PendingIntent is cancelled; wrapping it
			// turns that into a test failure.
			throw new AssertionError(e);
		}
		// The alarm's intent asks for the monitor, and deliverStarts hands that start to the
		// service.
		deliverStarts();
	}

	@Test
	public void timeProfileEntersAtItsFromTimeAndLeavesAfterItsToTime() throws Exception
	{
		// local time is made to read about noon, then moved on by changing the zone
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Minutes to add to GMT so local time reads 12:00 now. At 09:45 UTC this is 720 - 585 =
		// 135, giving GMT+02:15; at 15:00 UTC it is -180, giving GMT-03:00.
		int offset = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
		TimeZone.setDefault(zone(offset));
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		AlarmHelper time = new AlarmHelper();
		// From and To fall 2 and 4 minutes after local now, 12:02 to 12:04; near noon, minute + 4
		// never passes midnight.
		time.setFrom((minute + 2) / 60, (minute + 2) % 60);
		time.setTo((minute + 4) / 60, (minute + 4) % 60);
		Profile p = profile("Lunch", 1, time);
		start();
		// It is still before 12:02, so nothing is logged.
		assertTrue(runLog().isEmpty());

		// The first alarm must ring at the From time with seconds and milliseconds cleared, here
		// 12:02:00.000.
		Calendar from = (Calendar) now.clone();
		from.add(Calendar.MINUTE, 2);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(from.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

		// Moving the zone 2 minutes ahead makes local time read the From minute without waiting,
		// so the alarm finds the profile inside its range.
		TimeZone.setDefault(zone(offset + 2));
		fireNextAlarm();
		assertEquals(List.of(entered(p)), runLog());

		// Five minutes ahead puts local time past the To minute at +4, so the next alarm finds the
		// range over and logs the profile leaving.
		TimeZone.setDefault(zone(offset + 5));
		fireNextAlarm();
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// the accessibility service reports the event (an app's full-screen window come to the front, a view clicked)
	private void reported(int type, String pkg, String cls)
	{
		// The event carries the caption OK and is full screen; a newly built accessibility service
		// instance receives it.
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(pkg);
		event.setClassName(cls);
		event.setFullScreen(true);
		event.getText().add("OK");
		Robolectric.buildService(MyAccessibilityService.class).create().get().onAccessibilityEvent(event);
		deliverStarts();
	}

	private void windowInFront(String pkg, String cls)
	{
		reported(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, cls);
	}

	@Test
	public void aButtonLongClickedInAnotherAppIsTheButtonEvent() throws Exception
	{
		ExtraSource longClick = new ExtraSource(462);
		longClick.setArg(0, "OK");
		// Arg 2 picks the kind of click: with 2, a plain click leaves the log empty and only the
		// long click fires. The next test uses 1 for a plain click.
		longClick.setArg(2, 2);
		Profile p = profile("Ok", 7, longClick);
		start();
		reported(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.mail", "android.widget.Button");
		assertTrue(runLog().isEmpty());
		reported(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "com.example.mail", "android.widget.Button");
		assertEquals(List.of("Profile Instant " + p.getId() + " Ok"), runLog());
	}

	// a click reported by a sender that gives no captions is still the button event
	@Test
	public void aButtonClickReportedWithoutCaptionsIsTheButtonEvent() throws Exception
	{
		ExtraSource click = new ExtraSource(462);
		// No caption argument is set, and the profile still fires on a broadcast that carries no
		// text at all.
		click.setArg(2, 1);
		Profile p = profile("Any", 7, click);
		start();
		// The monitor's accessibility broadcast, built by hand with only the acct and cls extras.
		app.sendBroadcast(new Intent("net.ixletro.android.tasker.ACCESSY").putExtra("acct", AccessibilityEvent.TYPE_VIEW_CLICKED)
			.putExtra("cls", "android.widget.Button"));
		deliverStarts();
		assertEquals(List.of("Profile Instant " + p.getId() + " Any"), runLog());
	}

	@Test
	public void appProfileFollowsTheWindowInFront() throws Exception
	{
		// The matcher names a single package; the test shows that a window of that package in
		// front, of class Main, makes the profile active.
		Profile p = profile("Maps", 0, new AppMatcher(new String[] { "com.example.maps" }, new String[] { "" }, true, false));
		start();
		windowInFront("com.example.maps", "com.example.maps.Main");
		assertEquals(List.of(entered(p)), runLog());

		windowInFront("com.example.mail", "com.example.mail.Inbox");
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	@Test
	public void locationProfileEntersAndLeavesWithTheFixes() throws Exception
	{
		// Set before start() so that the service, when it starts, finds location on and the
		// network provider enabled.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LatLongUtil home = new LatLongUtil();
		home.setLat(51.5);
		home.setLng(-0.12);
		home.setRadius(100);
		Profile p = profile("Home", 3, home);
		start();

		// 0.0003 degrees of latitude is about 33 m north of the centre, inside the 100 m radius.
		shadowOf(lm).simulateLocation(fix(51.5003, -0.12));
		deliverStarts();
		assertEquals(List.of(entered(p)), runLog());
		// The fix that put the profile inside is kept in the locations prefs under the profile's
		// id, in LocationCodec's string form.
		assertEquals(LocationCodec.toPrefString(fix(51.5003, -0.12)),
			app.getSharedPreferences(PrefNames.LOCATIONS, 0).getString(String.valueOf(p.getId()), null));

		// 0.01 degrees north is about 1.1 km, well outside the radius, so the profile leaves.
		shadowOf(lm).simulateLocation(fix(51.51, -0.12));
		deliverStarts();
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	private static Location fix(double lat, double lng)
	{
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fixed time of 1000 ms makes the two fix(51.5003, -0.12) calls equal, so the stored
		// string can be compared.
		l.setAccuracy(10);
		l.setTime(1000);
		return l;
	}

	private void battery(int plugged)
	{
		// Sticky, so a receiver registered later still gets the last battery state; plugged 0 is
		// on battery, and level 50 of scale 100 is half full.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
			.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Test
	public void stateProfileHoldsWhilePowerIsConnected() throws Exception
	{
		battery(0);
		ActionArgs power = new ActionArgs(10);
		// State code 10 with arg 0 set to 0 holds on AC power; the next test shows arg 3 does not
		// hold on USB.
		power.setArg(0, 0);
		Profile p = profile("Charging", 4, power);
		start();
		assertTrue(runLog().isEmpty());

		// The sticky plugged value is updated before the power-connected broadcast, so the two
		// agree when the monitor handles it.
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		deliverStarts();
		assertEquals(List.of(entered(p)), runLog());

		battery(0);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		deliverStarts();
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	@Test
	public void stateProfileOfTheOtherPowerSourceDoesNotHold() throws Exception
	{
		battery(0);
		ActionArgs wireless = new ActionArgs(10);
		wireless.setArg(0, 3);
		profile("Pad", 4, wireless);
		start();
		// USB power with arg 0 set to 3 leaves the profile inactive, so nothing is logged.
		battery(BatteryManager.BATTERY_PLUGGED_USB);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		deliverStarts();
		assertTrue(runLog().isEmpty());
	}

	@Test
	public void eventProfileFiresOnceInItsCooldown() throws Exception
	{
		Profile made = profile("Travel", 7, new ExtraSource(304));
		// Repacks the saved profile with a cool value of 3600, in seconds as the backdating below
		// shows, and saves it again.
		Profile p = new Profile(made.pack(0).put("cool", 3600));
		store.save(p, -1);
		start();
		assertTrue(runLog().isEmpty());

		// Two timezone-change broadcasts in a row; the second falls inside the 3600 s cooldown, so
		// only one Instant line is logged.
		for (int i = 0; i < 2; i++) {
			MonitorService.forwardBroadcast(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED), -1);
			deliverStarts();
		}
		assertEquals(List.of("Profile Instant " + p.getId() + " Travel"), runLog());

		// the cooldown over, it fires again
		MonitorService.lastFiredTimes.put(p.getId(), System.currentTimeMillis() - 3601 * 1000L);
		MonitorService.forwardBroadcast(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED), -1);
		deliverStarts();
		assertEquals(2, runLog().size());
	}

	@Test
	public void notificationNamesTheActiveProfilesAndOpensTheApp() throws Exception
	{
		profile("Maps", 0, new AppMatcher(new String[] { "com.example.maps" }, new String[] { "" }, true, false));
		start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The monitor's notification is looked up under id Integer.MAX_VALUE.
		Notification n = shadowOf(nm).getNotification(Integer.MAX_VALUE);
		assertEquals(app.getString(R.string.no_active_profiles), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// from Android 8 a notification shows only on a channel that exists
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));

		windowInFront("com.example.maps", "com.example.maps.Main");
		n = shadowOf(nm).getNotification(Integer.MAX_VALUE);
		assertEquals("Maps", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved intent behind the tap must name the Tasker activity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Tasker.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void bootStartsTheMonitorWhichFiresTheBootEvent() throws Exception
	{
		Profile p = profile("Boot", 7, new ExtraSource(411));
		assertTrue(store.save(app));
		// The boot receiver runs without the service and only queues a start for it, with event
		// type 9996 and the boot action as extras.
		new ReceiverStaticAlwaysOn().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		assertEquals(9996, started.getIntExtra("eventType", -1));
		assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getStringExtra("eventAct"));

		// peek left the boot start queued, so deliverStarts hands it to the service created here.
		start();
		deliverStarts();
		assertEquals(List.of("Profile Instant " + p.getId() + " Boot"), runLog());
	}

	@Test
	public void disabledMonitorIgnoresStartsButAReload() throws Exception
	{
		// With the monitor disabled, none of the four requests below may queue a start.
		MonitorService.setEnabled(app, false);
		MonitorService.requestUpdate(app);
		MonitorService.forwardBroadcast(app, new Intent(Intent.ACTION_POWER_CONNECTED), -1);
		MonitorService.restartIfEnabled(app, true);
		assertNull(shadowOf(app).getNextStartedService());

		// a reload still gets through, and the disabled monitor then stops itself
		MonitorService.requestReload(app, false);
		// Peeked rather than taken, so the reload start stays queued for deliverStarts; event type
		// 9987 marks it.
		Intent reload = shadowOf(app).peekNextStartedService();
		assertEquals(9987, reload.getIntExtra("eventType", -1));
		start();
		deliverStarts();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
