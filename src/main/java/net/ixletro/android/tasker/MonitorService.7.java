package net.ixletro.android.tasker;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
    private static final long[] alarmIntervals;
    private static final String[] btEventNames;
    private static Map alarmMap;
    private static String currentProfileName;
    static volatile int currentState;
    private static String currentName;
    private static volatile Map logEntries;
    static Map btTriggers;
    static Map cachedStates;
    static Map btDevices;
    private static Map activeTimers;
    static String[][] monitorPrefs;
    static Map lastFiredTimes;
    static boolean userPresent;
    long btScanResultTime;
    long btScanStart;
    private Handler timerHandler;
    private Map dockIdsByType;
    private HashMap btDeviceMatchers;
    LinkedList eventQueue;
    private List listeners = new ArrayList<>();
    private String customNotificationIcon = null;
    private List toolLabelIds;
    private List paramValues;
    private List actionValues;
    /**
     * -2 marks that no monitor check has run yet. The code-147 state check tests for this value.
     */
    private long lastAlarmMs = -2L;
    private boolean bluetoothWatch = false;

    private int retryCount = 0;
    private ScanHelper contactsObserver = null;
    int wifiEventCount = 0;
    int btScanState = 0;
    final boolean[] alarmEnabledB = new boolean[25];
    /**
     * Sized to match btEventNames. Index 0 (WIFI-EN) and index 1 (BT-EN) are read by the WiFi and
     * Bluetooth state checks.
     */
    private boolean[] btActive = new boolean[MonitorService.btEventNames.length];
    private DeviceIds[] calendarSources = new DeviceIds[DeviceIds.count()];
    ContentResolver contentResolver = null;
    WifiManager wifiManager = null;
    ProfileStore profileStore = null;
    private Map callMap = null;
    private Map pendingEventFlags = null;

    private void handleStateChanges(Set changeSet, boolean handleChanges) {
        Set changedProfileIds;
        List timerIds;
        boolean[][] calendarEvents;
        changedProfileIds = new HashSet();
        String cs = "";
        // Event names are listed only for small change sets, to keep the debug line short.
        if (changeSet.size() < 5) {
            Iterator changeIndex = changeSet.iterator();
            while (changeIndex.hasNext()) {
                int i = (Integer) changeIndex.next();
                cs = cs + " " + EventNames.getName(i);
            }
        }
        Logger.debug("M", "checkMatchStates: handleChanges: " + handleChanges + " handle: " + cs, true);

        timerIds = null;
        if (changeSet.contains(3)) {
            
            timerIds = new ArrayList();
            // For code 3, the samples are the identifiers of the activeTimers entries that report
            // isConnected().
            for (ActiveTimer at : (Collection<ActiveTimer>) activeTimers.values()) {
                if (at.isConnected()) {
                    Logger.debug("M", "cms: con: " + at.getLabel() + " age " + at.getAgeSeconds() + "s");
                    timerIds.add(at.getIdentifier());
                }
            }
        }

        List sampleStateList2 = null;
        if (changeSet.contains(5)) {
            sampleStateList2 = (List) dockIdsByType.get(Integer.valueOf(5));
        }
        
        // combined checks for State and Event types here
        for (int eventList = 4; eventList <= 6; eventList++) {

            // calendar state handling
            calendarEvents = new boolean[DeviceIds.count()][];
            if (changeSet.contains(5)) {
                // eventMatchers is indexed in the same order as the code-5 profile list, so
                // calendarEvents[source][p] below refers to the same profile p as the loop over
                // dockIdsByType for code 5.
                EventMatcher[] eventMatchers = new EventMatcher[sampleStateList2.size()];
                boolean haveEventsMatchers = false;
                for (int i7 = 0; i7 < eventMatchers.length; i7++) {
                    eventMatchers[i7] = null;
                    Profile profile = profileStore.getProfile(((Integer) sampleStateList2.get(i7)).intValue());
                    if (profile.hasContext(eventList)) {
                        ConditionEvent event = (ConditionEvent) profile.getContext(eventList);
                        if (event.getCode() == 5) {
                            eventMatchers[i7] = new EventMatcher(event.getString(this, 0), event.getString(this, 1), event.getString(this, 2), event.getIntArg(3).getValue(), 2, event.getString(this, 4));
                            haveEventsMatchers = true;
                        }
                    }
                }

                if (haveEventsMatchers) {
                    for (int i8 = 0; i8 < calendarSources.length; i8++) {
                        if (calendarSources[i8] == null) {
                            calendarEvents[i8] = null;
                        } else {
                            try {
                                calendarEvents[i8] = calendarSources[i8].findCurrentEvents(this, eventMatchers);
                            } catch (Exception e) {
                                Logger.error("M", "checking current events", e);
                            }
                        }
                    }
                }
            }

            // WiFi state handling
            boolean[] wifiStates = null;
            if (changeSet.contains(170)) {
                if (dockIdsByType.containsKey(Integer.valueOf(170))) {
                    // The WiFi poll interval is used while the user is present, and the location
                    // fix interval otherwise, because those set how often fresh scans arrive.
                    long matchPeriodS = (userPresent ? getWifiPollMillis() : getLocationFixMillis()) / 1000;
                    // Entries expire after almost two poll periods, so a result from the previous
                    // scan survives until the next one arrives. For example, a 120000 ms period
                    // gives 120 s, so the expiry is (120 - 7) + 120 = 233 s.
                    long expiryAgeS = (matchPeriodS - 7) + matchPeriodS;
                    List pids = (List) dockIdsByType.get(Integer.valueOf(170));
                    wifiStates = new boolean[pids.size()];
                    List<String> wifiMapKeysToRemove = new ArrayList();
                    long systemTimeMs = System.currentTimeMillis();
                    for (int p = 0; p < pids.size(); p++) {
                        int pid = ((Integer) pids.get(p)).intValue();
                        Profile profile = profileStore.getProfile(pid);
                        wifiStates[p] = false;
                        if (profile.hasContext(eventList)) {
                            ConditionEvent wifiEvent = (ConditionEvent) profile.getContext(eventList);
                            if (wifiEvent.getCode() == 170) {
                                int wifiState = wifiManager.getWifiState();
                                // without scan results yet, an enabled adapter counts as a match
                                if (wifiEventCount != 0 || !wifiEvent.assumesMatch() || !btActive[0] && wifiState != 3 && wifiState != 2) {
                                    Iterator i11 = btTriggers.entrySet().iterator();
                                    while (true) {
                                        if (i11.hasNext()) {
                                            Map.Entry entry = (Map.Entry) i11.next();
                                            String mapKey = (String) entry.getKey();
                                            // Every key in btTriggers needs a timestamp in
                                            // cachedStates, because the value is unboxed without a
                                            // check. Both maps are pruned together below.
                                            long ageS = (systemTimeMs - (Long) cachedStates.get(mapKey)) / 1000;
                                            if (ageS > expiryAgeS) {
                                                wifiMapKeysToRemove.add(mapKey);
                                            } else {
                                                ScanResult sr = (ScanResult) entry.getValue();
                                                boolean matched = true;
                                                int wStrI = 0;
                                                // SSID, BSSID and capabilities are checked against
                                                // string args 0, 1 and 2 in that order. An empty
                                                // required string matches anything, and the first
                                                // mismatch rejects the result.
                                                for (String passed : new String[] { sr.SSID, sr.BSSID, sr.capabilities }) {
                                                    String required = wifiEvent.getString(this, wStrI);
                                                    if (required.length() > 0 && !PatternMatcher.matches(required, passed)) {
                                                        matched = false;
                                                        break;
                                                    }
                                                    wStrI++;
                                                }

                                                // calculateSignalLevel with 10 levels gives 0 to 9.
                                                // Arg 3 is the minimum level on that scale.
                                                if (matched && !wifiEvent.ignoresSignalLevel() && WifiManager.calculateSignalLevel(sr.level, 10) < wifiEvent.getIntArg(3).getValue()) { 
                                                    matched = false;
                                                }
                                                if (matched) {
                                                    int ewlrMHz = wifiEvent.getIntArg(4).getValue();
                                                    // Arg 4 set to 0 accepts any band. Otherwise the
                                                    // scan frequency, mapped through Utils.toBand, must
                                                    // equal it.
                                                    if (ewlrMHz != 0 && Utils.toBand((float) sr.frequency) != ewlrMHz) {
                                                        matched = false;
                                                    }
                                                }
                                                if (matched) {
                                                    wifiStates[p] = true;
                                                    // One matching scan result is enough for this
                                                    // profile. Later results are not examined.
                                                    break;
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    wifiStates[p] = true;
                                }
                            }
                        }
                    }

                    // Stale keys are collected during the entrySet walk and removed only here,
                    // because removing them inside that loop would break the iterator.
                    for (String key : wifiMapKeysToRemove) {
                        btTriggers.remove(key);
                        cachedStates.remove(key);
                    }
                }
            }

            // Bluetooth state handling
            boolean[] devState = null;
            if (changeSet.contains(4)) {
                if (dockIdsByType.containsKey(Integer.valueOf(4))) {
                    // The expiry follows the same formula as WiFi, using the Bluetooth poll
                    // interval while the user is present.
                    long matchPeriodS = (userPresent ? getBtPollMillis() : getLocationFixMillis()) / 1000;
                    long stateExpiryAgeS = (matchPeriodS - 7) + matchPeriodS;
                    List pids = (List) dockIdsByType.get(Integer.valueOf(4));
                    devState = new boolean[pids.size()];
                    List<String> devKeysToRemove = new ArrayList();
                    long systemTimeMs = System.currentTimeMillis();
                    BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
                    for (int p = 0; p < pids.size(); p++) {
                        int pid = (Integer) pids.get(p);
                        Profile profile = profileStore.getProfile(pid);
                        devState[p] = false;
                        if (profile.hasContext(eventList)) {
                            ConditionEvent btEvent = (ConditionEvent) profile.getContext(eventList);
                            if (btEvent.getCode() == 4) {
                                int bluetoothState = adapter.getState();
                                // without scan results yet, an enabled adapter counts as a match
                                if (btScanState != 0 || !btEvent.assumesMatch() || !btActive[1] && bluetoothState != 12 && bluetoothState != 11) {
                                    for (Iterator i = btDevices.entrySet().iterator(); i.hasNext();) {
                                        Map.Entry entry = (Map.Entry) i.next();
                                        String address = (String) entry.getKey();
                                        long ageS = (systemTimeMs - ((ActiveTimer) btDevices.get(address)).getLastSeen()) / 1000;
                                        if (ageS > stateExpiryAgeS) {
                                            devKeysToRemove.add(address);
                                        } else {
                                            ActiveTimer btDevice = (ActiveTimer) entry.getValue();
                                            if (btEvent.matchesDevice(this, btDevice)) {
                                                devState[p] = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    devState[p] = true;
                                }
                            }
                        }
                    }

                    // Stale device addresses are removed after the walk for the same reason.
                    // Devices also drop out on a later pass once their last-seen age passes the
                    // expiry.
                    for (String key : devKeysToRemove) {
                        btDevices.remove(key);
                    }
                }
            }

            // run through set of state and event types seeing what's active
            for (Integer obj : (Set<Integer>) changeSet) {
                int typeCode = obj;
                // Codes without a type monitor are skipped, so dockIdsByType.get below is only
                // reached for monitored codes.
                if (hasTypeMonitor(typeCode)) {
                    List pids = (List) dockIdsByType.get(Integer.valueOf(typeCode));

                    for (int p = 0; p < pids.size(); p++) {
                        int pid = ((Integer) pids.get(p)).intValue();
                        Profile profile = profileStore.getProfile(pid);

                        if (profile.hasContext(eventList)) {
                            ConditionEvent condition = (ConditionEvent) profile.getContext(eventList);
                            if (condition.getCode() == typeCode) {

                                String[] sampleStateList = null;
                                String[] sampleNameList = null;
                                String[] sampleValueList = null;
                                String[] sampleFrequencyList = null;
                                switch (typeCode) {
                                    case 2:
                                        sampleStateList = monitorPrefs[32];
                                        break;
                                    case 3:
                                        sampleStateList = Utils.toStringArray(timerIds);
                                        break;
                                    case 4:
                                        sampleStateList = new String[] { Boolean.toString(devState[p]) };
                                        break;
                                    case 5: {
                                        boolean activeEvents = false;
                                        for (int calSource = 0; calSource < DeviceIds.count(); calSource++) {
                                            activeEvents = activeEvents || (calendarEvents[calSource] != null && calendarEvents[calSource][p]);
                                        }
                                        sampleStateList = new String[] { String.valueOf(activeEvents) };
                                        break;
                                    }
                                    case 7:
                                        // An empty currentName gives an empty sample array, not
                                        // one holding an empty string.
                                        sampleStateList = currentName.length() > 0 ? new String[] { currentName } : new String[0];
                                        break;
                                    case 10:
                                        sampleStateList = monitorPrefs[9];
                                        sampleNameList = monitorPrefs[10];
                                        sampleValueList = monitorPrefs[33];
                                        sampleFrequencyList = monitorPrefs[40];
                                        break;
                                    case 12:
                                        sampleStateList = monitorPrefs[37];
                                        break;
                                    case 14:
                                        sampleStateList = monitorPrefs[43];
                                        break;
                                    case 16:
                                        sampleStateList = monitorPrefs[47];
                                        break;
                                    case 30:
                                        sampleStateList = monitorPrefs[3];
                                        sampleNameList = monitorPrefs[2];
                                        break;
                                    case 40:
                                        sampleStateList = monitorPrefs[20];
                                        sampleNameList = monitorPrefs[30];
                                        break;
                                    case 50:
                                        sampleStateList = monitorPrefs[8];
                                        break;
                                    case 80:
                                        sampleStateList = monitorPrefs[6];
                                        sampleNameList = monitorPrefs[7];
                                        sampleValueList = monitorPrefs[36];
                                        break;
                                    case 100:
                                        sampleStateList = monitorPrefs[5];
                                        break;
                                    case 103:
                                        sampleStateList = monitorPrefs[24];
                                        break;
                                    case 104:
                                        sampleStateList = monitorPrefs[25];
                                        break;
                                    case 105:
                                        // The order is 13, 14, 15, 17, 16, 18, with 17 before 16.
                                        // Matching is positional, so this order must stay in step
                                        // with the condition's arguments.
                                        sampleStateList = new String[] { monitorPrefs[13][0], monitorPrefs[14][0], monitorPrefs[15][0], monitorPrefs[17][0], monitorPrefs[16][0], monitorPrefs[18][0] };
                                        break;
                                    case 106:
                                        sampleStateList = monitorPrefs[31];
                                        break;
                                    case 107:
                                        sampleStateList = monitorPrefs[21];
                                        break;
                                    case 110:
                                        sampleStateList = monitorPrefs[1];
                                        break;
                                    case 120:
                                        sampleStateList = monitorPrefs[19];
                                        break;
                                    case 122:
                                        sampleStateList = monitorPrefs[26];
                                        break;
                                    case 123:
                                        sampleStateList = monitorPrefs[27];
                                        break;
                                    case 125:
                                        sampleStateList = monitorPrefs[23];
                                        break;
                                    case 135:
                                        sampleStateList = monitorPrefs[44];
                                        break;
                                    case 140:
                                        sampleStateList = monitorPrefs[11];
                                        break;
                                    case 141:
                                        sampleStateList = monitorPrefs[46];
                                        break;
                                    case 142:
                                        sampleStateList = monitorPrefs[28];
                                        break;
                                    case 143:
                                        sampleStateList = monitorPrefs[29];
                                        break;
                                    case 145:
                                        sampleStateList = monitorPrefs[22];
                                        break;
                                    case 147:
                                        // -2 is the initial value of lastAlarmMs. The first
                                        // code-147 check runs checkMonitors so that the action,
                                        // param and label lists are filled before they are read.
                                        if (lastAlarmMs == -2) {
                                            checkMonitors(false, "checkMatchStates");
                                        }
                                        sampleStateList = Utils.toStringArray(actionValues);
                                        sampleNameList = Utils.toStringArray(paramValues);
                                        sampleValueList = Utils.toStringArray(toolLabelIds);
                                        break;
                                    case 148:
                                        sampleStateList = monitorPrefs[48];
                                        break;
                                    case 149:
                                        sampleStateList = monitorPrefs[49];
                                        break;
                                    case 150:
                                        sampleStateList = monitorPrefs[4];
                                        break;
                                    case 154:
                                        sampleStateList = monitorPrefs[42];
                                        break;
                                    case 160:
                                        sampleStateList = monitorPrefs[12];
                                        break;
                                    case 161:
                                        sampleStateList = monitorPrefs[39];
                                        break;
                                    // Code 165 and unknown codes pass all-null sample lists to
                                    // matchesSamples.
                                    case 165:
                                        break;
                                    case 170:
                                        sampleStateList = new String[] { Boolean.toString(wifiStates[p]) };
                                        break;
                                    case 175:
                                        sampleStateList = monitorPrefs[34];
                                        break;
                                    case 180:
                                        sampleStateList = monitorPrefs[35];
                                        break;
                                    case 182:
                                        sampleStateList = monitorPrefs[45];
                                        break;
                                    case 185:
                                        sampleStateList = monitorPrefs[38];
                                        break;
                                    case 195:
                                        sampleStateList = monitorPrefs[41];
                                        break;
                                    default:
                                        Logger.error("M", "checkMatchStates: unknown code: " + typeCode);
                                        break;
                                }

                                // Until the variable store is ready, no condition is counted as
                                // matching in this pass.
                                if (VariableStore.isReady(this)) {
                                    if (condition.matchesSamples(this, sampleStateList, sampleNameList, sampleValueList, sampleFrequencyList)) {
                                        // Despite the set's name, it collects every profile whose
                                        // condition matched, not only those whose match changed.
                                        changedProfileIds.add(profile.getId());
                                        noteConditionMatch(profile.getId(), condition, "checkMatchStates");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With handleChanges false, matches are still noted, but no profile is activated or
        // deactivated.
        if (handleChanges && changedProfileIds.size() > 0) {
            applyProfileChanges(changedProfileIds, null);
        }
    }

    static void dispatchIntState(MonitorService service, int code, int value, boolean flag) {
        service.updateState(code, value, true);
    }

    static void dispatchTypeState(MonitorService service, int code, int value, boolean flag, boolean flag2) {
        service.updateStringState(19, Integer.toString(value), true, true);
    }

    static void storeLocation(MonitorService service, int id, Location location) {
        service.getSharedPreferences(PrefNames.LOCATIONS, 0).edit().putString(Integer.toString(id), LocationUtils.toPrefString(location)).commit();
    }

    static void dispatchCollectionState(MonitorService service, int code, Collection values, boolean flag) {
        service.updateCollectionState(4, values, flag);
    }

    static void dispatchPluginUpdate(MonitorService service, int id, PluginInfo plugin, String source) {
        service.handlePluginUpdate(id, plugin, source);
    }

    static void handlePluginEvent(MonitorService service, int profileId, PluginReceiver receiver, Bundle bundle) {
        // Unknown IDs and disabled profiles are only logged, and the receiver is not marked as
        // handling.
        if (service.profileStore.hasProfile(profileId)) {
            Profile profile = service.profileStore.getProfile(profileId);
            if (profile.isEnabled()) {
                // The receiver is marked as handling for the duration of the trigger and released
                // right after.
                receiver.setHandling(true);
                if (service.triggerEventProfile(profile, null, bundle)) {
                    // The fire time is recorded only when the trigger reports that the profile
                    // ran.
                    lastFiredTimes.put(profileId, System.currentTimeMillis());
                }
                receiver.finishHandling();
            } else {
                Logger.debug("M", "handlePluginEvent: profile disabled");
            }
        } else {
            Logger.warn("M", "handlePluginEvent: unknown profile ID " + profileId);
        }
    }

    static void clearAlarmFlag(MonitorService service, int code, boolean flag) {
        service.alarmEnabledB[0] = false;
    }

    static void dispatchBooleanState(MonitorService service, int code, boolean value, boolean flag) {
        service.updateBooleanState(23, value, true);
    }

    static void dispatchSensorValues(MonitorService service, int code, float[] values, boolean flag) {
        String[] strValues = new String[values.length];
        for (int v = 0; v < values.length; v++) {
            strValues[v] = String.valueOf(values[v]);
        }
        service.updateValuesState(31, strValues, true);
    }

    static void dispatchCheckTime(MonitorService service, long time, boolean flag) {
        service.scheduleCheck(time, false);
    }

    static void handleScanResult(MonitorService service, BluetoothDevice device, int defaultType, String source) {
        long currentTimeMillis = System.currentTimeMillis();
        int detectedType;
        // When the platform cannot report a device type, the device is treated as type 1
        // (DEVICE_TYPE_CLASSIC).
        if (BluetoothCompat.hasDeviceType()) {
            detectedType = BluetoothCompat.getDeviceType(device);
        } else {
            detectedType = 1;
        }
        Logger.debug("M",
                source + ": result: " + device.getName() + ", " + device.getAddress() + " defaultType: " + defaultType
                + " detectedType " + detectedType);
        // Each result raises btScanState, which turns off the assumed Bluetooth match in the state
        // check.
        service.btScanState++;
        service.btScanResultTime = currentTimeMillis;
        Logger.debug("M", "got scan result after : " + (currentTimeMillis - service.btScanStart) + "ms");
        String address = device.getAddress();
        // A known address only has its last-seen time refreshed. Its stored type is not
        // re-detected.
        if (btDevices.containsKey(address)) {
            ((ActiveTimer) btDevices.get(address)).setLastSeen(currentTimeMillis);
        } else {
            ActiveTimer btDevice = new ActiveTimer(device, false);
            // Type 0 (DEVICE_TYPE_UNKNOWN) is replaced by the caller's default type.
            if (detectedType == 0) {
                Logger.debug("M", "handleScanResult: correcting unknown device type to default " + defaultType);
                btDevice.setDeviceType(defaultType);
            }
            btDevices.put(address, btDevice);
        }
        // The Bluetooth state is flagged for re-evaluation after every result, not only when the
        // scan completes.
        service.flagStateChange(4, true);
        if (service.isScanComplete(4, service.btScanStart)) {
            service.onScanFinished(true);
        }
    }

    static void dispatchBtConnection(MonitorService service, BluetoothDevice device, boolean connected, String source) {
        service.handleBtConnection(device, true, source);
    }

    static void logPluginMessage(MonitorService service, Context context, String what, String pluginName, PluginInfo plugin) {
        Logger.debug("M", "received " + what + " from plugin " + pluginName + " / " + plugin.getLabel(context));
    }

    static void dispatchAction(MonitorService service, String action) {
        service.handleAction(action);
    }

    static void storeFloatPref(MonitorService service, String key, float value) {
        Utils.getPrefs(service).edit().putFloat(key, value).commit();
    }

    static void queueEvent(MonitorService service, String action, int conditionId) {
        Intent intent = new Intent();
        intent.putExtra("eventType", 9996);
        intent.putExtra("eventAct", action);
        intent.putExtra("eventConID", conditionId);
        // The intent is added and the queue processed under the same lock, so processing sees the
        // new entry.
        synchronized (service.eventQueue) {
            service.eventQueue.add(intent);
            service.processQueue(-1);
        }
    }

    static void dispatchEvent(MonitorService service, String event, Bundle extras) {
        service.handleEvent(event, (Bundle) null);
    }

    static void dispatchProfileChanges(MonitorService service, Set changes, List ids) {
        service.handleProfileChanges(changes, null, null);
    }

    static void dispatchProfileChangesWithExtras(MonitorService service, Set changes, List ids, Bundle extras) {
        service.handleProfileChanges(changes, null, null);
    }

    static void dispatchMonitorCheck(MonitorService service, boolean flag, String caller) {
        service.checkMonitors(true, caller);
    }

    private void snapshotSystemSettings(Task task) {
        for (int t = 0; t < task.getActionCount(); t++) {
            TaskAction act = task.getAction(t);
            int ac = act.getCode();
            if (EventCodes.isSystemSetting(ac)) {

                // callMap holds one saved TaskAction per setting code, and pendingEventFlags
                // counts how many running tasks use that code. Both are always written together,
                // so the unboxing at the else branch finds a count.
                int ec = act.getCode();
                if (!callMap.containsKey(ec)) {
                    TaskAction action = new TaskAction(ec);
                    if (ec == 812) {
                        int arg = Utils.readSetting(contentResolver, ec);
                        // A value of -1 means the setting could not be read. Nothing is saved or
                        // counted, so a later task using this code tries to read it again.
                        if (arg != -1) {
                            Logger.debug("M", "CURVAL: " + arg + "ms = " + arg / 1000 + "s");
                            // The value is split into seconds, minutes and hours for args 0, 1 and
                            // 2. For example, 125000 ms gives 125 s, which is 0 h, 2 min and 5 s.
                            int secs = arg / 1000;
                            int hours = secs / 3600;
                            secs -= hours * 3600;
                            int mins = secs / 60;
                            secs -= mins * 60;
                            Logger.debug("M", "hours: " + hours + " mins: " + mins + " secs: " + secs);
                            action.setArg(0, secs);
                            action.setArg(1, mins);
                            action.setArg(2, hours);
                            callMap.put(ec, action);
                            pendingEventFlags.put(ec, 1);
                        }
                    } else {
                        int cn = action.getArgType(0);
                        switch (cn) {
                            case 0: {
                                int arg = Utils.readSetting(contentResolver, ec);
                                if (arg != -1) {
                                    action.setArg(0, arg);
                                    callMap.put(ec, action);
                                    pendingEventFlags.put(ec, 1);
                                }
                                break;
                            }
                            case 3: {
                                try {
                                    int arg = Utils.readSetting(contentResolver, ec);

                                    if (arg != -1) {
                                        // For arg type 3, any nonzero setting is stored as true.
                                        action.setArg(0, arg != 0);
                                        callMap.put(ec, action);
                                        pendingEventFlags.put(ec, 1);
                                    } else {
                                        // The exception is thrown only to route the unreadable
                                        // case to the log line in the catch.
                                        throw new android.provider.Settings.SettingNotFoundException("no setting for action code " + ec);
                                    }
                                } catch (android.provider.Settings.SettingNotFoundException snfe) {
                                    Logger.error("M", "saveSystemSettings: " + snfe.toString());
                                }
                                break;
                            }
                            default:
                                Logger.error("M", "saveSystemSettings: unhandled arg type: " + cn);
                                break;
                        }
                        // For code 810, the saved action also takes args 1 onward from the task's
                        // own action, so only arg 0 comes from the current setting.
                        if (ec == 810) {
                            for (int ap = 1; ap < act.getArgCount(); ap++) {
                                action.setArg(ap, act.getArg(ap));
                            }
                        }
                    }
                } else {
                    // A setting already saved by an earlier task is not read again. Its user count
                    // is raised instead.
                    int count = (Integer) pendingEventFlags.get(ec);
                    pendingEventFlags.put(ec, count + 1);
                }

            } else if (EventCodes.callsTask(ac)) {
                // Actions that call another task are followed, so settings changed by that subtask
                // are snapshotted too.
                snapshotSubtaskSettings(act);
            }
        }
    }

    private void releaseSettings(Task task, Set changedSystemSettings) {
        for (int t = 0; t < task.getActionCount(); t++) {
            TaskAction act = task.getAction(t);
            int ec = act.getCode();

            // Each release lowers the user count by one. The entry stays in pendingEventFlags even
            // when the count reaches zero.
            if (pendingEventFlags.containsKey(ec)) {
                int count = ((Integer) pendingEventFlags.get(ec)).intValue();
                count--;
                pendingEventFlags.put(ec, count);
                // Released codes are reported to the caller only when a set is supplied. Null
                // means the caller does not collect them.
                if (changedSystemSettings != null) {
                    changedSystemSettings.add(Integer.valueOf(ec));
                }
            }
        }
    }

    private void resetInactiveProfiles(ProfileStore profileStore) {
        for (Profile profile : (List<Profile>) profileStore.getProfiles(-2)) {
            if (!profile.isEnabled()) {
                // Disabled profiles have field 3 reset to 0. Enabled profiles are left unchanged.
                profile.setField(3, 0);
            }
        }
    }

    private void runProfiles(ProfileStore profileStore, List profileIds, boolean fromAlarm, boolean dueToClear) {
        List taskSequence = buildTaskSequence(profileStore, profileIds, null, true, null);

        // When the run is due to a clear, pending items are discarded instead of being appended as
        // an extra task after the profile tasks.
        if (dueToClear) {
            clearPending();
        } else {
            Task alarmTask = collectPendingEvents(fromAlarm);
            if (alarmTask != null) {
                taskSequence.add(alarmTask);
            }
        }

        runTaskSequence(taskSequence, fromAlarm, dueToClear);
    }

    private void indexProfileEvent(Profile profile, int code) {
        for (int i = 4; i <= 6; i++) {
            if (profile.hasContext(i)) {
                ConditionEvent ce = (ConditionEvent) profile.getContext(i);
                if (ce.getCode() == code) {
                    List devlist;
                    // The per-code list is created on first use. A profile holding the same code
                    // in more than one slot 4 to 6 adds one entry per slot.
                    if (btDeviceMatchers.containsKey(code)) {
                        devlist = (List) btDeviceMatchers.get(code);
                    } else {
                        devlist = new LinkedList();
                        btDeviceMatchers.put(code, devlist);
                    }

                    devlist.add((ConditionEvent) profile.getContext(i));
                }
            }
        }
    }

    private void fireProfileEnter(Profile profile, int code, Bundle ecb) {
        int id = profile.getTaskId(code);
        // -1 means the profile has no task for this code.
        if (id != -1) {
            Task task = profileStore.getTask(id);
            // Code 0 runs one priority step above the profile's own priority.
            task.setPriority((code == 0 ? 1 : 0) + profile.getPriority());
            // The profile ID is passed only when the profile tracks its tasks. Otherwise -1 is
            // passed.
            ExecuteService.runTask(this, task, 0, -1, profile.tracksTasks() ? profile.getId() : -1, null, null, profile.getTaskLabel("enter"), ecb);
        }
    }

    private void notifyProfileChange(Profile p, boolean sameGroup, String func) {
        synchronized (listeners) {
            Logger.debug("M", "sig prof change: " + func + " pid: " + p.getId() + " enabled: " + p.isEnabled() + " active: " + p.isActive());
            // Listeners are copied to an array and notified from that copy while the lock is held.
            Object[] oa = listeners.toArray();
            int length = oa.length;
            for (int n = 0; n < length; n++) {
                ContextListener listener = (ContextListener) oa[n];
                int pid = p.getId();
                p.isEnabled();
                listener.onProfileChanged(pid, p.isActive(), sameGroup);
            }
        }
    }

    static {
        alarmIntervals = new long[MonitorService.eventNames.length];
        btEventNames = new String[] {
                "WIFI-EN",
                "BT-EN",
                "BT-PAIR",
                "BT-LE-PAIR",
                "BT-UNKNOWN",
                "BT-LE-UNKNOWN",
                "APP-SERV",
                "APP-FORE",
                "MEDIA-HELD"
        };
        alarmMap = new HashMap();
        currentProfileName = "";
        currentState = -1;
        currentName = "";
        logEntries = new HashMap();
        btTriggers = new HashMap();
        cachedStates = new HashMap();
        btDevices = new HashMap();
        activeTimers = new HashMap();
        // Fifty slots, matching the highest index 49 read in the state check. Each slot stays null
        // until it is filled.
        monitorPrefs = new String[50][];
        lastFiredTimes = new HashMap();
        userPresent = true;
    }
}
