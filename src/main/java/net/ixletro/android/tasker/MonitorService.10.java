package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {

    static float lastSensorValue;
    static float previousSensorValue;

    private static Map alarmMap = new HashMap();
    private static String currentProfileName = "";
    private static long lastAlarmId = -1L;

    static boolean active = false;

    static volatile int currentState = -1;
    private static volatile String lastBtState = null;

    private static String currentName = "";

    static volatile int lastState = -1;
    private static volatile Map logEntries = new HashMap();

    private static final Object stateLock = new Object();

    private static volatile String componentClass = "";
    private static volatile String componentPackage = "";

	static Map lastLocations = new HashMap();
    private static Map activeProviders = new HashMap();

    private static volatile Boolean alarmsRegistered = false;

    private static volatile long lastSampleTime = 0L;

    static Map btTriggers = new HashMap();
    static Map cachedStates = new HashMap();

    private static volatile Boolean btDisablePending = false;

    static Map btDevices = new HashMap();

	private static Map activeTimers = new HashMap();

	private static final int[] colorPalette = new int[] {
		0,
		-16777216,
		-10066330,
		-5592406,
		-1,
		-3407872,
		-30720,
		-10053376,
		-16737844,
		-8947849
	};

	static String[][] monitorPrefs = new String[50][];

    private static String lastLocationProvider = null;
    private static String lastCellInfo = null;
    private static boolean cellChangedFlag = false;

    /**
     * Indexed by event code; entry 7 holds the wifi scan timeout and entry 13 the BT scan timeout,
     * both in ms.
     */
    private static final long[] alarmIntervals = new long[eventNames.length];

    // monitors that can run as needed
    private static final int[] offMonitorIds = new int[]{22, 0, 15, 12, 13, 16, 19, 24, 21, 17};

    /**
     * Parallel to offMonitorIds and offMonitorTypes by index; ids 0 and 15 share accelWhenOff. The
     * loops over these arrays assume exactly 10 entries.
     */
    private static final String[] offMonitorPrefKeys = new String[]{
                                    "stepsWhenOff",
                                    "accelWhenOff",
                                    "accelWhenOff",
                                    "proxWhenOff",
                                    "lightWhenOff",
                                    "pressureWhenOff",
                                    "tempWhenOff",
                                    "heartWhenOff",
                                    "humidityWhenOff",
                                    "magnetWhenOff"
    };

    private static final int[] offMonitorTypes = new int[]{2, 1, 1, 1, 1, 1, 2, 2, 2, 2};

	private static LinkedList activeProfileIds = new LinkedList();

	private static boolean firstRun = true;

	static boolean userPresent = true;

    private static long btEnableStart;
    private static long btEnableDuration;

    private int accessibilityFeedback;
    private int accessibilityFlags;

    long lastAccelTime;
    long alarmSetTime;
    long btScanStart;
    long btScanResultTime;
    long lastCheckTime;

    private List listeners = new ArrayList();
    private long lastAlarmMs = -2L;
    private long lastEventId2 = -2L;
    private boolean bluetoothWatch = false;
    private String appName = null;
    private String appLabel = "";
    private Set activeProviders2 = null;
    private int retryCount = 0;
	Location lastLocation = null;
	int cellRetryCount = 0;

    private long lastClipTime = 0L;

    private ScanHelper activeSensor = null;

	PhoneStateListenerCommon phoneStateListener = null;

    private boolean clipRegistered = false;

    private int wifiScanState = 0;

	private Map gattCache = null;

	int btScanState = 0;

	private BroadcastReceiver airplaneReceiver = null;

	private Handler timeoutHandler = null;

	private List calListeners;

	int activeLocCount = 0;

	private BluetoothProfile.ServiceListener bluetoothListener = null;

	private List alarmQueue;

	private int[] nonAsNeededMonitors = new int[]{5, 1, 2, 3, 20};

    /**
     * Indexed by monitor id 0-24, matching the cases in resumeMonitor.
     */
    final boolean[] monitorActive = new boolean[25];
	final boolean[] alarmEnabledB = new boolean[25];

	private HashMap btDeviceMatchers;

	private boolean[] btActive = new boolean[btEventNames.length];

    SharedPreferences prefs;

    private AlarmManager alarmManager = null;
    WifiManager wifiManager = null;

    private PendingIntent cooldownAlarmIntent = null;
    private List fileSources;

    private PendingIntent absentIntent = null;
    private Object absentLock = new Object();

private void disableWifiIfNeeded() {
    synchronized (alarmsRegistered) {
        if (alarmsRegistered) {
            if (wifiManager != null) {
                int wifiState = wifiManager.getWifiState();
                // WIFI_STATE_UNKNOWN: the supplicant ping is skipped, but the disable below is
                // still attempted.
                if (wifiState == 4) {
                    Logger.debug("M", "redisable wifi: wifi in unknown state, continuing anyway");
                }
                else {
                    if (!wifiManager.pingSupplicant()) {
                        Logger.debug("M", "wifi near: re-disable wifi, supplicant not responding, continuing anyway");
                    }
                }
                if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                    Logger.debug("M", "redisable wifi: wifi disabl(ing|ed) already, pull out!");
                }
                else {
                    if (wifiManager.setWifiEnabled(false)) {
                        // Records when wifi was turned off by this path.
                        lastSampleTime = System.currentTimeMillis();
                        Logger.debug("M", "re-disabled wifi");
                    }
                    else {
                        Logger.warn("M", "failed to re-disable wifi");
                    }
                }
            }
            // Runs whenever the flag is set, even with no WifiManager.
            checkMonitors(false, "M/disableWifiIfNec");
        }
    }
}

	private void disableBluetoothIfNeeded() {
		synchronized (btDisablePending) {
			if (btDisablePending) {
				BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
				if (ba != null) {
					int btState = ba.getState();
					if (btState == BluetoothAdapter.STATE_TURNING_OFF || btState == BluetoothAdapter.STATE_OFF) {
						Logger.debug("M", "redisable BT: BT disabl(ing|ed) already, pull out!");
					}
					else {
						if (ba.disable()) {
							Logger.debug("M", "re-disabled BT");
						}
						else {
							Logger.warn("M", "failed to re-disable BT");
						}
					}
				}
				// Cleared whatever the outcome, so each enable by the monitor gets one disable
				// attempt.
				btDisablePending = false;
			}
		}
	}

	private static boolean isWifiDisablePending() {
		synchronized (MonitorService.alarmsRegistered) {
			return MonitorService.alarmsRegistered;
		}
	}

	private static boolean isBluetoothDisablePending() {
		synchronized (MonitorService.btDisablePending) {
			return MonitorService.btDisablePending;
		}
	}

	private boolean startBluetoothScan() {
		boolean enableBT = btActive[1];
		BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
		if (ba == null) {
			Logger.error("M", StringResources.get(this, 535, new Object[0]));
		} else if (activeLocCount != 0) {
			Logger.debug("M", "start BT scan: already scanning");
		} else {
			setCurrentTaskState(4);
			boolean turnedOn = false;
			int btState = ba.getState();
			if (enableBT) {
				if (btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_TURNING_ON) {
					boolean turningOn = (btState == BluetoothAdapter.STATE_TURNING_ON);
					turnedOn = (turningOn || ba.enable());
					if (turnedOn) {
						// activeLocCount 1 means waiting for the adapter to come on. Discovery is
						// deferred (see the check below), and 2 means a scan or pings are running.
						activeLocCount = 1;
						// turningOn: assume already turned on by something else
						if (!turningOn) {
							// if its the monitor that's turning it on
							synchronized (btDisablePending) {
								btDisablePending = true;
							}
						}
						btEnableStart = System.currentTimeMillis();
						btEnableDuration = 0L;
						startTimer(12);
					} else {
						Logger.warn("M", "failed to start BT enable process");
					}
				} else {
					Logger.debug("M", "skip BT enable, not currently OFF or TURNING ON");
				}
			}
			// While enabling, discovery is started later, not here. Otherwise activeLocCount is
			// still 0 at this point.
			if (activeLocCount != 1) {
				startBluetoothDiscovery();
			}
		}
		// True while either the enable or the scan is in progress. When false, the caller
		// evaluates the BT match state at once.
		return (activeLocCount != 0);
	}

	private void startBluetoothDiscovery() {
		BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
		int btState = ba.getState();
		if (btState != BluetoothAdapter.STATE_ON) {
			Logger.debug("M", "start BT scan II: BT not enabled");
		} else {
			if (btActive[4]) {
				Logger.debug("M", "start standard BT scan");
				if (ba.startDiscovery()) {
					activeLocCount = 2;
				} else {
					Logger.warn("M", "btScan: adapter reports failed to start scan");
				}
			} else {
				if (tryBluetoothPings()) {
					activeLocCount = 2;
				}
			}
		}
		if (activeLocCount == 2) {
			btScanStart = System.currentTimeMillis();
			// -1 marks "no result yet" for handleBtScanEnd's timeout adjustment.
			btScanResultTime = -1L;

			startTimer(13);
			Logger.debug("M", "started scan at " + btScanStart);
		} else {
			// Scan or pings failed to start, or BT is not on, so the scan state is ended right
			// away.
			stopBtScan(true);
		}
	}

	final boolean tryBluetoothPings() {
		boolean result = false;
		int pingedCount = 0;

		Logger.debug("M", "try pings on paired devices");
		// Only paired devices that match at least one condition under key 4 are pinged.
		if (btDeviceMatchers.containsKey(4)) {
			BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
			Set<BluetoothDevice> pds = ba.getBondedDevices();

			java.util.Iterator<BluetoothDevice> i = pds.iterator();

			while (i.hasNext()) {
				BluetoothDevice d = i.next();

				Logger.debug("M", "test device: " + d.getName() + " / " + d.getAddress());

				boolean match = false;
				for (ConditionEvent ce : (LinkedList<ConditionEvent>) btDeviceMatchers.get(4)) {
					if (ce.matches(this, d)) {
						Logger.debug("M", "device matches");
						match = true;
						break;
					}
				}
				if (!match) {
					continue;
				}

				// not LE, or non capable Android
				if (!BluetoothHelper.hasBluetoothLe(getPackageManager()) || !ActiveTimer.isLeDevice(d.getType()) || !DeviceTypeHelper.supportsGatt() || !btActive[3]) {
					if (btActive[2]) {
						if (d.fetchUuidsWithSdp()) {
							Logger.debug("M", "started fetch for " + d.getName());
							pingedCount++;
						} else {
							Logger.warn("M", "btScan: failed to start fetch for " + d.getName());
						}
					}
				} else { // BLE
					Object gatt = null;

					// GATT objects are kept per device address across scans and reconnected rather
					// than recreated.
					if (gattCache != null && gattCache.containsKey(d.getAddress())) {
						Logger.debug("M", "use existing gatt");
						gatt = gattCache.get(d.getAddress());
						if (!GattHelper.reconnect(gatt)) {
							Logger.debug("M", "connect failed");
						}
					} else {
						Object bgc = BluetoothHelper.newGattCallback(new GattCallback(this));
						if (bgc == null) {
							Logger.error("M", "no gatt callback");
						} else {
							gatt = DeviceTypeHelper.connectGatt(d, MonitorService.this, false, bgc);
							Logger.debug("M", "got new gatt: " + (gatt != null));
							if (gatt != null) {
								if (gattCache == null) {
									gattCache = new HashMap();
								}
								gattCache.put(d.getAddress(), gatt);
							}
						}
					}

					// A cached gatt counts as pinged even when reconnect returned false.
					if (gatt != null) {
						Logger.debug("M", "started gatt connect for " + d.getAddress());
						pingedCount++;
					} else {
						Logger.warn("M", "btScan: failed to get gatt for " + d.getName());
					}
				}
			} // while
		}

		if (pingedCount > 0) {
			result = true;
		} else {
			Logger.warn("M", "btScan: no matching paired devices ");
		}

			// The LE scan runs whether or not any paired device was pinged, and its start alone
			// makes the result true.
			if (btActive[5]) {
				if (BluetoothHelper.startLeScan(this, this.timeoutHandler)) {
					Logger.debug("M", "started LE scan");
					result = true;
				} else {
					Logger.debug("M", "failed to start BT LE scan");
				}
			}

		return result;
	}

	private void startWifiScan() {
        // Scanning is allowed with wifi off when the platform reports scan-always-available.
        boolean wifiEnabled = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ||
                              (TetherState.isSupported() && TetherState.isScanAlwaysAvailable(wifiManager));
	if (!wifiEnabled) {
           	Logger.debug("M", "start wifi scan II: wifi not enabled and Always Scan not available");
        }
        else {
            // A silent supplicant is only logged; the scan is still attempted.
            if (!wifiManager.pingSupplicant()) {
                Logger.debug("M", "startWifiScan II: supplicant not responding, continuing anyway");
            }

            if (wifiManager.startScan()) {
				wifiScanState = 2;
				lastAccelTime = System.currentTimeMillis();
				// -1 marks "no scan result yet"; handleWifiScanEnd reads it to decide whether to
				// lengthen the timeout.
				alarmSetTime = -1L;
				Logger.debug("M", "started scan at " + lastAccelTime);
				startTimer(7);
            }
            else {
                Logger.debug("M", "wifi reports failed to start scan");
			}
		}

		// Any failure path ends the scan state so wifiScanState does not stay set.
		if (wifiScanState != 2) {
            stopWifiScan(true);
        }
    }

private void cancelCooldownAlarm() {
    if (cooldownAlarmIntent != null) {
        Logger.debug("M", "cancel cooldown alarm");
        alarmManager.cancel(cooldownAlarmIntent);
        cooldownAlarmIntent = null;
    }
}

	private void resetAppState() {
		// Cleared together under stateLock so readers never see a half-reset app state.
		synchronized (stateLock) {
			componentClass = "";
			componentPackage = "";
			appName = null;
			appLabel = "";
			retryCount = 0;
			bluetoothWatch = false;
			activeProviders2 = null;
		}
	}

	private void acquireSensorWakeLock() {
		if (!WakeLockManager.isHeld("Sensor")) {
			WakeLockManager.acquire(this, "Sensor", false, true);
		}
	}

	// releases the sensor wakelock unless a running monitor still wants it while off
	private void releaseSensorWakeLockIfUnneeded() {
		boolean needed = false;
		if (WakeLockManager.isHeld("Sensor")) {
			for (int index = 0; index < 10; index++) {
				int monitorId = offMonitorIds[index];
				// Mode 2 is the when-off setting that keeps the sensor wakelock.
				if (monitorActive[monitorId] && getWhenOffMode(offMonitorPrefKeys[index], offMonitorTypes[index], false) == 2) {
					needed = true;
					break;
				}
			}
			if (!needed) {
				WakeLockManager.release(this, "Sensor");
			}
			return;
		}
	}

	/**
	 * With the user present, every wanted monitor starts. When absent, a monitor with a when-off
	 * pref starts only if its mode (given plug state) is above 0. Ids in nonAsNeededMonitors stay
	 * stopped, and the rest start. Monitors no longer wanted are stopped either way.
	 */
	private void startStopMonitors() {
		for (int monitorId = 0; monitorId < 25; monitorId++) {
			if (monitorActive[monitorId]) {
				if (!alarmEnabledB[monitorId]) {
					if (userPresent) {
						startMonitor(monitorId);
					} else {
						int index = Util.indexOf(monitorId, offMonitorIds);
						if (index != -1) {
							if (getWhenOffMode(offMonitorPrefKeys[index], offMonitorTypes[index], isPluggedIn()) > 0) {
								startMonitor(monitorId);
							}
						} else if (Util.indexOf(monitorId, nonAsNeededMonitors) == -1) {
							startMonitor(monitorId);
						}
					}
				}
			} else if (alarmEnabledB[monitorId]) {
				stopMonitor(monitorId, "asNeeded");
			}
		}
	}

	private void handleBtTimer() {
		clearTimeout("btchecktimeout");
		// A scan still running when the next timer fires is stopped first, so two scans never
		// overlap.
		if (activeLocCount != 0) {
			Logger.warn("M", "previous scan not finished (state " + activeLocCount + "), stopping now");
			stopBtScan(false);
		}
		if (monitorActive[20]) {
			resumeMonitor(20, "handleTimerBT");
		}
	}

	private void handleWifiTimer() {
		clearTimeout("wifichecktimeout");
		// Same rule as the BT timer: end the unfinished scan before resuming.
		if (wifiScanState != 0) {
			Logger.warn("M", "previous scan not finished (state " + wifiScanState + "), stopping now");
			stopWifiScan(false);
		}
		if (monitorActive[3]) {
			resumeMonitor(3, "handleTimerWifi");
		}
	}

	private void handleCellTimeout() {
		if (cellInfoAvailable()) {
			Logger.debug("M", "cell timeout, check cell infos");
			if (updateCellInfo(this, false)) {
				Logger.debug("M", "cell id changed, check match states");
				checkMatchStates(7, (int[]) null, true);
			} else {
				Logger.debug("M", "no cell id change");
			}
		}
		// Rescheduled on every timeout, whether or not cell info was available.
		scheduleCellTimeout();
	}

	// ends the wifi scan and adapts the scan timeout to when the last result came in
	private void handleWifiScanEnd() {
		long adjust = 0L;
		stopWifiScan(false);
		checkMatchStates(170, (int[]) null, true);
		disableWifiIfNeeded();
		long current = alarmIntervals[7];
		long min = prefs.getLong("wip", 10L) * 1000L;
		// Start from the measured gap between the last scan result and scan end. If the last
		// result came 2000 ms before the end, adjust is -500, so the next interval shrinks by a
		// quarter of that gap. If no result came (alarmSetTime still -1), 2000 ms is added
		// instead.
		long max = getMaxWifiTimeout();
		Logger.debug("M", "adjustWifiTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (alarmSetTime == -1L) {
			Logger.debug("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - alarmSetTime;
			if (sinceResult > 300L) {
				adjust = 0L - sinceResult / 4L;
				Logger.debug("M", "had result " + sinceResult + "ms ago, adjust by " + adjust + "ms");
			} else {
				Logger.debug("M", "had result " + sinceResult + "ms ago, close enough, no change");
			}
		}
		alarmIntervals[7] = adjust + alarmIntervals[7];
		// Clamp to [wip seconds * 1000 (default 10000 ms), getMaxWifiTimeout()]. The min test runs
		// first, so a value at or under min always becomes min.
		if (alarmIntervals[7] <= min) {
			alarmIntervals[7] = min;
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[7] + "ms (min)");
		} else if (alarmIntervals[7] > max) {
			alarmIntervals[7] = max;
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[7] + "ms (max)");
		} else {
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[7] + "ms");
		}
	}

	// ends the BT scan and adapts the scan timeout to when the last result came in
	private void handleBtScanEnd() {
		long adjust = 0L;
		Logger.debug("M", "handle BT scan end");
		stopBtScan(false);
		checkMatchStates(4, (int[]) null, true);
		disableBluetoothIfNeeded();
		long current = alarmIntervals[13];
		long min = prefs.getLong("bttp", 15L) * 1000L;
		// Same rule as the wifi timeout: no result adds 2000 ms; a result 2000 ms before the end
		// takes 500 ms off.
		long max = getMaxBtTimeout();
		Logger.debug("M", "adjustBTTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (btScanResultTime == -1L) {
			Logger.debug("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - btScanResultTime;
			if (sinceResult > 300L) {
				adjust = 0L - sinceResult / 4L;
				Logger.debug("M", "had result " + sinceResult + "ms ago, adjust by " + adjust + "ms");
			} else {
				Logger.debug("M", "had result " + sinceResult + "ms ago, close enough, no change");
			}
		}
		alarmIntervals[13] = adjust + alarmIntervals[13];
		// Clamp to [bttp seconds * 1000 (default 15000 ms), getMaxBtTimeout()], testing min first.
		if (alarmIntervals[13] <= min) {
			alarmIntervals[13] = min;
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[13] + "ms (min)");
		} else if (alarmIntervals[13] > max) {
			alarmIntervals[13] = max;
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[13] + "ms (max)");
		} else {
			Logger.debug("M", "adjusted timeout to " + alarmIntervals[13] + "ms");
		}
	}

	private static void clearActiveProfileIds() {
		synchronized (activeProfileIds) {
			activeProfileIds.clear();
		}
	}

	private void resumeMonitor(int monitorId, String source) {
		// Not running: only log. Running but no longer wanted: stop. Otherwise restart the
		// monitor's work.
		if (!alarmEnabledB[monitorId]) {
			Logger.warn("M", monitorNames[monitorId] + ": " + source + ": monitor restart: not running");
		} else if (!monitorActive[monitorId]) {
			stopMonitor(monitorId, "resume");
			Logger.debug("M", monitorNames[monitorId] + ": " + source + ": monitor restart: not needed, stop");
		} else {
			if (monitorId != 5) {
				Logger.debug("M", monitorNames[monitorId] + ": " + source + ": monitor resumption");
			}
			switch (monitorId) {
				case 0:
					setAccelerometerMonitor(true);
					break;
				case 1:
					startLocationUpdates("gps");
					startTimer(1);
					break;
				case 2:
					startLocationUpdates("network");
					startTimer(2);
					break;
				case 3:
					startTimer(3);
					// If no scan could start, the wifi match state is checked now rather than at
					// scan end.
					if (!beginWifiScan(btActive[0])) {
						checkMatchState(170, true);
					}
					break;
				case 4:
					restartPhoneStateMonitor();
					break;
				case 5:
					if (!Util.keepsAppContext()) {
						resetAppState();
					}
					startTimer(0);
					break;
				case 6:
					setDisplayMonitor(true);
					break;
				case 7:
					// Turned off before the queue is rebuilt so the alarms restart from the fresh
					// queue.
					setTimeMonitor(false);
					alarmQueue.clear();
					rebuildTimeAlarms();
					setTimeMonitor(true);
					break;
				case 8:
					Util.refresh(this, true, false);
					break;
				case 9:
					setCallLogMonitor(true);
					break;
				case 10:
					setContentMonitor(true);
					break;
				case 11:
					MyAccessibilityService.applyFlags(accessibilityFlags);
					break;
				case 12:
					setProximityMonitor(true);
					break;
				case 13:
					setLightMonitor(true);
					break;
				case 14:
					// -2 means never fetched. It becomes -1 first, so only the first resume
					// triggers this update.
					if (lastAlarmMs == -2L) {
						lastAlarmMs = -1L;
						updateNextAlarm(false, "monitorResume");
					}
					setSyncMonitor(true);
					break;
				case 15:
					setOrientationMonitor(true);
					break;
				case 16:
					setPressureMonitor(true);
					break;
				case 17:
					setMagnetMonitor(true);
					break;
				case 18:
					setNotificationMonitor(true);
					break;
				case 19:
					setTemperatureMonitor(true);
					break;
				case 20:
					startTimer(11);
					if (!startBluetoothScan()) {
						checkMatchState(4, true);
					}
					break;
				case 21:
					setHumidityMonitor(true);
					break;
				case 22:
					setStepMonitor(true);
					break;
				case 23:
					setKeyguardMonitor(true);
					break;
				case 24:
					setHeartRateMonitor(true);
					break;
				default:
					Logger.error("M", "bad monitor: " + monitorId);
					break;
			}
		}
	}

	private void setReceiverEnabled(int eventCode, boolean enabled) {
		// Events 411 and 307 never have their receiver toggled here.
		if (eventCode != 411 && eventCode != 307) {
			String className = EventCodes.receiverClassName(eventCode);
			if (className != null) {
				// When receivers are handled in-process, only these two classes are switched, via
				// their own flag. Otherwise the manifest component itself is enabled or disabled.
				if (Util.receiversHandledInProcess()) {
					if (className.equals(ReceiverStaticPhoneState.class.getName())) {
						ReceiverStaticPhoneState.setEnabled(enabled);
					} else if (className.equals(ReceiverStaticNotification.class.getName())) {
						ReceiverStaticNotification.setEnabled(enabled);
					}
				} else {
					ComponentEnabler.setEnabled(this, className, enabled);
				}
			}
		}
	}

	public static void requestUpdate(Context context) {
		sendToService(context, new Intent(context, MonitorService.class).putExtra("eventType", 9983));
	}

	public static void forwardBroadcast(Context context, Intent intent, int conditionId) {
		Intent serviceIntent = new Intent(context, MonitorService.class);
		serviceIntent.putExtra("eventType", 9996);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			serviceIntent.putExtra("eventExt", extras);
		}
		serviceIntent.putExtra("eventAct", action);
		String dataString = intent.getDataString();
		if (dataString != null) {
			serviceIntent.putExtra("eventDt", dataString);
		}
		// -1 means no condition id; the extra is then left out.
		if (conditionId != -1) {
			serviceIntent.putExtra("eventConID", conditionId);
		}
		// For SMS actions the whole original intent is also passed as an intent-scheme URI so it
		// can be rebuilt in the service.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
				|| "android.intent.action.DATA_SMS_RECEIVED".equals(action)) {
			serviceIntent.putExtra("eventOrigIntent", intent.toUri(1).toString());
		}
		sendToService(context, serviceIntent);
	}

	public static void notifyPrefChanged(Context context, String key) {
		// Changes to clock_alarm never reach the service.
		if (!"clock_alarm".equals(key)) {
			Intent intent = new Intent("net.ixletro.android.tasker.PREFUM");
			intent.putExtra("title", key);
			intent.setComponent(new ComponentName(context, MonitorService.class.getName()));
			sendToService(context, intent);
		}
	}

	public static void requestReload(Context context, boolean onlyIfRunning) {
		// With onlyIfRunning set, a stopped service is not started by this call.
		if (!onlyIfRunning || Util.isServiceRunning(context, MonitorService.class.getName())) {
			Intent intent = new Intent(context, MonitorService.class);
			intent.putExtra("eventType", 9987);
			sendToService(context, intent);
		}
	}

	private void handlePrefChange(Intent intent) {
		String key = intent.getStringExtra("title");
		boolean handled = false;
		for (int index = 0; index < 10; index++) {
			if (offMonitorPrefKeys[index].equals(key)) {
				int type = offMonitorTypes[index];
				// On the first run the when-off pref is not applied, but the wakelock below is
				// still adjusted.
				if (!firstRun) {
					applyWhenOffPref(offMonitorIds[index], key, type, isPluggedIn());
				}
				// Holding or releasing the sensor wakelock follows the changed pref at once.
				if (getWhenOffMode(key, type, false) == 2) {
					acquireSensorWakeLock();
				} else {
					releaseSensorWakeLockIfUnneeded();
				}
				handled = true;
			}
		}
		if (!handled) {
			if (key.equals("mFn")) {
				if (wantsForeground()) {
					updateForegroundNotification();
				} else {
					stopForeground(true);
				}
			} else if (key.equals("lfdd")) {
				synchronized (absentLock) {
					// Reschedule only when an absent alarm is pending and its wakelock is not
					// currently held.
					if (absentIntent != null && !WakeLockManager.isHeld("Tasker.UserAbsentWakelock")) {
						cancelUserAbsentAlarm();
						scheduleUserAbsentAlarm();
					}
				}
			} else {
				// The first flag is true for wifi scan keys, the second for BT scan keys.
				updateScanSettings(key.equals("wfpiod") || key.equals("wip") || key.equals("lfdd"),
						key.equals("btpiod") || key.equals("bttp") || key.equals("lfdd"));
			}
		}
	}
}
