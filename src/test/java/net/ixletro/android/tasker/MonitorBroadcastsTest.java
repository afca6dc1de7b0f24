/*
 * Drives the running MonitorService with system broadcasts, a notification listener callback and
 * start commands, then reads back which profiles fired, became active or went inactive. The two
 * overrides below give each profile only an enter task, which sets %Ran, so the run log and %Ran
 * are the two results a test can observe. Every test runs in the same order. It saves profiles
 * into the harness's store, then calls start. It then sends input through broadcast or command,
 * both of which end with deliver so that queued service starts run. Last, it compares runLog with
 * lists built from fired, entered and left.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.setVariable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/**
 * The monitor's broadcasts that become events and states through the sub-parsers of
 * parseSystemEvent, tasks another app sends as actions, and event plugins asked for their events
 * (issue 9, J5-J7), each through the running service and a profile that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorBroadcastsTest extends MonitorHarness
{
	// a task that sets %Ran to the value
	@Override
	int task(String value)
	{
		// Unlike the harness's version, this task gets no name and sets %Ran to the value itself,
		// so a test can pass a variable reference such as %where and read what it became.
		Task task = ProfileStore.newTask();
		task.addAction(setVariable("%Ran", value));
		store.save(task, -1);
		return task.getId();
	}

	/**
	 * Only task slot 0 is set, so these profiles have no exit task; the enter task sets %Ran to
	 * the profile's own name.
	 */
	@Override
	Profile profile(String name, int slot, ProfileContext context)
	{
		Profile p = new Profile(store.newProfileId(), name);
		p.setContext(slot, context);
		p.setTaskId(0, task(name));
		store.save(p, -1);
		return p;
	}

	/**
	 * Sends a start command straight to the service, as the system would for startService, then
	 * runs whatever that command queued; the class is set here so callers can build the intent
	 * without one.
	 */
	private void command(Intent intent)
	{
		// ++startId keeps start ids rising across the calls made here and in deliver; with startId
		// first at 1, the first call passes 2.
		service.onStartCommand(intent.setClass(app, MonitorService.class), 0, ++startId);
		deliver();
	}

	/**
	 * Builds an event context from positional arguments: an Integer goes to the int setter and
	 * anything else is cast to String, so any other type throws ClassCastException. Example:
	 * event(447, 0, 0, "") sets args 0 and 1 to 0 and arg 2 to the empty string.
	 */
	private static ExtraSource event(int code, Object... args)
	{
		ExtraSource e = new ExtraSource(code);
		for (int i = 0; i < args.length; i++)
			if (args[i] instanceof Integer)
				e.setArg(i, ((Integer) args[i]).intValue());
			else
				e.setArg(i, (String) args[i]);
		return e;
	}

	// --- J5: the broadcasts of the event registry become their events

	@Test
	public void registeredBroadcastsBecomeTheirEvents() throws Exception
	{
		Profile okay = profile("Okay", 7, event(427, 1));
		Profile alarm = profile("Alarm", 7, event(428, 2, ""));
		Profile changed = profile("Changed", 7, event(447, 0, 0, ""));
		Profile text = profile("Text", 7, event(7, 2, "555*", "*dinner*"));
		Profile updated = profile("Updated", 7, event(453, "*"));
		start();

		// None of the profiles reacts to a low battery, so the log stays empty; the battery-okay
		// broadcast that follows fires only okay.
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertTrue(runLog().isEmpty());
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertEquals(List.of(fired(okay)), runLog());

		broadcast(new Intent(ClockAlarmIntents.ACTIONS[2]));
		assertEquals(List.of(fired(okay), fired(alarm)), runLog());

		broadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.app")).putExtra(Intent.EXTRA_UID, 10077));
		assertEquals(List.of(fired(okay), fired(alarm), fired(changed)), runLog());

		// Both texts come from 5551234, which matches 555*, but "lunch?" does not match *dinner*;
		// only the second body, "dinner at eight?", fires text.
		broadcast(new Intent("net.ixletro.android.tasker.SMSUM").putExtra("acct", 2).putExtra("num", "5551234").putExtra("bdy", "lunch?"));
		broadcast(new Intent("net.ixletro.android.tasker.SMSUM").putExtra("acct", 2).putExtra("num", "5551234").putExtra("bdy", "dinner at eight?"));
		assertEquals(List.of(fired(okay), fired(alarm), fired(changed), fired(text)), runLog());

		// a new app is no update; an app installed again is
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		// Only this second ACTION_PACKAGE_ADDED, the one with EXTRA_REPLACING true, fires updated,
		// even though updated's pattern "*" matches any package.
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")).putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(List.of(fired(okay), fired(alarm), fired(changed), fired(text), fired(updated)), runLog());
	}

	// --- J5: a notification posted, told by the app's notification listener: its event, once, also without a title

	@Test
	public void aNotificationWithoutATitleIsStillTheNotificationEvent() throws Exception
	{
		// Arg 2 holds the wildcard pattern *dinner*, which the content text below matches, and arg
		// 6 is set to true.
		ExtraSource dinner = new ExtraSource(461);
		dinner.setArg(2, "*dinner*");
		dinner.setArg(6, true);
		Profile p = profile("Dinner", 7, dinner);
		start();
		// Nothing binds the listener here, so it is built as its own service and
		// onListenerConnected is called by hand before any notification is posted.
		NotificationAccess listener = Robolectric.buildService(NotificationAccess.class).create().get();
		listener.onListenerConnected();
		// The notification has content text but no title.
		Notification n = new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
			.setContentText("dinner at eight?").build();
		// The StatusBarNotification is for package com.example.mail, with id 1, a null tag, uid
		// 10077, and the current user and time.
		listener.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 1, null, 10077, 0, 0, n,
			android.os.Process.myUserHandle(), System.currentTimeMillis()));
		// Runs the main looper and any service starts the listener queued, so the event is logged
		// before the check.
		deliver();
		assertEquals(List.of(fired(p)), runLog());
	}

	// --- J5: the call state, from the phone's broadcasts

	@Test
	public void callBroadcastsHoldTheCallStates() throws Exception
	{
		// The two call states differ in arg 0 (1 here, 2 below) and in the number pattern in arg
		// 1; the empty pattern for outgoing accepts any number, as 6661234 shows.
		ActionArgs incoming = new ActionArgs(40);
		incoming.setArg(0, 1);
		incoming.setArg(1, "555*");
		Profile in = profile("Incoming", 4, incoming);
		ActionArgs outgoing = new ActionArgs(40);
		outgoing.setArg(0, 2);
		outgoing.setArg(1, "");
		Profile out = profile("Outgoing", 5, outgoing);
		start();

		// 4441234 does not match 555*, so this ring activates nothing.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "4441234"));
		assertTrue(runLog().isEmpty());
		// Puts the phone back to idle between the two rings, so the ring from 5551234 is a
		// separate call.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		assertEquals(List.of(entered(in)), runLog());
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(List.of(entered(in), left(in)), runLog());

		// An outgoing-call broadcast alone activates out, and the following idle state ends it.
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "6661234"));
		assertEquals(List.of(entered(in), left(in), entered(out)), runLog());
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(List.of(entered(in), left(in), entered(out), left(out)), runLog());
	}

	// --- J5: the Wi-Fi network and the network type, from connectivity broadcasts

	@Test
	public void connectivityBroadcastsHoldTheWifiAndNetworkTypeStates() throws Exception
	{
		// READ_PHONE_STATE is granted before start so that the network type set on the
		// TelephonyManager shadow can be read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The active network starts as connected Wi-Fi, but no SSID is set on the WifiManager yet,
		// so start alone activates neither profile.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Only the boolean args are set; with them, the LTE type below activates p and the EDGE
		// type deactivates it.
		ActionArgs fast = new ActionArgs(110);
		fast.setArg(0, false);
		fast.setArg(1, false);
		fast.setArg(2, true);
		fast.setArg(3, true);
		Profile p = profile("Fast", 4, fast);
		ActionArgs home = new ActionArgs(160);
		home.setArg(0, "HomeNet");
		home.setArg(1, "");
		home.setArg(2, "");
		Profile h = profile("Home", 4, home);
		start();
		assertTrue(runLog().isEmpty());

		// the Wi-Fi network joined, told by the Wi-Fi broadcast
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The broadcast carries no extras; the SSID comes from the connection info set on the
		// WifiManager just before.
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertEquals(List.of(entered(h)), runLog());

		// Moving the active network to mobile with LTE activates p and drops the Wi-Fi network, so
		// h leaves; the log has p's entry before h's exit.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(List.of(entered(h), entered(p), left(h)), runLog());
		// Only the network type changes; the same CONNECTIVITY_ACTION now reports EDGE and p goes
		// inactive.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(List.of(entered(h), entered(p), left(h), left(p)), runLog());
	}

	// --- J6: another app sends the actions of a task

	private static Bundle setAction(int code, String name, String value)
	{
		// Builds one action in the Bundle form another app sends: the code goes under "action" and
		// the arguments under "arg:1", "arg:2" and so on. Here arg:1 is the variable, arg:2 the
		// value, and arg:3 to arg:6 are false.
		Bundle action = new Bundle();
		action.putInt("action", code);
		action.putString("arg:1", name);
		action.putString("arg:2", value);
		for (int a = 3; a <= 6; a++)
			action.putBoolean("arg:" + a, false);
		return action;
	}

	private Intent externalCall(Bundle... actions)
	{
		// Actions are stored as action1, action2 and so on in the order given, so the last one
		// that sets %Ran wins; eventType 9989 and the nested ACTION_TASK intent mark the intent as
		// a call from another app.
		Bundle ext = new Bundle();
		ext.putString("task_name", "Sent");
		for (int i = 0; i < actions.length; i++)
			ext.putBundle("action" + (i + 1), actions[i]);
		return new Intent().putExtra("eventType", 9989).putExtra("eventExt", ext)
			.putExtra("TaskerIntentIntentExtra", new Intent("net.ixletro.android.tasker.ACTION_TASK"));
	}

	@Test
	public void anotherAppRunsTheActionsItSendsOnlyWhenAllAreAllowed() throws Exception
	{
		start();
		Bundle good = setAction(547, "%Ran", "sent");

		// The aExt preference is not set yet, so nothing runs and %Ran stays unset.
		command(externalCall(good));
		assertNull(ran());

		// commit writes the preference synchronously, so the next command already reads it.
		Utils.getPrefs(app).edit().putBoolean("aExt", true).commit();
		// With a second action of code 1500 the call runs none of its actions, not even the
		// allowed first one, so %Ran stays null.
		command(externalCall(good, setAction(1500, "%Ran", "plugin")));
		assertNull(ran());
		// Both actions are allowed and run in order: the first sets %Ran to "first" and then good
		// sets it to "sent".
		command(externalCall(setAction(547, "%Ran", "first"), good));
		assertEquals("sent", ran());
	}

	@Test
	public void anotherAppLaunchesAnAppItNamesByPackageAlone() throws Exception
	{
		// The activity gets a MAIN/LAUNCHER filter so that the package name alone, in
		// "app:com.example.maps", resolves to it.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
		Utils.getPrefs(app).edit().putBoolean("aExt", true).commit();
		start();
		Bundle launch = new Bundle();
		launch.putInt("action", 20);
		launch.putString("arg:1", "app:com.example.maps");
		launch.putString("arg:2", "");
		launch.putBoolean("arg:3", false);
		command(externalCall(launch));
		// The launch is checked through the next activity the app started, not through the run
		// log.
		assertEquals(maps, shadowOf(app).getNextStartedActivity().getComponent());
	}

	// --- J7: event plugins

	// an event plugin's query receiver: it answers as the test sets, with a variable for the task
	public static class EventPlugin extends BroadcastReceiver
	{
		/**
		 * These fields are static, so the test sets the answer and reads the last query without
		 * holding the registered instance; they keep their values across tests, which is why the
		 * test resets them before start.
		 */
		static int answer;
		static Intent last;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			last = intent;
			setResultCode(answer);
			Bundle vars = new Bundle();
			// The key includes the % sign; the task's value %where becomes "garden", as the test's
			// last check shows.
			vars.putString("%where", "garden");
			setResultExtras(vars);
		}
	}

	@Test
	public void eventPluginsAreAskedAndTheirEventsFire() throws Exception
	{
		// ButtonTypes.refresh rescans the package manager so the plugin just installed gets a
		// code, and codeFor finds that code by the edit activity's class name.
		ComponentName edit = installPlugin(CodeNames.editAction(CodeType.Condition), new EventPlugin());
		ButtonTypes.refresh(app.getPackageManager());
		int code = CodeNames.codeFor(CodeType.Event, null, edit.getClassName());
		// Reset before start, because start already queries the plugin.
		EventPlugin.answer = PluginInfo.RESULT_UNSATISFIED;
		EventPlugin.last = null;
		// Built by hand instead of with profile so that the task sets %Ran to the variable %where
		// rather than to the profile's name.
		Profile p = new Profile(store.newProfileId(), "Plugged");
		p.setContext(7, new ExtraSource(code));
		p.setTaskId(0, task("%where"));
		store.save(p, -1);
		start();
		// Start alone queries the plugin, but the unsatisfied answer fires nothing.
		assertTrue(EventPlugin.last != null);
		assertTrue(runLog().isEmpty());

		// the plugin asks to be queried, with data to pass back: its event fires now
		EventPlugin.answer = PluginInfo.RESULT_SATISFIED;
		Bundle pass = new Bundle();
		pass.putString("door", "back");
		// eventType 9982 with the edit activity's class name picks the plugin to ask, and the
		// pass-through bundle is handed on in the next query, where door arrives as a plain extra.
		command(new Intent().putExtra("eventType", 9982).putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", edit.getClassName())
			.putExtra("net.ixletro.android.tasker.extras.PASS_THROUGH_DATA", pass));
		assertEquals("back", EventPlugin.last.getStringExtra("door"));
		assertEquals(List.of(fired(p)), runLog());
		// %where took the value "garden" from the plugin's result extras.
		assertEquals("garden", ran());
	}
}
