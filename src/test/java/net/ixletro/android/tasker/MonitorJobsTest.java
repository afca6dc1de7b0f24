/*
 * Each test builds profiles with the harness's profile, which gives every profile an enter and an
 * exit task that set %Ran to its name plus " in" or " out". It then saves them and calls start.
 * Input comes through Robolectric shadows: a test first changes what a system service, provider or
 * sensor reports, then sends the broadcast, insert or sensor event that makes the monitor read it
 * again. deliver, called directly or through broadcast, sense and later, must follow every input
 * so the service starts the monitor queued run before runLog or ran is checked. The plugin
 * receivers keep static fields, so each test resets them before start.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.setVariable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The monitor's jobs beyond time, app, location and power (issue 9): the device's broadcasts,
 * calls from other apps, plugins, sensors and scans, settings a profile restores, texts and
 * missed calls, each through the running service and a profile that uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest extends MonitorHarness
{
	/**
	 * A state context with only arg 0 given; for example, state(80, 1) is the state that the car
	 * dock broadcast below activates.
	 */
	private static ActionArgs state(int code, int arg0)
	{
		ActionArgs s = new ActionArgs(code);
		s.setArg(0, arg0);
		return s;
	}

	// --- J5: broadcasts become states

	@Test
	public void dockAndBatteryBroadcastsHoldTheirStates() throws Exception
	{
		Profile car = profile("Car", 4, state(80, 1));
		// With args 0 and 20, a level of 15 on a scale of 100 (15%) activates Low, and a level of
		// 60 deactivates it.
		ActionArgs low = new ActionArgs(140);
		low.setArg(0, 0);
		low.setArg(1, 20);
		Profile battery = profile("Low", 5, low);
		start();

		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertEquals(List.of(entered(car)), runLog());
		// Only the enter task has run so far, so %Ran holds the name with " in".
		assertEquals("Car in", ran());
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals(List.of(entered(car), entered(battery)), runLog());
		// Undocking and a level of 60 end both states, and their exits are logged in the order the
		// broadcasts were sent.
		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals(List.of(entered(car), entered(battery), left(car), left(battery)), runLog());
	}

	// a USB device of the class, as the system's USB service lists it
	private static UsbDevice usbDevice(int deviceClass)
	{
		// UsbDevice is built by reflection through a constructor the app cannot call, so the
		// parameter list has to match that constructor in the platform Robolectric runs; only the
		// device class varies, and the path, ids and names are fixed.
		return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
			ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 2), ClassParameter.from(int.class, deviceClass),
			ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Maker"),
			ClassParameter.from(String.class, "Stick"), ClassParameter.from(String.class, "1.0"),
			ClassParameter.from(android.hardware.usb.UsbConfiguration[].class, new android.hardware.usb.UsbConfiguration[0]),
			ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
			ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
			ClassParameter.from(boolean.class, false));
	}

	@Test
	public void usbAndBluetoothConnectionsHoldTheirStates() throws Exception
	{
		// The state's arg 8 matches the device class 8 given to usbDevice below.
		Profile usb = profile("Stick", 4, state(150, 8));
		ActionArgs bt = new ActionArgs(3);
		bt.setArg(0, "Car Kit");
		Profile kit = profile("Kit", 5, bt);
		start();

		UsbDevice stick = usbDevice(8);
		// The device is listed as connected on the USB manager before the attach broadcast, which
		// itself carries no device.
		shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(stick, true);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertEquals(List.of(entered(usb)), runLog());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is switched on, and the device is named "Car Kit", matching kit's arg 0, and
		// bonded before the connect broadcast.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Car Kit");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertEquals(List.of(entered(usb), entered(kit)), runLog());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertEquals(List.of(entered(usb), entered(kit), left(kit)), runLog());
	}

	// a device without Bluetooth: the monitor of its connection and on/off states runs, and the others with it
	@Test
	public void withoutABluetoothAdapterTheMonitorRuns() throws Exception
	{
		// setIsBluetoothSupported is static on the shadow; with it false there is no adapter, and
		// the monitor must still start with both Bluetooth profiles present.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActionArgs kit = new ActionArgs(3);
		kit.setArg(0, "Car Kit");
		profile("Kit", 4, kit);
		profile("Radio", 5, state(2, 0));
		Profile car = profile("Car", 6, state(80, 1));
		start();
		// Only car is checked: the dock state still comes through even though the Bluetooth
		// profiles can never activate.
		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertEquals(List.of(entered(car)), runLog());
	}

	@Test
	public void keyboardOutHoldsItsState() throws Exception
	{
		Profile keys = profile("Keys", 4, new ActionArgs(50));
		start();
		// The broadcast carries no configuration, so the live one is overwritten in place with a
		// copy whose hardKeyboardHidden is NO.
		Configuration c = new Configuration(app.getResources().getConfiguration());
		c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		app.getResources().getConfiguration().setTo(c);
		broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertEquals(List.of(entered(keys)), runLog());
	}

	// --- J6: another app runs a task by name

	private Intent externalCall(String name)
	{
		Bundle ext = new Bundle();
		ext.putString("task_name", name);
		// The params list gives "first" as %par1 in the task that runs.
		ArrayList<String> params = new ArrayList<>();
		params.add("first");
		ext.putStringArrayList("params", params);
		return new Intent(app, MonitorService.class).putExtra("eventType", 9989).putExtra("eventExt", ext)
			.putExtra("TaskerIntentIntentExtra", new Intent("net.ixletro.android.tasker.ACTION_TASK"));
	}

	@Test
	public void anotherAppRunsATaskByNameOnlyWithExternalAccessOn() throws Exception
	{
		Task greet = ProfileStore.newTask();
		greet.setName("Greet");
		greet.addAction(setVariable("%Ran", "%par1"));
		store.save(greet, -1);
		start();

		// Without the aExt preference the named task does not run.
		service.onStartCommand(externalCall("Greet"), 0, ++startId);
		deliver();
		assertNull(ran());

		Utils.getPrefs(app).edit().putBoolean("aExt", true).commit();
		service.onStartCommand(externalCall("Greet"), 0, ++startId);
		deliver();
		// %par1 in Greet's action was replaced by "first", the first entry of params.
		assertEquals("first", ran());
	}

	// --- J12: texts and missed calls

	@Test
	public void missedCallsAndUnreadTextsComeFromTheirProviders() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
		// PhoneDataProvider is reset and then set up behind both the call log authority and "sms",
		// so the inserts below reach what the monitor queries.
		PhoneDataProvider.reset();
		Robolectric.setupContentProvider(PhoneDataProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(PhoneDataProvider.class, "sms");
		ActionArgs missedState = new ActionArgs(107);
		missedState.setArg(0, "555*");
		Profile missed = profile("Missed", 4, missedState);
		// callEvent matches callers with the same 555* pattern as missedState, so one missed call
		// gives both an entry and a firing.
		ExtraSource call = new ExtraSource(2003);
		call.setArg(0, "555*");
		Profile callEvent = profile("Caller", 7, call);
		ActionArgs text = new ActionArgs(147);
		text.setArg(0, 2);
		text.setArg(1, "");
		text.setArg(2, "*dinner*");
		Profile unread = profile("Dinner", 4, text);
		start();
		assertTrue(runLog().isEmpty());

		ContentValues c = new ContentValues();
		c.put(CallLog.Calls.NUMBER, "5551234");
		c.put(CallLog.Calls.DATE, System.currentTimeMillis());
		c.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		c.put(CallLog.Calls.NEW, 1);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, c);
		// The looper is advanced by one second before deliver, and only then is the result
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		deliver();
		assertEquals(List.of(entered(missed), fired(callEvent)), runLog());

		ContentValues sms = new ContentValues();
		sms.put("date", System.currentTimeMillis());
		sms.put("address", "5559876");
		sms.put("body", "dinner at eight?");
		// The text is unread (read 0) and its body matches *dinner*, which activates unread.
		sms.put("read", 0);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		deliver();
		assertEquals(List.of(entered(missed), fired(callEvent), entered(unread)), runLog());
	}

	// --- J9: settings a profile changes come back when it ends

	@Test
	public void settingsChangedByTheEnterTaskAreRestoredOnExit() throws Exception
	{
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The stream comes from the volume action's own code, 306, so the test reads the same
		// stream the action sets.
		int stream = ActionRegistry.getVolumeStream(306);
		am.setStreamVolume(stream, 2, 0);
		Profile car = profile("Car", 4, state(80, 1));
		Task loud = ProfileStore.newTask();
		TaskAction volume = new TaskAction(306);
		volume.setArg(0, 6);
		volume.setArg(1, false);
		volume.setArg(2, false);
		loud.addAction(volume);
		store.save(loud, -1);
		// restoring is car packed again with "rest" set to true, so it keeps car's id and name, as
		// the log entries for car show; its enter task is loud.
		Profile restoring = new Profile(car.pack(0).put("rest", true));
		restoring.setTaskId(0, loud.getId());
		store.save(restoring, -1);
		start();

		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		// Entering ran loud, which raised the stream from 2 to 6.
		assertEquals(6, am.getStreamVolume(stream));
		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		assertEquals(List.of(entered(car), left(car)), runLog());
		// On exit the volume is back at 2, the value from before entry.
		assertEquals(2, am.getStreamVolume(stream));
	}

	// --- requestUpdate: a task changed while the monitor runs is run as it is now

	@Test
	public void anUpdateRequestTakesTheTasksAsSavedNow() throws Exception
	{
		Profile car = profile("Car", 4, state(80, 1));
		start();
		// The task is changed while the monitor runs; saving the store and calling requestUpdate
		// make the running service use it, so the next dock entry sets %Ran to "changed" instead
		// of "Car in".
		Task in = store.getTask(car.getTaskId(0));
		in.getAction(0).setArg(1, "changed");
		store.save(in, -1);
		assertTrue(store.save(app));
		MonitorService.requestUpdate(app);
		deliver();

		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertEquals("changed", ran());
	}

	// --- J8: sensors

	@Test
	public void lightSensorReadingsHoldTheLightState() throws Exception
	{
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(light);
		Profile p = darkProfile();
		start();

		// With the range 0 to 10, a reading of 500 stays outside it, 3 enters and 300 leaves.
		sense(sm, light, 500f);
		assertTrue(runLog().isEmpty());
		sense(sm, light, 3f);
		assertEquals(List.of(entered(p)), runLog());
		sense(sm, light, 300f);
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// --- J7: Locale-API plugins

	// a condition plugin's query receiver: it answers with the result the test sets
	public static class ConditionPlugin extends BroadcastReceiver
	{
		/**
		 * Static like EventPlugin's fields; queries counts every query so the test can see that
		 * start asked at least once.
		 */
		static int answer;
		static int queries;
		static Intent last;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			queries++;
			last = intent;
			setResultCode(answer);
		}
	}

	@Test
	public void conditionPluginsAreAskedAndTheirAnswersApplied() throws Exception
	{
		ComponentName edit = installPlugin(CodeNames.editAction(CodeType.Condition), new ConditionPlugin());
		ButtonTypes.refresh(app.getPackageManager());
		int code = CodeNames.codeFor(CodeType.Condition, null, edit.getClassName());
		// Reset before start, so queries counts only this test's calls and the answer is ready for
		// the first query.
		ConditionPlugin.answer = PluginInfo.RESULT_SATISFIED;
		ConditionPlugin.queries = 0;
		Profile p = profile("Plugged", 4, new ActionArgs(code));
		start();
		assertTrue(ConditionPlugin.queries > 0);
		assertEquals(List.of(entered(p)), runLog());

		// the plugin asks to be queried again: its new answer ends the profile
		ConditionPlugin.answer = PluginInfo.RESULT_UNSATISFIED;
		// The broadcast names the plugin by its edit activity's class name; the new query gets the
		// unsatisfied answer and p leaves.
		broadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
			.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", edit.getClassName()));
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// --- J8: Wi-Fi scans

	@Test
	public void wifiScanResultsHoldTheWifiNearState() throws Exception
	{
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Profile p = wifiNearProfile("HomeNet");
		start();

		// The first scan has only Cafe, so the state stays off; the second adds HomeNet and p
		// enters.
		shadowOf(wm).setScanResults(List.of(scanResult("Cafe", "00:00:00:00:00:02")));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(runLog().isEmpty());
		shadowOf(wm).setScanResults(List.of(scanResult("Cafe", "00:00:00:00:00:02"), scanResult("HomeNet", "00:00:00:00:00:01")));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(List.of(entered(p)), runLog());
	}

	// --- J8: the accelerometer's gestures and shakes

	private void sense(SensorManager sm, Sensor sensor, long atMs, float... values)
	{
		// The event goes to this sensor's listeners, and its timestamp is converted from
		// milliseconds to nanoseconds (3400 ms becomes 3,400,000,000 ns), so the gaps between
		// readings are exact.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
			.setTimestamp(atMs * 1000000L).build(), sensor);
		deliver();
	}

	@Test
	public void aRecordedGestureAndAShakeFireTheirProfiles() throws Exception
	{
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		ExtraSource flip = new ExtraSource(3000);
		flip.setArg(0, "Flip");
		// The recorded gesture is two x, y, z readings separated by a newline: face up, then face
		// down.
		flip.setArg(1, "0.00, 0.00, 9.81,\n0.00, 0.00, -9.81");
		Profile gesture = profile("Flip", 7, flip);
		ExtraSource shake = new ExtraSource(3001);
		shake.setArg(0, 0);
		shake.setArg(1, 2);
		shake.setArg(2, 0);
		Profile shaken = profile("Shake", 7, shake);
		start();

		// face up, then face down too late: no gesture; then in time
		sense(sm, accel, 1000, 0.2f, 0.1f, 9.7f);
		// This face-down reading comes 2000 ms after the face-up one; at 3400 and 3800 ms the gap
		// is 400 ms and the gesture fires.
		sense(sm, accel, 3000, 0.1f, 0.3f, -9.8f);
		assertTrue(runLog().isEmpty());
		sense(sm, accel, 3400, 0.3f, 0.1f, 9.6f);
		sense(sm, accel, 3800, 0.1f, 0.2f, -9.7f);
		assertEquals(List.of(fired(gesture)), runLog());

		// left, back, right: a short shake
		sense(sm, accel, 4000, 12f, 0.2f, -9.7f);
		// Moving to one side at 4000 ms and back at 4100 ms does not fire shake; the swing to -12
		// at 4200 ms does.
		sense(sm, accel, 4100, 0.5f, 0.2f, -9.7f);
		assertEquals(List.of(fired(gesture)), runLog());
		sense(sm, accel, 4200, -12f, 0.2f, -9.7f);
		assertEquals(List.of(fired(gesture), fired(shaken)), runLog());
	}

	// --- J8: proximity, magnetic field, air pressure and the step counter

	private Sensor sensor(SensorManager sm, int type)
	{
		Sensor s = ShadowSensor.newInstance(type);
		shadowOf(sm).addSensor(s);
		return s;
	}

	/**
	 * Sets two adjacent args starting at first: range(106, 1, 40, 60) sets args 1 and 2, and
	 * range(104, 0, 900, 990) sets args 0 and 1.
	 */
	private static ActionArgs range(int code, int first, int from, int to)
	{
		ActionArgs s = new ActionArgs(code);
		s.setArg(first, from);
		s.setArg(first + 1, to);
		return s;
	}

	@Test
	public void proximityMagnetPressureAndStepsComeFromTheirSensors() throws Exception
	{
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor prox = sensor(sm, Sensor.TYPE_PROXIMITY);
		// The maximum range is 5, so the reading of 0 below lies inside it.
		shadowOf(prox).setMaximumRange(5f);
		Sensor magnet = sensor(sm, Sensor.TYPE_MAGNETIC_FIELD);
		Sensor pressure = sensor(sm, Sensor.TYPE_PRESSURE);
		Sensor steps = sensor(sm, Sensor.TYPE_STEP_COUNTER);
		Profile pocket = profile("Pocket", 4, state(125, 0));
		Profile field = profile("Field", 4, range(106, 1, 40, 60));
		Profile storm = profile("Storm", 4, range(104, 0, 900, 990));
		Profile walk = profile("Walk", 7, new ExtraSource(309));
		start();

		sense(sm, prox, 1000, 0f);
		// pocket is checked only after the looper has run one more second and deliver has run
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		deliver();
		assertEquals(List.of(entered(pocket)), runLog());
		// No single axis of 30, 30 and 20 lies within 40 to 60, but the vector's length,
		// √(900+900+400) ≈ 46.9, does.
		sense(sm, magnet, 1000, 30f, 30f, 20f);
		assertEquals(List.of(entered(pocket), entered(field)), runLog());
		// 1013 lies outside 900 to 990, so only the later reading of 970 activates storm.
		sense(sm, pressure, 1000, 1013f);
		sense(sm, pressure, 2000, 970f);
		assertEquals(List.of(entered(pocket), entered(field), entered(storm)), runLog());
		// A single step counter reading of 12 fires walk once.
		sense(sm, steps, 1000, 12f);
		assertEquals(List.of(entered(pocket), entered(field), entered(storm), fired(walk)), runLog());
	}

	// --- J8: Bluetooth scans and their timeouts

	@Test
	public void bluetoothScansFindADeviceUntilItIsNoLongerSeen() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		ActionArgs near = new ActionArgs(4);
		near.setArg(0, "Speaker");
		near.setArg(1, "");
		// Only args 0, 1, 3 and 5 are set; with them, start begins a Bluetooth discovery, as the
		// next check shows.
		near.setArg(3, true);
		near.setArg(5, true);
		Profile p = profile("Music", 4, near);
		start();
		assertTrue(adapter.isDiscovering());

		BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(speaker).setName("Speaker");
		// ACTION_FOUND for a device named Speaker activates p.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
		assertEquals(List.of(entered(p)), runLog());

		// the next scan, unanswered, ends at its timeout; the device, last seen 5 minutes ago, goes
		((ActiveTimer) MonitorService.btDevices.get(speaker.getAddress())).setLastSeen(System.currentTimeMillis() - 300000L);
		// btDevices holds a timer per device address, and setting its last-seen time 300000 ms
		// back makes it 5 minutes old. later(125 s) runs 25 five-second steps and discovery is
		// still on; after 10 more steps, 175 s in all, discovery is off and p has left.
		later(Duration.ofSeconds(125));
		assertTrue(adapter.isDiscovering());
		later(Duration.ofSeconds(50));
		assertTrue(!adapter.isDiscovering());
		assertEquals(List.of(entered(p), left(p)), runLog());
	}

	// --- J8: cell ids and their history

	private static android.telephony.gsm.GsmCellLocation cell(int lac, int cid)
	{
		android.telephony.gsm.GsmCellLocation c = new android.telephony.gsm.GsmCellLocation();
		c.setLacAndCid(lac, cid);
		return c;
	}

	@Test
	public void cellChangesHoldTheCellStateAndGoIntoTheHistory() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE);
		android.telephony.TelephonyManager tm = app.getSystemService(android.telephony.TelephonyManager.class);
		// The cell with LAC 12 and CID 34 is reported before start, and "GSM:12.34" is the first
		// entry of near's list, so start alone activates p.
		shadowOf(tm).setCellLocation(cell(12, 34));
		ActionArgs near = new ActionArgs(7);
		near.setArg(0, "GSM:12.34\nGSM:12.35");
		Profile p = profile("Home", 4, near);
		start();
		assertEquals(List.of(entered(p)), runLog());

		// the phone's cell info listener hears of the new cell
		shadowOf(tm).setAllCellInfo(List.of(org.robolectric.shadows.CellInfoGsmBuilder.newBuilder().setRegistered(true)
			.setCellIdentity(org.robolectric.shadows.CellIdentityGsmBuilder.newBuilder().setLac(99).setCid(1).build()).build()));
		// The new cell, written GSM:99.1, is in neither entry of the list, so p leaves.
		deliver();
		assertEquals(List.of(entered(p), left(p)), runLog());
		// The history is newest first, and each entry's second whitespace-separated field is the
		// cell, so index 0 is GSM:99.1 and index 1 is GSM:12.34.
		List<String> history = MonitorService.getCellHistory();
		assertEquals("GSM:99.1", history.get(0).split("\\s+")[1]);
		assertEquals("GSM:12.34", history.get(1).split("\\s+")[1]);
	}
}
