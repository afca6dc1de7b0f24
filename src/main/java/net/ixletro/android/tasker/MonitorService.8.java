package net.ixletro.android.tasker;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service that tracks device state for monitors; the static fields are shared by every instance
 * and by the static helpers below.
 */
public class MonitorService extends MyService {
	static float accelX;
	static float accelY;
	static float accelZ;
	static float accelMagnitude;
	private static Map globalStates = new HashMap<>();
	private static String lastStatus = "";
	private static long lastTime = -1L;
	static boolean active = false;
	static volatile int lastLevel = -1;
	private static volatile String lastBtState = null;
	private static String currentName = "";
	private static volatile Map stateMap = new HashMap<>();
	private static final Object lock = new Object();
	private static volatile String lastText = "";
	private static volatile Boolean alarmsRegistered = false;
	private static volatile Boolean enablePending = false;
	static Map sharedStates = new HashMap<>();
	static String[][] monitorPrefs = new String[50][];
	/**
	 * Sized from alarmNames, and updateTimeouts writes indices 0 to 13, so alarmNames must have at
	 * least 14 entries.
	 */
	private static final long[] alarmIntervals = new long[MonitorService.alarmNames.length];
	/**
	 * These four arrays run in parallel, indexed by sensor ID in sensorNames order. ACCEL and
	 * SHAKE share the "accelWhenOff" key.
	 */
	private static final int[] offMonitorIds = {22, 0, 15, 12, 13, 16, 19, 24, 21, 17};
	private static final String[] offPrefKeys = {"stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
			"pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff"};
	private static final int[] sensorFlags = {2, 1, 1, 1, 1, 1, 2, 2, 2, 2};
	static final String[] sensorNames = {"STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY",
			"MAGNET"};
	private static boolean firstRun = true;
	private Map dockIdsByType;
	private HashMap btDeviceMatchers;
	LinkedList pendingIntents;
	SharedPreferences prefs;
	private Map intentCounts;
	Map matcherMap;
	private List recentItems;
	private List queuedItems;
	private List activeItems;
	long lastCheckTime;
	private List registeredItems = new ArrayList<>();
	private String pendingName = null;
	private String lastLabel = "";
	private Set activeSet = null;
	private long lastUpdateTime = 0L;
	private Object heldObject = null;
	PhoneStateListenerCommon phoneListener = null;
	private boolean registered = false;
	private PendingIntent alarmIntent = null;
	private BluetoothProfile.ServiceListener bluetoothListener = null;
	/**
	 * Indexed by the values in offMonitorIds, so every value there must stay below 25.
	 */
	final boolean[] monitorActive = new boolean[25];
	/**
	 * One slot per entry in sensorNames.
	 */
	Sensor[] sensors = new Sensor[10];
	long lastEventId = -1L;
	SensorManager sensorManager = null;
	ContentResolver contentResolver = null;
	LocationManager locationManager = null;
	WifiManager wifiManager = null;
	private Map callMap = null;
	private Map pendingEventFlags = null;

	/**
	 * Snapshots the current device state for the action's code. The first call stores the snapshot
	 * in callMap and sets a count of 1 in pendingEventFlags. Later calls only raise the count, so
	 * the snapshot from the first call is kept. If the state can't be read, nothing is stored and
	 * the next call tries again.
	 */
	private void saveSetting(TaskAction action) {
		final int code = action.getCode();

		if (!callMap.containsKey(code)) {
			TaskAction bulkAction = null;

			switch (code) {
				case 425:
				case 113: {
					WifiManager wm = wifiManager;

					if (wm == null) {
						Logger.error("M", StringResources.get(this, 512, new Object[0]));
						break;
					}

					if (code == 425) {
						int state = wm.getWifiState();

						if (state == WifiManager.WIFI_STATE_UNKNOWN)
							Logger.warn("M", "wifi status unknown");
						else {
							bulkAction = new TaskAction(code);
							// A radio that is still enabling counts as on, unless a disable is
							// pending.
							bulkAction.setArg(0, (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) && !isWifiDisablePending());
						}
					} else {
						if (NetworkUtil.canCheckWifiAp(this)) {
							int status = TetherState.getApState(wm);

							// Status 4 is logged as a failure and nothing is stored. Statuses 2
							// and 3 count as on.
							if (status == 4)
								Logger.warn("M", "wifi status failed");
							else {
								bulkAction = new TaskAction(code);
								bulkAction.setArg(0, status == 3 || status == 2);
							}
						}
					}
				}
				break;
				case 114: {
					if (NetworkUtil.canCheckUsb(this)) {
						String regex = NetworkUtil.getUsbRegex(this);

						if (regex == null)
							Logger.warn("M", "no usb regex");
						else {
							// matchIndex returns -1 when no interface matches the regex.
							boolean active = Utils.matchIndex(regex, NetworkUtil.getUsbInterfaces(this)) != -1;

							bulkAction = new TaskAction(code);
							bulkAction.setArg(0, active);
						}
					}
				}
				break;
				case 150: {
					if (PowerHelper.isAvailable(this)) {
						bulkAction = new TaskAction(code);
						bulkAction.setArg(0, PowerHelper.isEnabled());
					} else
						Logger.error("M", StringResources.get(this, 314, new Object[0]));
				}
				break;
				case 294: {
					BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

					if (ba == null)
						Logger.error("M", StringResources.get(this, 30, new Object[0]));
					else {
						bulkAction = new TaskAction(code);
						// Turning on counts as on, unless a disable is pending, as for wifi.
						bulkAction.setArg(0, (ba.isEnabled() || ba.getState() == BluetoothAdapter.STATE_TURNING_ON) && !isBluetoothDisablePending());
					}
				}
				break;
				case 295: {
					BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

					if (ba != null) {
						String name = ba.getName();
						bulkAction = new TaskAction(code);
						bulkAction.setArg(0, name);
					}
				}
				break;
				case 175: {
					// When the setting can't be read, it is taken as 0, giving Normal. The ordinal
					// is what gets stored, so reordering PowerSaveMode changes what saved values
					// mean.
					PowerSaveMode powerMode = (ActionArgs2.canReadPowerSave(this) ? SettingsAccess.getInt(getContentResolver(), "low_power").intValue() : 0) == 1
							? PowerSaveMode.BatterySaver : PowerSaveMode.Normal;

					TaskAction saveAction = new TaskAction(code);
					saveAction.setArg(0, powerMode.ordinal());
					bulkAction = saveAction;
				}
				break;
				case 310: {
					AudioManager am = (AudioManager) SystemServices.get(this, "audio", "M", "saveSilent");

					if (am == null)
						Logger.error("M", StringResources.get(this, 1601, new Object[0]));
					else {
						bulkAction = new TaskAction(code);
						int avMode = am.getRingerMode();
						// Vibrate is stored as 1, silent as 2 and any other ringer mode as 0.
						bulkAction.setArg(0, avMode == AudioManager.RINGER_MODE_VIBRATE ? 1 : avMode == AudioManager.RINGER_MODE_SILENT ? 2 : 0);
					}
				}
				break;
				case 254:
				case 256:
				case 258:
				case 296:
				case 301: {
					AudioManager am = (AudioManager) SystemServices.get(this, "audio", "M", "savePsuedoSetting");

					if (am == null)
						Logger.error("M", StringResources.get(this, 1601, new Object[0]));
					else {
						bulkAction = new TaskAction(code);

						if (code == 254)
							bulkAction.setArg(0, am.isSpeakerphoneOn());
						else if (code == 296)
							bulkAction.setArg(0, am.isBluetoothScoOn());
						else if (code == 301)
							bulkAction.setArg(0, am.isMicrophoneMute());
						else if (code == 258) {
							// When AudioHelper isn't supported, the action is still stored with
							// argument 0 left at its default.
							if (AudioHelper.isSupported()) {
								int voc = AudioHelper.getMode(am, 1);

								bulkAction.setArg(0, voc == 1);
							}
						} else {
							if (AudioHelper.isSupported()) {
								int mode = AudioHelper.getMode(am, 0);

								bulkAction.setArg(0, mode == 1);
							}
						}
					}
				}
				break;
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				case 309:
				case 311: {
					// Only the volume is read from the device. Arguments 1 and 2 are copied from
					// the incoming action.
					int stream = ActionArgs2.getStream(code);
					AudioManager am = (AudioManager) SystemServices.get(this, "audio", "M", "saveVol");

					if (am == null)
						Logger.error("M", StringResources.get(this, 1601, new Object[0]));
					else {
						bulkAction = new TaskAction(code);
						bulkAction.setArg(0, am.getStreamVolume(stream));
						bulkAction.setArg(1, action.getBoolArg(1).isOn());
						bulkAction.setArg(2, action.getBoolArg(2).isOn());
					}
				}
				break;
				case 988: {
					UiModeManager modeManager = (UiModeManager) SystemServices.get(this, Context.UI_MODE_SERVICE, "M", "savePseudoSetting");
					int uiModeType = modeManager.getCurrentModeType();
					bulkAction = new TaskAction(code);
					bulkAction.setArg(0, uiModeType == Configuration.UI_MODE_TYPE_CAR);
					bulkAction.setArg(1, action.getBoolArg(1).isOn());
				}
				break;
				case 989: {
					UiModeManager modeManager = (UiModeManager) SystemServices.get(this, Context.UI_MODE_SERVICE, "M", "savePsuedoSetting");
					bulkAction = new TaskAction(code);
					bulkAction.setArg(0, modeManager.getNightMode());
				}
				break;
				case 109: {
					int arg = action.getIntArg(0).getValue();
					ImageCache.store(this, ImageCache.forIndex(arg));
					bulkAction = new TaskAction(code);
					bulkAction.setArg(0, arg);
					bulkAction.setArg(1, "STORED");
					bulkAction.setArg(3, false);
					bulkAction.setArg(2, false);
				}
				break;
				case 97:
				case 95: {
					// Both codes are stored under their own key but as a code 99 action. The flag
					// comes from bool arg 1 for 95 and bool arg 2 for 97.
					TaskAction newAction = new TaskAction(99);
					newAction.setArg(0, action.getStringArg(0).getText());
					newAction.setArg(1, action.getBoolArg(code == 95 ? 1 : 2).isOn());
					bulkAction = newAction;
				}
				break;
				case 173:
					TaskAction vpnAction = new TaskAction(code);
					vpnAction.setArg(0, MyVpnService.getState().ordinal());
					List vpnPackages = MyVpnService.getApps();

					if (vpnPackages != null) {
						ProcessTarget pt = vpnAction.getAppArg(1);
						Iterator itApps = vpnPackages.iterator();

						while (itApps.hasNext()) {
							String packageName = (String) itApps.next();
							// Each package is added with empty second and third fields.
							pt.add(packageName, "", "");
						}
					}

					bulkAction = vpnAction;
					break;
				case 312: {
					int mode = SystemInfo.getMode();

					if (mode != -1) {
						bulkAction = new TaskAction(code);
						bulkAction.setArg(0, ActionArgs2.convertMode(mode));
					}
				}
				break;
				case 332: {
					// The cached locationManager is reused, and the service is fetched only when
					// that field is null.
					LocationManager lm = locationManager == null ? (LocationManager) SystemServices.get(this, "location", "M", "savePsuedoSetting") : locationManager;

					if (lm == null)
						Logger.error("M", StringResources.get(this, 1871, new Object[0]));
					else {
						TaskAction saveAction = new TaskAction(code);
						saveAction.setArg(0, LocationCondition.isProviderEnabled(lm, "gps"));
						bulkAction = saveAction;
					}
				}
				break;
				case 331: {
					bulkAction = new TaskAction(code);
					bulkAction.setArg(0, ContentResolver.getMasterSyncAutomatically());
				}
				break;
				case 732: {
					ITelephony serviceInterface = CellInfoHelper.getTelephony(this);

					if (serviceInterface == null)
						Logger.warn("M", "no telephony service");
					else {
						try {
							boolean ok = serviceInterface.isRadioOn();

							bulkAction = new TaskAction(code);
							bulkAction.setArg(0, ok);
							Logger.debug("M", "saved radio status: " + ok);
						} catch (NoSuchMethodError e) {
							Logger.warn("M", "couldn't get radio status, no such method");
						} catch (RemoteException e) {
							Logger.warn("M", "couldn't get radio status: " + e.toString());
						} catch (Exception e) {
							Logger.warn("M", "couldn't get radio status: " + e.toString());
						}
					}
				}
				break;
				case 735: {
					int cv = Utils.getSettingInt(getContentResolver(), "preferred_network_mode");

					if (cv == -1)
						Logger.warn("M", "couldn't get current preferred net mode");
					else {
						TaskAction saveAction = new TaskAction(code);
						// Stored with an offset of 256, so a setting of 9 is saved as 265. A value
						// of -1 means the setting couldn't be read.
						saveAction.setArg(0, cv + 256);
						bulkAction = saveAction;
						Logger.debug("M", "store preferred net value: " + (cv + 256));
					}
				}
				break;
				case 323: {
					String airplaneRadios = android.provider.Settings.System.getString(this.getContentResolver(), "airplane_mode_radios");

					if (airplaneRadios == null)
						Logger.warn("M", "airplane radios: null");
					else {
						TaskAction newAction = new TaskAction(code);
						newAction.setArg(0, airplaneRadios.contains("bluetooth"));
						newAction.setArg(2, airplaneRadios.contains("nfc"));
						newAction.setArg(3, airplaneRadios.contains("wifi"));
						newAction.setArg(4, airplaneRadios.contains("wimax"));
						newAction.setArg(1, airplaneRadios.contains("cell"));

						bulkAction = newAction;
					}
				}
				break;
				case 433: {
					ConnectivityManager cm = (ConnectivityManager) SystemServices.get(this, "connectivity", "M", "savePseudoSetting");

					if (cm == null)
						Logger.warn("M", "no conn manager");
					else {
						if (NetworkUtil.canToggleMobileData()) {
							TaskAction saveAction = new TaskAction(code);
							boolean state = NetworkUtil.isMobileDataOn(cm);
							saveAction.setArg(0, state);
							bulkAction = saveAction;
						} else
							Logger.debug("M", "can't toggle mobile data");
					}
				}
				break;
				case 439: {
					if (WimaxUtil.isAvailable(this)) {
						int state = WimaxUtil.getState(this);

						// States above 3 are unknown. States 2 and 3 count as on.
						if (state > 3)
							Logger.warn("M", "wimax state unknown: " + state);
						else {
							TaskAction newAction = new TaskAction(439);
							newAction.setArg(0, (state == 3 || state == 2));
							bulkAction = newAction;
						}
					}
				}
				break;
				case 457: {
					int shortcutFlag = action.getIntArg(0).getValue();
					String title = ShortcutHelper.getDefaultTitle(this, ActionArgs2.getShortcutKey(shortcutFlag));

					if (title == null)
						Logger.warn("M", "!!!!!!!!!!!!!! no default title found");
					else {
						Logger.debug("M", "save title: " + title);
						TaskAction newAction = new TaskAction(code);
						newAction.setArg(0, shortcutFlag);
						newAction.setArg(1, title);
						bulkAction = newAction;
					}
				}
				break;
				case 915: {
					int arg = action.getIntArg(0).getValue();
					String governorName = RangeCheck.getGovernor(arg);
					int minFreq = RangeCheck.getMinFreq(arg);
					int maxFreq = RangeCheck.getMaxFreq(arg);

					// All three values must be readable. Either frequency getter returns -1 on
					// failure.
					if (governorName == null)
						Logger.error("M", "no governor");
					else if (minFreq == -1)
						Logger.error("M", "min freq 0");
					else if (maxFreq == -1)
						Logger.error("M", "max freq 0");
					else {
						TaskAction newAction = new TaskAction(915);
						newAction.setArg(0, arg);
						newAction.setArg(1, governorName);
						newAction.setArg(2, minFreq);
						newAction.setArg(3, maxFreq);
						bulkAction = newAction;
					}
				}
				break;
				case 511: {
					TaskAction newAction = new TaskAction(511);
					newAction.setArg(0, DeviceHelper.readState(this));
					bulkAction = newAction;
				}
				break;
				default:
					Logger.error("M", "savePseudoSetting: unknown code: " + action.getCode());
					break;
			}

			if (bulkAction != null) {
				callMap.put(code, bulkAction);
				pendingEventFlags.put(code, 1);
			}
		} else {
			// The unboxing relies on pendingEventFlags having an entry for every key in callMap;
			// both are put together above.
			int count = (Integer) pendingEventFlags.get(code);
			pendingEventFlags.put(code, count + 1);
		}
	}

	private void setupSensor(boolean valueChange, int sensorID,
			int sensorType, int stringID) {
		// Each sensor is set up only once. Later calls for a sensor that already exists do
		// nothing.
		if (valueChange && sensors[sensorID] == null) {
			Logger.debug("M", "setup " + sensorNames[sensorID] + " sensor");

			sensors[sensorID] = sensorManager.getDefaultSensor(sensorType);

			if (sensors[sensorID] == null) {
				// The sensor ID is mapped to its monitor index, so a missing sensor only warns
				// when that monitor is active.
				int monInt = offMonitorIds[sensorID];

				if (monitorActive[monInt]) {
					// no warning for the temperature sensor
					if (sensorID == 6)
					{
						Logger.debug("M", "no temp sensor for temp var");
					} else {
						Utils.showWarning(this, 1134, new Object[]{StringResources.get(this, stringID, new Object[0]).toLowerCase()});
					}
				}
			} else {
				if (sensorType == Sensor.TYPE_ACCELEROMETER) {
					if (lastEventId == -1) {
						// Read only while lastEventId is still -1, then scaled by 1,000,000, so
						// the default 300 becomes 300,000,000.
						lastEventId = prefs.getLong("acMSr", 300);
						lastEventId *= 1000000;
					}
				} else if (sensorID == 4 && hasTypeMonitor(103)) {
					// The defaults are Float.MAX_VALUE for the minimum and Float.MIN_VALUE for the
					// maximum, so the first positive reading narrows both ends.
					accelX = getPrefFloat("lmi", Float.MAX_VALUE);
					accelY = getPrefFloat("lma", Float.MIN_VALUE);
					Logger.debug("M", "initialized light range to " + accelX + ":" + accelY);
				} else if (sensorID == 3 && hasTypeMonitor(125)) {
					accelZ = getPrefFloat("pmi", Float.MAX_VALUE);
					accelMagnitude = getPrefFloat("pma", Float.MIN_VALUE);
					Logger.debug("M", "initialized prox range to " + accelZ + ":" + accelMagnitude);
				}
			}
		}
	}

	/**
	 * With a positive delay, the work goes to MatchHandler with a still-empty set. With zero or a
	 * negative delay, codes are gathered and handled at once.
	 */
	private void runDelayedChecks(boolean ble, long delay) {
		final Set matchCodes = new HashSet();

		if (delay > 0) {
			final MatchHandler matchHandler = new MatchHandler(this, matchCodes, ble);
			matchHandler.sendEmptyMessageDelayed(0, delay);
		} else {
			if (active) {
				matchCodes.add(8);
			}

			USBHandler.addConnectedCodes(this, matchCodes);
			handleMatchCodes(4, matchCodes, ble);
		}
	}

	private static void setNeedDisable(boolean state, String reason) {
		synchronized (alarmsRegistered) {
			Logger.debug("M", "setNeedDisable: " + reason + " -> " + state);
			alarmsRegistered = state;
		}
	}

	/**
	 * Most preferences are in seconds and are scaled by 1000, so the default "guped" of 120
	 * becomes 120,000. "lperiod" is left unscaled.
	 */
	private void updateTimeouts(boolean checkWifi, boolean checkBt) {
		alarmIntervals[0] = prefs.getLong("lperiod", 1500L);
		alarmIntervals[1] = prefs.getLong("guped", 120L);
		alarmIntervals[1] *= 1000;
		alarmIntervals[2] = prefs.getLong("luped", 30L);
		alarmIntervals[2] *= 1000;

		alarmIntervals[3] = prefs.getLong("wfpiod", 120L);
		alarmIntervals[3] *= 1000;

		alarmIntervals[4] = prefs.getLong("sows", 60L);
		alarmIntervals[4] *= 1000;

		alarmIntervals[5] = 1000;
		alarmIntervals[12] = 750;

		alarmIntervals[11] = prefs.getLong("btpiod", 120L);
		alarmIntervals[11] *= 1000;
		alarmIntervals[6] = prefs.getLong("gupt", 90L);
		alarmIntervals[6] *= 1000;

		// initial scan timeouts are the maximum delays
		if (checkWifi) {
			alarmIntervals[7] = getWifiScanDelay();
			Logger.debug("M", "set initial wifi timeout to " + getWifiScanDelay() + "ms (max)");
		}
		if (checkBt) {
			alarmIntervals[13] = getBtScanDelay();
			Logger.debug("M", "set initial BT timeout to " + getBtScanDelay() + "ms (max)");
		}

		alarmIntervals[8] = 2000;
		alarmIntervals[9] = 2000;

		alarmIntervals[10] = 200;
	}

	private void checkOffMonitors(boolean ble, int[] scheduledTimeouts) {
		// Does nothing unless dockIdsByType has entries. A monitor whose code appears in
		// scheduledTimeouts is skipped here, since a timeout will check it.
		if (!dockIdsByType.isEmpty()) {
			runDelayedChecks(false, 0);

			if (hasTypeMonitor(3)) {
				if (Utils.indexOf(3, scheduledTimeouts) == -1) {
					// BT connection

					BluetoothHelper.getAdapter(this);
					BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

					// A proxy is requested only for profiles that are connected. A single listener
					// is created lazily and shared by all of them.
					int[] profileIDs = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH};

					for (int id : profileIDs) {
						if (ba.getProfileConnectionState(id) == BluetoothProfile.STATE_CONNECTED) {
							try {
								if (bluetoothListener == null) {
									bluetoothListener = new ServiceProxyListener(this);
								}

								ba.getProfileProxy(this, bluetoothListener, id);
							} catch (Exception e) {
								Logger.debug("M", "checkBTConnectionsViaProxy", e);
							}
						}
					}
				}
			}

			if (hasTypeMonitor(154)) {
				recordBoolState(42, SystemServices.checkFlag(this), false);
			}

			if (hasTypeMonitor(7) && Utils.indexOf(7, scheduledTimeouts) == -1) {
				recordCellLocation(CellInfoHelper.getCellLocation(this));
			}

			if (hasTypeMonitor(100)) {
				recordBoolState(5, Utils.getSettingById(contentResolver, 333) != 0, false);
			}

			if (hasTypeMonitor(123)) {
				recordBoolState(27, firstRun, false);
			}

			if (hasTypeMonitor(2)) {
				recordBoolState(32, BluetoothHelper.getAdapter(this).getState() == BluetoothAdapter.STATE_ON, false);
			}

			if (hasTypeMonitor(14)) {
				recordPowerSaveState(false);
			}

			if (hasTypeMonitor(16)) {
				recordDeviceIdleState(false);
			}

			if (hasTypeMonitor(135)) {
				recordMasterSyncState(false);
			}

			if (hasTypeMonitor(195)) {
				recordNfcState(false);
			}

			if (hasTypeMonitor(122)) {
				recordBoolState(26, Utils.isSettingOn(this), false);
			}

			if (hasTypeMonitor(40)) {
				TelephonyManager tm = (TelephonyManager) SystemServices.get(this, "phone", "M", "rms");

				if (tm != null) {
					switch (tm.getCallState()) {
						case TelephonyManager.CALL_STATE_IDLE:
							// Idle clears both states 20 and 30.
							recordStringState(20, "", false);
							recordStringState(30, "", false);
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							// When ringing, state 20 is set to "x" only if there is no
							// pass-through data or its first pref is empty. Other call states
							// leave both untouched.
							if (!hasPassThroughData(20) || TextUtils.isEmpty(monitorPrefs[20][0])) {
								recordStringState(20, "x", false);
							}
					}
				}
			}

			if (hasTypeMonitor(107)) {
				recordMissedCalls(false);
			}

			if (hasTypeMonitor(120)) {
				if (Utils.indexOf(120, scheduledTimeouts) == -1) {
					recordIntState(19, -1, false);
				}
			}

			if (hasTypeMonitor(80)) {
				// Registering a null receiver returns the current sticky intent without
				// registering anything, or null if none has been sent.
				Intent i = registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"), null, null);

				if (i != null) {
					handleDockEvent(i.getExtras(), false);
				}
			}

			if (hasTypeMonitor(110) || hasTypeMonitor(160) || hasTypeMonitor(161)) {
				networkConnectEvent(false);
			}

			if (hasTypeMonitor(148)) {
				Intent i = registerReceiver(null, new IntentFilter("com.samsung.pen.INSERT"), null, null);

				if (i != null) {
					handlePenInsertEvent(i.getExtras(), false);
				}
			}

			if (hasTypeMonitor(30)) {
				Intent i = registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"), null, null);

				if (i != null) {
					handleHeadsetChange(i.getExtras(), false);
				}
			}

			if (hasTypeMonitor(50)) {
				keyboardHiddenEvent(false);
			}

			if (hasTypeMonitor(140) ||
					hasTypeMonitor(141) ||
					hasTypeMonitor(10)) {
				handleBatteryState((Bundle) null, false);
			}

			// Runs the general monitor checks after the individual states above have been
			// recorded.
			runMonitorChecks(-1, scheduledTimeouts, ble);
		}
	}

	/**
	 * True only if every condition for the code was checked strictly after fromTime. An unknown
	 * code gives false. An empty list gives true, since 0 >= 0.
	 */
	private boolean allStatesChecked(int connectionMonitorCode, long fromTime) {
		boolean matches = false;

		if (btDeviceMatchers.containsKey(connectionMonitorCode)) {
			List l = (List) btDeviceMatchers.get(connectionMonitorCode);
			int count = 0;

			// count the conditions checked after fromTime
			for (Condition c : (List<Condition>) l) {
				if (c.getCheckTime() > fromTime) {
					count++;
				}
			}

			final int n = l.size();

			if (count >= n) {
				matches = true;
				Logger.debug("M", "allStatesChecked: for code " + connectionMonitorCode + ": results matched " + count + " contexts");
			}
		}

		return matches;
	}

	public static boolean isServiceEnabled(Context context) {
		// Enabled by default when the preference has never been set.
		return Utils.getPrefs(context).getBoolean("enabled", true);
	}

	/**
	 * A null location or an unknown cell ID records nothing, but checkTelephonyChange still runs.
	 * The result is true only when variable 17 is in use and the ID differs from the last one.
	 */
	private boolean recordCellLocation(Object neighbor) {
		String newCellId;

		boolean changed = false;

		if (neighbor == null) {
			Logger.debug("M", "got null cell location to record");
		} else {
			newCellId = CellInfoHelper.getCellId(neighbor);

			if (newCellId == null) {
				Logger.debug("M", "recordCellLocation: ignoring cell with unknown ID");
			} else {
				Logger.debug("M", "recordCellLocation: got id: " + newCellId);

				if (VariableStore.isUsed(17)) {
					if (lastBtState != null && lastBtState.equals(newCellId)) {
						setLastCellId(lastBtState);
					} else {
						setLastCellId(lastBtState);
						lastBtState = newCellId;
						changed = true;
						VariableStore.notifyChanged(this, 17);
					}
				}

				// Set whether or not variable 17 is in use.
				currentName = newCellId;
				rememberRecentEvent(newCellId);
			}
		}

		checkTelephonyChange();

		return changed;
	}

	/**
	 * Every matching entry fires onAppMatch, not just the first. Returns true if any entry
	 * matched.
	 */
	private boolean checkAppMatches(String receivedPackage, String clsFromIntent) {
		boolean changed = false;

		for (Object o : intentCounts.entrySet()) {
			Map.Entry<Integer, AppMatcher> pair = (Map.Entry<Integer, AppMatcher>) o;

			AppMatcher am = pair.getValue();

			if (am.matches(this, receivedPackage, clsFromIntent, activeSet)) {
				changed = true;
				onAppMatch(pair.getKey(), am, "checkMatchApp");
			}
		}

		return changed;
	}

	private boolean queueAppEvent(String receivedPackage, String clsFromIntent, boolean isWakeup) {
		// Returns false only when both the package and the class are null.
		if (clsFromIntent != null || receivedPackage != null) {
			Intent newIntent = new Intent();
			newIntent.putExtra("eventType", 9997);

			newIntent.putExtra("cls", clsFromIntent);
			newIntent.putExtra("pkg", receivedPackage);

			// The intent is queued and the inbox processed while holding the pendingIntents lock.
			synchronized (pendingIntents) {
				pendingIntents.add(newIntent);

				processInbox(-1);

				return true;
			}
		} else {
			return false;
		}
	}

	static boolean refreshAndCheckMonitor(MonitorService service, int monitorIndex) {
		service.refreshMonitor(1);
		return service.isMonitorReady(1);
	}

	static boolean allStatesCheckedSince(MonitorService service, int monitorCode, long fromTime) {
		return service.allStatesChecked(170, fromTime);
	}

	/**
	 * Rejects a null event, null values, or fewer than minValues values, logging which check
	 * failed.
	 */
	static boolean isValidSensorEvent(MonitorService service, SensorEvent event, int sensorIndex, int minValues) {
		boolean valid = false;

		if (event == null) {
			Logger.debug("M", "sensor event: " + sensorNames[sensorIndex] + ": null");
		} else if (event.values == null) {
			Logger.debug("M", "sensor event: " + sensorNames[sensorIndex] + ": null values");
		} else if (event.values.length < minValues) {
			Logger.debug("M", "sensor event: " + sensorNames[sensorIndex] + ": vals = " + event.values.length);
		} else {
			valid = true;
		}

		return valid;
	}

	static boolean recordCellLocationFor(MonitorService service, Object neighbor) {
		return service.recordCellLocation(neighbor);
	}

	static boolean handleStateEventFor(MonitorService service, StateContext context, EventSpec spec, Bundle extras) {
		return service.handleStateEvent(context, spec, null);
	}
}
