package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
    private static long lastLocationTime;
    private static long lastScreenTime;
    private static long btScanStartTime;
    private static long btEnabledTime;
    private static Map staticValues = new HashMap<>();
    private static String instanceId = "";
    private static long lastTime = -1L;
    static volatile int currentCode = -1;
    static volatile int previousCode = -1;
    private static volatile Map pendingMap = new HashMap<>();
    private static volatile String componentClass = "";
    private static volatile String componentPackage = "";
    static Map lastLocations = new HashMap<>();
    private static Map activeProviders = new HashMap<>();
    static Map locationMonitorMap = new HashMap<>();
    private static Map activeTimers = new HashMap<>();
    static String[][] cachedArgs = new String[50][];
    private static String lastLocationProvider = null;
    private static String previousLocationProvider = null;
    private static boolean cutHack = false;
    private static final long[] timerTimes = new long[MonitorService.timerNames.length];
    static Map lastFiredTimes = new HashMap<>();
    static final String[] sensorNames = {"STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY",
            "MAGNET"};
    private static boolean firstRun = true;
    static boolean enableUserChecks = true;
    private Handler handler;
    long lastUserCheckTime;
    private Map dockIdsByType;
    private List fileSources;
    private LinkedList activeProfiles;
    private HashMap checkTimeArgs;
    LinkedList eventList;
    private Resources res;
    SharedPreferences prefs;
    Map locationMonitors;
    Map stateCodes2;
    private List eventQueue;
    private List stateQueue;
    private List taskQueue;
    long lastCheckTime;
    private List monitorListeners = new ArrayList<>();
    private long startMarker = -2L;
    private long stopMarker = -2L;
    private boolean initialised = false;
    private String lastAppLabel = null;
    private String lastAppName = "";
    private Set previousIds = null;
    private Set currentIds = null;
    private int pendingCount = 0;
    private long waitTime = 0L;
    private Object lockObject = null;
    private PendingIntent alarmIntent = null;
    private BroadcastReceiver receiver = null;
    private WifiManager.WifiLock wifiLock = null;
    private int wifiScanState = 0;
    private Map appMap = null;
    int retryCount = 0;
    private Handler sensorHandler = null;
    int btScanState = 0;
    final boolean[] monitorNeeded = new boolean[25];
    final boolean[] monitorStarted = new boolean[25];
    private boolean[] monitorFlags = new boolean[MonitorService.flagNames.length];
    private AlarmManager alarmManager = null;
    ContentResolver contentResolver = null;
    LocationManager locationManager = null;
    WifiManager wifiManager = null;
    ProfileStore profileStore = null;

    private void setHumidityMonitoring(boolean on) {
        setSensorMonitoring(8, on, 3, new HumidityListener(this));
    }

    private boolean isMonitorStarted(int monitor) {
        return monitorStarted[monitor];
    }

    /**
     * Tears down all monitoring, reloads profile data and carries plugin state across. The old
     * active list and store are held first because loadData replaces both fields.
     */
    private void restart() {
        Logger.debug("M", "RESTART");
        RunLog.log(this, prefs, RunLogType.Restart);
        stopMonitoring();
        resetState(true, true);
        handler = new MonitorHandler(this);
        LinkedList oldActiveProfiles = this.activeProfiles;
        ProfileStore oldStore = this.profileStore;
        locationManager = null;
        // Nothing below runs if the reload fails; only the notification is refreshed.
        if (loadData(false)) {
            // carry plugin state activation over from the old profile data
            for (Integer codeKey : (Set<Integer>) dockIdsByType.keySet()) {
                int code = codeKey;
                if (ArgHelper.isPluginCode(code)) {
                    for (Integer profileKey : (List<Integer>) dockIdsByType.get(code)) {
                        int profileId = profileKey;
                        if (oldStore.containsProfile(profileId)) {
                            Profile oldProfile = oldStore.getProfile(profileId);
                            Profile newProfile = this.profileStore.getProfile(profileId);
                            // Plugin state is only taken over when the profile's version is
                            // unchanged and the same plugin code sits in the same state slot (4 to
                            // 6). Otherwise the new data starts fresh.
                            if (newProfile.getVersion() == oldProfile.getVersion()) {
                                for (int slot = 4; slot <= 6; slot++) {
                                    if (newProfile.hasContext(slot) && oldProfile.hasContext(slot)) {
                                        ActionArgs oldArgs = (ActionArgs) oldProfile.getContext(slot);
                                        ActionArgs newArgs = (ActionArgs) newProfile.getContext(slot);
                                        int oldCode = oldArgs.getCode();
                                        int newCode = newArgs.getCode();
                                        if (ArgHelper.isPluginCode(newCode) && oldCode == newCode) {
                                            newArgs.copyFrom(oldArgs);
                                            // The activation value is copied only when the profile
                                            // was active before and is active now.
                                            if (newProfile.isActive() && oldProfile.isActive()) {
                                                newArgs.setStateValue(oldArgs.getStateValue());
                                                newArgs.copyStateFrom(oldArgs);
                                                Logger.debug("M",
                                                        "profile " + newProfile.getName() + "/stype " + slot + ": take over "
                                                        + oldArgs.getStateValue() + " activation from old data");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Order matters: matches are recomputed against the new store, then active profiles
            // are restored from the old list. Monitors restart after that, and profile changes are
            // applied last by comparing new ids against the old active list.
            disposeStore(oldStore);
            runMatchChecks();
            refreshProfiles(this.profileStore);
            restoreActiveProfiles(oldActiveProfiles, oldStore);
            refreshMonitorsKeepingFlags();
            checkStates(false);
            applyProfileChanges(this.profileStore.getIds(), oldActiveProfiles);
        }
        updateNotification();
        Logger.debug("M", "RESTART DONE");
    }

    /**
     * Starts a monitor only if it is needed and not already started. The started flag is set
     * before the first poll.
     */
    private void startMonitor(int monitor) {
        if (monitorStarted[monitor]) {
            Logger.warn("M", monitorNames[monitor] + ": monitor start: already started");
        } else if (!monitorNeeded[monitor]) {
            Logger.warn("M", monitorNames[monitor] + ": monitor start: ignore, not needed");
        } else {
            monitorStarted[monitor] = true;
            // The app monitor (5) gets a separate start step only when usage stats are available.
            if (monitor == 5 && Tools.hasUsageStats()) {
                startAppMonitor();
            }
            pollMonitor(monitor, "startMon");
        }
    }

    private void setPressureMonitoring(boolean on) {
        setSensorMonitoring(5, on, 3, new PressureListener(this));
    }

    private void setMagnetMonitoring(boolean on) {
        setSensorMonitoring(9, on, 3, new MagnetListener(this));
    }

    /**
     * Times out every waiting timer whose age is strictly greater than maxAge. With maxAge 5, an
     * age of 5 is kept and 6 is expired. Returns whether anything was timed out.
     */
    private static boolean expireTimedOutPlugins(int maxAge) {
        boolean somethingWasTimedOut = false;
        for (ActiveTimer timer : (Collection<ActiveTimer>) activeTimers.values()) {
            if (timer.isWaiting()) {
                int age = timer.getAge();
                if (age > maxAge) {
                    Logger.debug("M", timer.getName() + ": timeout, age " + age + ">" + maxAge);
                    somethingWasTimedOut = true;
                    timer.timeOut();
                }
            }
        }
        return somethingWasTimedOut;
    }

    /**
     * Asks the plugin for every active profile whose state slot (4 to 6) holds this code. A code
     * of -1 is treated as no code.
     */
    private void queryPluginsWithStateCode(int code) {
        Logger.debug("M", "queryPluginsWithStateCode " + code);
        if (code == -1) {
            Logger.warn("M", "queryPluginsWithStateCode: ignoring null code");
        } else if (!ArgHelper.isPluginCode(code)) {
            Logger.warn("M", "queryPluginsWithStateCode: ignoring none-plugin code: " + code);
        } else if (dockIdsByType.containsKey(code)) {
            Logger.debug("M", "queryPluginsWithStateCode: " + code + " / " + CodeNames.getName(CodeType.Condition, code));
            for (Integer profileKey : (List<Integer>) dockIdsByType.get(code)) {
                int profileId = profileKey;
                Profile profile = profileStore.getProfile(profileId);
                // A listed profile id may no longer exist in the store; it is skipped.
                if (profile == null) {
                    Logger.warn("M", "qpwcs: state code " + code + " profile: " + profileId + " doesn't exist");
                    continue;
                }
                if (profile.isActive()) {
                    for (int slot = 4; slot <= 6; slot++) {
                        if (profile.hasContext(slot)) {
                            ActionArgs args = (ActionArgs) profile.getContext(slot);
                            if (args.getCode() == code) {
                                Logger.debug("M", "queryPluginsWith: pid " + profileId);
                                queryPlugin(profileId, args);
                            }
                        }
                    }
                }
            }
        }
    }

    private void setFileWatching(boolean watch) {
        for (FileWatcher watcher : (List<FileWatcher>) fileSources) {
            if (watch) {
                watcher.startWatching();
                continue;
            }
            watcher.stopWatching();
        }
    }

    /**
     * Does nothing for a code with no registered args.
     */
    private void clearCheckTimes(int code) {
        if (checkTimeArgs.containsKey(code)) {
            for (ActionArgs args : (LinkedList<ActionArgs>) checkTimeArgs.get(code)) {
                Logger.debug("M", "clear check time for code " + code);
                args.clearCheckTime();
            }
        }
    }

    /**
     * Derives the network states from the active connection. Any failure to read it counts as no
     * connection.
     */
    private void handleConnectivityChange(boolean check) {
        int netType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) SystemServices.get(this, "connectivity", "M", "hnce");
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo;
            try {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                Logger.warn("M", "networkConnectEvent: getNetInfo: " + e.toString());
                activeNetworkInfo = null;
            }
            boolean isEthernet;
            int isWimax;
            int isMobile;
            int isWifi;
            // Only a connected network of a known type leaves this block with its flags set. No
            // info, a disconnected network or any other type falls through to all-false below.
            typeFound: {
                if (activeNetworkInfo != null) {
                    boolean connected = activeNetworkInfo.isConnected();
                    int type = activeNetworkInfo.getType();
                    switch (type) {
                        case 0:
                            Logger.debug("M", "mobile net connection, major type: " + type + " connected: " + connected);
                            if (connected) {
                                isEthernet = false;
                                isWimax = 0;
                                isMobile = 1;
                                isWifi = 0;
                                break typeFound;
                            }
                            break;
                        case 1:
                            Logger.debug("M", "wifi connection, major type: " + type + " connected: " + connected);
                            if (connected) {
                                isEthernet = false;
                                isWimax = 0;
                                isMobile = 0;
                                isWifi = 1;
                                break typeFound;
                            }
                            break;
                        case 6:
                            Logger.debug("M", "4G net connection, major type: " + type + " connected: " + connected);
                            if (connected) {
                                isEthernet = false;
                                isWimax = 1;
                                isMobile = 0;
                                isWifi = 0;
                                break typeFound;
                            }
                            break;
                        case 9:
                            Logger.debug("M", "ethernet connection, major type: " + type + " connected: " + connected);
                            if (connected) {
                                isEthernet = true;
                                isWimax = 0;
                                isMobile = 0;
                                isWifi = 0;
                                break typeFound;
                            }
                            break;
                        default:
                            break;
                    }
                }
                isEthernet = false;
                isWimax = 0;
                isMobile = 0;
                isWifi = 0;
            }
            // netType stays 0 unless wimax or mobile is connected and, for mobile, the telephony
            // service is available.
            if (hasConditionMonitor(110)) {
                if (isWimax != 0) {
                    netType = 4;
                } else if (isMobile != 0) {
                    TelephonyManager telephonyManager = (TelephonyManager) SystemServices.get(this, "phone", "M", "gmnt");
                    if (telephonyManager != null) {
                        // map the telephony network type to a speed class
                        switch (telephonyManager.getNetworkType()) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                netType = 1;
                                break;
                            case 8:
                            case 9:
                            case 10:
                                netType = 3;
                                break;
                            case 13:
                                netType = 4;
                                break;
                            default:
                                netType = 2;
                                break;
                        }
                    }
                }
                setState(1, netType, check);
            }
            if (hasConditionMonitor(161)) {
                setState(39, isEthernet, check);
            }
            if (hasConditionMonitor(160)) {
                List list;
                // The state value is SSID, BSSID and formatted IP, in that order. It is null when
                // not on wifi or when no connection info is available.
                if (isWifi != 0 && wifiManager != null) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo == null) {
                        Logger.warn("M", "no wifi connection info");
                        list = null;
                    } else {
                        list = new ArrayList<>();
                        list.add(connectionInfo.getSSID());
                        list.add(connectionInfo.getBSSID());
                        list.add(Tools.formatIp(connectionInfo.getIpAddress()));
                    }
                } else {
                    list = null;
                }
                setState(12, list, check);
            }
        }
    }

    /**
     * Only exposed (1) or hidden (2) changes the state; an undefined keyboard value leaves it as
     * it was.
     */
    private void updateKeyboardState(boolean check) {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.hardKeyboardHidden == 2) {
            setState(8, false, check);
        } else if (configuration.hardKeyboardHidden == 1) {
            setState(8, true, check);
        }
    }

    private static String[] getCachedArgs(int index) {
        return cachedArgs[index];
    }

    /**
     * The flag snapshot is taken after stopMonitors. Whatever startMonitors leaves in monitorFlags
     * is replaced by that snapshot.
     */
    private void refreshMonitorsKeepingFlags() {
        stopMonitors("setWifiEnableFlag");
        boolean[] savedFlags = Arrays.copyOf(monitorFlags, monitorFlags.length);
        startMonitors("setWifiEnableFlag");
        monitorFlags = Arrays.copyOf(savedFlags, savedFlags.length);
    }

    /**
     * Both the wait-for-enable timer (5) and the scan timeout (7) are stopped so neither fires
     * after the scan ends.
     */
    final void stopWifiScan(boolean turnOffWifi) {
        Logger.debug("M", "stop wifi scan");
        stopTimer(5);
        stopTimer(7);
        wifiScanState = 0;
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (SecurityException e) {
                Logger.debug("M", "releaseWifiLock: " + e.toString(), e);
            }
            // Dropped even when release throws, so the next scan creates a fresh lock.
            wifiLock = null;
        }
        if (turnOffWifi) {
            disableWifiIfNeeded();
        }
        applyBatteryPolicy();
    }

    /**
     * Forces a match on each active time-monitoring profile's time context and activates it once.
     */
    private void queryTimedProfiles() {
        if (hasStateMonitor(307)) {
            for (Integer profileKey : (List<Integer>) stateCodes2.get(307)) {
                int profileId = profileKey;
                Profile profile = profileStore.getProfile(profileId);
                if (profile.isActive()) {
                    TimeState timeState = (TimeState) profile.getContext(7);
                    // The forced match is cleared right after, so later matching sees the real
                    // time state. The fire time is recorded only when activation succeeded.
                    timeState.setForceMatch(true);
                    if (activateInstant(profile, new TimeState(307), null)) {
                        lastFiredTimes.put(profileId, System.currentTimeMillis());
                    }
                    timeState.clearForceMatch();
                }
            }
        }
    }

    /**
     * Stops the wait-for-enable timer (12) and the scan timeout timer (13).
     */
    final void stopBtScan(boolean turnOffBt) {
        Logger.debug("M", "stop BT scan");
        stopTimer(12);
        stopTimer(13);
        btScanState = 0;
        if (BluetoothHelper.isDiscovering()) {
            BluetoothHelper.cancelDiscovery(this);
        }
        if (turnOffBt) {
            disableBtIfNeeded();
        }
        applyBatteryPolicy();
    }

    /**
     * Event and state plugins are queried before matches are recalculated. Failures in
     * recalculation or the app check are logged and do not stop the remaining checks.
     */
    private void runMatchChecks() {
        for (Integer codeKey : (Set<Integer>) stateCodes2.keySet()) {
            int code = codeKey;
            if (EventTypes.isPlugin(code)) {
                Logger.debug("M", "queryAllEventPlugins: " + code + " / " + CodeNames.getName(CodeType.Event, code));
                queryEventPlugin(code, (Bundle) null);
            }
        }
        Logger.debug("M", "query event plugins done");
        queryAllStatePlugins();
        Logger.debug("M", "query state plugins done");
        try {
            recalculateMatches(false, (int[]) null);
        } catch (Exception e) {
            Logger.error("M", "dimc/rms", e);
        }
        Logger.debug("M", "recmatch done");
        checkLocationMatches(-1);
        Logger.debug("M", "checkMatchLocs: done");
        try {
            checkAppMatches(lastAppName, lastAppLabel);
        } catch (Exception e) {
            Logger.error("M", "dimc/cma", e);
        }
        Logger.debug("M", "checkMatchApp: done");
        updateStatus();
    }

    /**
     * Returns true only when a scan or a wait for wifi to come up is in progress after the call. A
     * missing wifi manager or an unknown wifi state (4) gives false with nothing started.
     */
    private boolean startWifiScan(boolean enableWifi) {
        boolean result = true;
        if (wifiManager == null) {
            Logger.error("M", StringResources.get(this, 512, new Object[0]));
        } else if (wifiScanState != 0) {
            Logger.debug("M", "start wifi scan: already scanning");
        } else {
            clearCheckTimes(170);
            int wifiState = wifiManager.getWifiState();
            if (wifiState == 4) {
                Logger.debug("M", "startWifiScan: wifi state unknown, continuing anyway");
            } else {
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(2, "Tasker.MonitorService");
                } else {
                    Logger.warn("M", "already had wifiLock...");
                }
                if (wifiLock == null) {
                    Logger.warn("M", "failed to acquire wifi lock");
                } else if (wifiLock.isHeld()) {
                    Logger.warn("M", "already held wifi lock");
                } else {
                    // Not reference counted, so the single release in stopWifiScan frees it
                    // however often acquire ran.
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                }
                // Enabling is only attempted from disabled (1) or enabling (2).
                if (enableWifi && wifiState != 1 && wifiState != 2) {
                    Logger.debug("M", "skip wifi enable, not currently DISABLED or ENABLING");
                    enableWifi = false;
                }
                if (enableWifi) {
                    int tetherState;
                    if (TetherCheck.isSupported(this)) {
                        tetherState = TetherState.getState(wifiManager);
                    } else {
                        // Without tether support the state is treated as 1, so the tether check
                        // never blocks enabling.
                        tetherState = 1;
                    }
                    Logger.debug("M", "wifi enable: tether state: " + tetherState);
                    if (tetherState == 2 || tetherState == 3) {
                        Logger.debug("M", "skip wifi enable, wifi tether enabl(ed|ing)");
                        enableWifi = false;
                    }
                }
                if (enableWifi) {
                    int alreadyEnabling;
                    // If wifi is already enabling, setWifiEnabled is not called and wifi is not
                    // marked as enabled by this service.
                    if (wifiState == 2) {
                        alreadyEnabling = 1;
                    } else {
                        alreadyEnabling = 0;
                    }
                    if ((alreadyEnabling == 0 && !wifiManager.setWifiEnabled(true) ? 0 : 1) != 0) {
                        // State 1 means waiting for wifi to come up. Timer 5 polls it, using
                        // lastLocationTime as the wait start and lastScreenTime as when wifi was
                        // seen enabled (0 = not yet).
                        wifiScanState = 1;
                        if (alreadyEnabling == 0) {
                            markWifiEnabledByUs(true, "startWifiScan");
                        }
                        lastLocationTime = System.currentTimeMillis();
                        lastScreenTime = 0L;
                        startTimer(5);
                    } else {
                        Logger.warn("M", "failed to start wifi enable process");
                    }
                }
                // Scans straight away unless a wait for enabling was started.
                if (wifiScanState != 1) {
                    doWifiScan();
                }
            }
        }
        return wifiScanState == 0 ? false : result;
    }

    /**
     * Matches by identity and removes only the first occurrence.
     */
    public final void removeMonitorListener(MonitorListener listener) {
        synchronized (monitorListeners) {
            for (int index = 0; index < monitorListeners.size(); index++) {
                if (monitorListeners.get(index) == listener) {
                    monitorListeners.remove(index);
                    break;
                }
            }
            return;
        }
    }

    public final void handleTimer(int timer) {
        // Timer 0 is not logged.
        if (timer != 0) {
            Logger.debug("M", "!!! timer ding: " + timerNames[timer]);
        }
        switch (timer) {
            case 0:
                try {
                    pollCurrentApp();
                    if (monitorNeeded[5]) {
                        pollMonitor(5, "handleTimerApp");
                    }
                    break;
                } catch (NullPointerException e) {
                    Logger.error("M", "handleMessage:app:", e);
                    break;
                }
            case 1:
                stopLocationUpdates("gps");
                pollMonitor(1, "handleTimerGPS");
                break;
            case 2:
                stopLocationUpdates("network");
                pollMonitor(2, "handleTimerNet");
                break;
            case 3:
                handleTimeTimer();
                break;
            case 4:
                {
                    // The user-absent wakelock is released when timer 8 fires.
                    checkUserAbsent();
                    startTimer(8);
                    break;
                }
            case 5:
                {
                    // waiting for wifi to come up: give up after 15s, scan once it has been on for 3s
                    long now = System.currentTimeMillis();
                    if (now - lastLocationTime > 15000L) {
                        doWifiScan();
                        break;
                    }
                    if (lastScreenTime == 0L) {
                        if (wifiManager.getWifiState() == 3) {
                            lastScreenTime = now;
                        }
                        startTimer(5);
                        break;
                    }
                    if (now - lastScreenTime >= 3000L) {
                        doWifiScan();
                        break;
                    }
                    startTimer(5);
                    break;
                }
            case 6:
                stopLocationUpdates("gps");
                break;
            case 7:
                handleWifiScanTimeout();
                break;
            case 8:
                WakeLocks.release(this, "Tasker.UserAbsentWakelock");
                break;
            case 9:
                handleSensorTimer();
                break;
            case 10:
                waitTime = 0L;
                finishWait(-1);
                // The wakelock is kept if finishWait restarted timer 10.
                if (!isTimerRunning(10)) {
                    WakeLocks.release(this, "M");
                }
                break;
            case 11:
                handlePluginTimer();
                break;
            case 12:
                {
                    // waiting for bluetooth to come up: give up after 15s, scan once it has been on for 3s
                    long now = System.currentTimeMillis();
                    if (now - btScanStartTime > 15000L) {
                        doBtScan();
                        break;
                    }
                    if (btEnabledTime == 0L) {
                        if (BluetoothHelper.getAdapter(this).getState() == 12) {
                            btEnabledTime = now;
                        }
                        startTimer(12);
                        break;
                    }
                    if (now - btEnabledTime >= 3000L) {
                        doBtScan();
                        break;
                    }
                    startTimer(12);
                    break;
                }
            case 13:
                handleBtScanTimeout();
                break;
            default:
                break;
        }
    }

    public final void addMonitorListener(MonitorListener listener) {
        synchronized (monitorListeners) {
            monitorListeners.add(listener);
        }
    }

    /**
     * Queries every condition of each profile and then checks its state. hasMore is false only for
     * the last profile.
     */
    public final void queryState() {
        synchronized (monitorListeners) {
            List profiles = profileStore.getProfiles(-2);
            for (int index = 0; index < profiles.size(); index++) {
                boolean hasMore = index < profiles.size() - 1;
                Profile profile = (Profile) profiles.get(index);
                for (int condition = 0; condition < profile.getConditionCount(); condition++) {
                    queryCondition(profile.getId(), profile.getCondition(condition), "queryState");
                }
                checkProfileState(profile, hasMore, "queryState");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (hasConditionMonitor(122)) {
            setState(26, configuration.orientation, true);
        }
        OverlayScenes.refreshLayout(this);
    }

    /**
     * Without a config file the service shuts itself down, except in the kid app. The start
     * failure is logged after the shutdown.
     */
    @Override
    public void onCreate() {
        RunLog.log(this, Tools.getPrefs(this), RunLogType.Start);
        super.onCreate();
        if (!Kid.isKidApp(this) && !Tools.hasFile(this, "autobackup.xml")) {
            Log.d("M", "not starting, no config");
            shutdown(this);
            RunLog.log(this, Tools.getPrefs(this), RunLogType.StartFail);
        } else {
            ExceptionHandler.install(this, "MonCreate");
            ThreadNames.set("M");
            prefs = getSharedPreferences(Prefs.MAIN_FILE, 0);
            Settings.init(prefs, Tools.getDefaults(this));
            LocaleHelper.apply(getBaseContext());
            res = getResources();
            // States 13 to 18 are zeroed before the rest of the state is reset.
            for (int code = 13; code <= 18; code++) {
                setState(code, 0, false);
            }
            resetState(true, true);
            handler = new MonitorHandler(this);
            instanceId = Identity.newId();
            resetTimers();
            initSettings();
            setScreenOn(((PowerManager) SystemServices.get(this, "power", "M", "initSS")).isScreenOn());
            // User checks are enabled only on the first run and only when the keyguard is not
            // locked.
            enableUserChecks = firstRun && !KeyguardState.isLocked(this);
            Logger.debug("M", "init");
            alarmManager = (AlarmManager) SystemServices.get(this, "alarm", "M", "initManagers");
            wifiManager = (WifiManager) SystemServices.get(this, "wifi", "M", "initManagers");
            int managersOk;
            if (alarmManager == null) {
                Logger.error("M", "no alarm manager, exiting");
                managersOk = 0;
            } else {
                contentResolver = getContentResolver();
                if (contentResolver == null) {
                    Logger.warn("M", "no content resolver, can't change system settings");
                }
                if (getPackageManager() == null) {
                    Logger.error("M", "no package manager, exiting");
                    managersOk = 0;
                } else {
                    managersOk = 1;
                }
            }
            // Data is loaded only when the alarm and package managers are present. A missing
            // content resolver only disables system setting changes.
            if (managersOk != 0 && loadData(true)) {
                Arrays.fill(monitorStarted, false);
                expireTimedOutPlugins(5);
                // restore saved locations of profiles that still monitor location, drop the rest
                SharedPreferences sharedPreferences = getSharedPreferences(Prefs.LOCATIONS_FILE, 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (Map.Entry entry : sharedPreferences.getAll().entrySet()) {
                    String key = (String) entry.getKey();
                    int profileId = new Integer(key);
                    if (locationMonitors.containsKey(profileId)) {
                        if (!lastLocations.containsKey(profileId)) {
                            Location location = LocationCodec.fromString((String) entry.getValue());
                            if (location != null) {
                                lastLocations.put(profileId, location);
                            }
                        }
                        continue;
                    }
                    editor.remove(key);
                }
                editor.commit();
                Logger.debug("M", "initial match checks");
                runMatchChecks();
                Logger.debug("M", "initial match checks: done");
                // Same order as restart: match checks, monitors, states, timed profiles, then
                // profile changes against no previous active list.
                refreshMonitorsKeepingFlags();
                checkStates(false);
                queryTimedProfiles();
                Logger.debug("M", "onCreate: handleProfileChanges");
                applyProfileChanges(profileStore.getIds(), null);
                Logger.debug("M", "reshow overlay scenes");
                OverlayScenes.reshow(this);
                Logger.debug("M", "created");
                if (Tools.needsDelayedStart()) {
                    // On devices that need it, a second start step runs 12 seconds later.
                    new Handler().postDelayed(new DelayedStart(this), 12000L);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("M", "onDestroy");
        RunLog.log(this, Tools.getPrefs(this), RunLogType.Stop);
        // Profiles are torn down only when eventList is set. Each active profile is deactivated
        // before exitProfiles runs.
        if (eventList != null) {
            stopMonitoring();
            for (Profile profile : (LinkedList<Profile>) activeProfiles) {
                profile.deactivate();
            }
            exitProfiles(profileStore, activeProfiles, true, false);
        }
        unregisterReceivers();
        resetTimers();
        monitorListeners.clear();
        stopForeground(true);
        super.onDestroy();
        // Wakelocks still held are released after super.onDestroy.
        if (WakeLocks.isHeld("Sensor")) {
            WakeLocks.release(this, "Sensor");
        }
        if (WakeLocks.isHeld("M")) {
            WakeLocks.release(this, "M");
        }
        Logger.debug("M", "onDestroy done");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.warn("M", "low memory reported");
    }

    /**
     * The legacy onStart and onStartCommand both route to handleCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handleCommand(intent, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        int sdkVersion = Tools.getSdkVersion();
        // Only SDK 16 to 19 gets the dummy activity start.
        if (sdkVersion >= 16 && sdkVersion < 20) {
            mo_workaround:
            {
                Logger.debug("M", "task removed, send dummy activity intent");
                try {
                    Intent dummyIntent = new Intent(this, DummyActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK, required when a service starts an activity.
                    dummyIntent.addFlags(268435456);
                    startActivity(dummyIntent);
                } catch (Exception e) {
                    Logger.error("M", "onTaskRemoved: JB workaround", e);
                }
            }
        }
    }
}
