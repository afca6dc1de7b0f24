/*
 * Shared base for the monitor tests. setUp clears the static state the service keeps between tests
 * and fetches a fresh edit store. start then saves that store and creates the service. Every input
 * ends with deliver, which runs the main looper and replays the service starts that Robolectric
 * only records. Results are read back from the run log file, matched against the strings from
 * entered, left and fired, and from %Ran.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// what the monitor's job tests share: a fresh store, the running service with the services it starts,
// and what it wrote in its run log
abstract class MonitorHarness
{
	final Application app = RuntimeEnvironment.getApplication();
	ProfileStore store;
	MonitorService service;
	/**
	 * Start ids handed to onStartCommand; every caller pre-increments it, so the first id used is
	 * 2.
	 */
	int startId = 1;

	@Before
	public void setUp()
	{
		TestStores.restart();
		RunTasks.reset();
		// These MonitorService statics outlive a single test, so they are cleared here, and
		// stateVars is replaced by a fresh array of 50 entries.
		MonitorService.lastFiredTimes.clear();
		MonitorService.stateVars = new String[50][];
		store = ProfileStore.getEditStore(app);
	}

	// a task that sets %Ran to its name
	int task(String name)
	{
		Task task = ProfileStore.newTask();
		task.setName(name);
		task.addAction(RunTasks.setVariable("%Ran", name));
		store.save(task, -1);
		return task.getId();
	}

	Profile profile(String name, int slot, ProfileContext context)
	{
		Profile p = new Profile(store.newProfileId(), name);
		p.setContext(slot, context);
		// Both the enter task (slot 0) and the exit task (slot 1) are set, so %Ran shows which one
		// ran: for "Car" it is "Car in" on entry and "Car out" on exit.
		p.setTaskId(0, task(name + " in"));
		p.setTaskId(1, task(name + " out"));
		store.save(p, -1);
		return p;
	}

	void start()
	{
		// The store is saved before the service is created, and the test stops at once if saving
		// returns false.
		assertTrue(store.save(app));
		service = Robolectric.buildService(MonitorService.class).create().get();
		deliver();
	}

	// the services the monitor asks for, started as the system would: itself, and the task runner
	void deliver()
	{
		// Runs the broadcasts, handlers and timers already due, so any service they start is in
		// the queue below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Robolectric records startService calls without running them, so each recorded start for
		// MonitorService or ExecuteService is passed by hand to the matching onStartCommand;
		// intents for other classes are dropped. The looper is idled after each start because
		// handling one start may queue more, and the loop ends only when no start is left.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String cls = started.getComponent().getClassName();
			if (MonitorService.class.getName().equals(cls))
				service.onStartCommand(started, 0, ++startId);
			else if (ExecuteService.class.getName().equals(cls))
				RunTasks.service().onStartCommand(started, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void broadcast(Intent intent)
	{
		// Robolectric delivers the broadcast when the main looper runs, which deliver does.
		app.sendBroadcast(intent);
		deliver();
	}

	List<String> runLog() throws Exception
	{
		// A missing log file gives an empty list. Each line containing " Profile " is cut to begin
		// at "Profile ", so a line ending in "Profile Active 3 Car" becomes exactly that, equal to
		// entered for profile 3 named Car.
		File log = new File(app.getFilesDir(), RunLog.FILE);
		List<String> lines = new ArrayList<>();
		if (log.exists())
			for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
				if (line.contains(" Profile "))
					lines.add(line.substring(line.indexOf("Profile ")));
		return lines;
	}

	static String entered(Profile p)
	{
		return "Profile Active " + p.getId() + " " + p.getName();
	}

	static String left(Profile p)
	{
		return "Profile Inactive " + p.getId() + " " + p.getName();
	}

	static String fired(Profile p)
	{
		return "Profile Instant " + p.getId() + " " + p.getName();
	}

	String ran()
	{
		// Returns null when %Ran was never set, which the tests check with assertNull.
		return VariableStore.getValue(app, "%Ran");
	}

	// a profile of Wi-Fi near the network, with Wi-Fi on and the scan results the app may read
	Profile wifiNearProfile(String ssid)
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ActionArgs near = new ActionArgs(170);
		near.setArg(0, ssid);
		near.setArg(1, "");
		near.setArg(2, "");
		return profile("Home", 4, near);
	}

	// a profile of a light level (code 103) from 0 to 10
	Profile darkProfile()
	{
		ActionArgs dark = new ActionArgs(103);
		dark.setArg(0, 0);
		dark.setArg(1, 10);
		return profile("Dark", 4, dark);
	}

	static ScanResult scanResult(String ssid, String bssid)
	{
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		r.level = -50;
		r.frequency = 2412;
		return r;
	}


	// a plugin app: its edit activity answers the edit action, its query receiver (none: null) answers
	// the monitor's queries; the edit activity's name
	ComponentName installPlugin(String editAction, BroadcastReceiver query)
	{
		PackageManager pm = app.getPackageManager();
		ComponentName edit = new ComponentName("com.example.plugin", "com.example.plugin.Edit");
		// The edit activity answers the edit action, and its class name identifies the plugin. The
		// receiver is listed in the package manager for the query action and also registered on
		// the app, so Robolectric delivers the queries to the instance passed in.
		shadowOf(pm).addActivityIfNotPresent(edit);
		shadowOf(pm).addIntentFilterForActivity(edit, new IntentFilter(editAction));
		if (query != null) {
			ComponentName receiver = new ComponentName("com.example.plugin", query.getClass().getName());
			shadowOf(pm).addReceiverIfNotPresent(receiver);
			shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(CodeNames.QUERY_ACTION));
			app.registerReceiver(query, new IntentFilter(CodeNames.QUERY_ACTION));
		}
		return edit;
	}

	void later(Duration d)
	{
		// Advances the clock in 5-second steps and runs deliver after each, so timers and the
		// starts they queue are handled in order; the total rounds up to a multiple of 5, so 7
		// seconds gives two steps, 10 seconds in all.
		for (long s = 0; s < d.getSeconds(); s += 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			deliver();
		}
	}


	void sense(SensorManager sm, Sensor sensor, float... values)
	{
		// The event goes to every registered listener, stamped with the current System.nanoTime.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
			.setTimestamp(System.nanoTime()).build());
		deliver();
	}

}
