package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService
{
    private static long lastRefreshTime;
    private static long lastResetTime;
    static float accelSensitivity;
    static float accelThreshold;
    private static long lastTickTime;
    private static Map receiverMap = new HashMap<>();
    private static String lastMessage = "";
    private static long lastSeenTime = -1L;
    static volatile int currentLevel = -1;
    private static volatile Map variableCache = new HashMap<>();
    private static final Object stateLock = new Object();
    private static volatile String componentClass = "";
    private static volatile String componentPackage = "";
    private static Map activeProviders = new HashMap<>();
    private static volatile Boolean busyFlag = false;
    private static volatile long lastBootTime = 0L;
    static Map cachedStates = new HashMap<>();
    static Map btDevices = new HashMap<>();
    static String[][] stateStrings = new String[50][];
    /**
     * One interval per interval key, at the same index.
     */
    private static final long[] alarmIntervals = new long[MonitorService.intervalKeys.length];
    private static final String[] heldStateNames = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE", "MEDIA-HELD"};
    private static boolean firstRun = true;
    static boolean userPresent = true;

    private int gpsState;
    private int monitorFlags;
    private Handler mainHandler;
    private Map dockIdsByType; // type > acid
    private List fileSources;
    LinkedList pendingIntents;
    SharedPreferences prefs;
    private long lastNetTime;
    private Set registeredIds;
    private List receiverList;
    private List sensorList;
    private List observerList;
    long startTime;
    private List pendingList = new ArrayList<>();
    private String customNotificationIcon = null;
    private long lastFixTime = -2L;
    private long lastCellTime = -2L;
    private Set enabledSensorSet = null;
    private int scanCount = 0;
    private Profile_TaskerStateChange profile_TaskerStateChange = null;
    private boolean cellCheckRunning = false;
    private PendingIntent alarmIntent = null;
    private boolean started = false;
    private boolean stopping = false;
    private boolean paused = false;
    private BroadcastReceiver screenReceiver = null;
    int wifiRetryCount = 0;
    private WifiManager.WifiLock wifiLock = null;
    private int wifiScanState = 0;
    private BroadcastReceiver batteryReceiver = null;
    int activeLocCount = 0;
    /**
     * Indexes 0 to 24 only. The two arrays share the same indexing.
     */
    final boolean[] monitorActive = new boolean[25];
    final boolean[] monitorWanted = new boolean[25];
    /**
     * One slot per held state name, in the same order.
     */
    private boolean[] btActive = new boolean[MonitorService.heldStateNames.length];
    Handler timerHandler = null;
    private AlarmManager alarmManager = null;
    LocationManager locationManager = null;
    ProfileStore profileStore = null;
    private PendingIntent absentIntent = null;
    private Object absentLock = new Object();

    private void updateDockActivities()
    {
        if (hasTypeMonitor(80))
        {
            boolean bEnableDesk = false;
            boolean bEnableCar = false;

            // Assumes the list exists whenever a type 80 monitor is present.
            List docks = (List)dockIdsByType.get(80);
            for (Iterator dit = docks.iterator(); dit.hasNext();)
            {
                int acid = ((Integer)dit.next()).intValue();
                Profile ap = profileStore.getProfile(acid);
                // Only context types 4 to 6 are checked for a code 80 dock context.
                for (int type = 4; type <= 6; type++)
                {
                    if (ap.hasContextOfType(type))
                    {
                        ActionArgs da = (ActionArgs)ap.getContextOfType(type);
                        if (da.getCode() == 80)
                        {
                            switch (da.getIntArg(0).getValue())
                            {
                                // Value 0 falls through into case 1, so it enables both the desk
                                // and the car activities.
                                case 0:  bEnableDesk = true;
                                case 1:  bEnableCar = true; break; 
                                case 2:  bEnableDesk = true; break;

                                default:    
                                    Logger.error("M", "disableEnablessDockingDummies: bad val"); 
                            }
                        }
                    }
                }
            }

            // Both activities stay disabled unless some profile's context asks for them.
            IntentFactory.setComponentEnabled(this, DockActivityDesk.class.getName(), bEnableDesk);
            IntentFactory.setComponentEnabled(this, DockActivityCar.class.getName(), bEnableCar);
        }
    }

    private Object lastSensorEvent = null;
        
    private void setSyncStatusListener(boolean enable)
    {
        if (enable)
        {
            // The returned handle is kept so a second enable only warns and a disable can remove
            // it. A disable with no handle does nothing.
            if (lastSensorEvent == null)
                lastSensorEvent = 
                    ContentResolver.addStatusChangeListener(
                        ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,  
                        new SyncObserver(this));
            else 
                Logger.warn("M", "sync status listener already started");
        }
        else
        {
            if (lastSensorEvent != null)
            {
                ContentResolver.removeStatusChangeListener(lastSensorEvent);
                lastSensorEvent = null;
            }
        }
    }

    private boolean hasRepeatFlag() 
    { 
        // True if bit 0x10 or bit 0x400 of gpsState is set.
        return (gpsState & 0x10) > 0 || 
               hasOverrideFlag(); 
    }

    /**
     * When andIgnoreTimers is true, monitors 4 and 6 never force the alarm.
     */
    private boolean needsUserAbsentAlarm(boolean andIgnoreTimers)
    {
        boolean b = 
            monitorActive[3]  || 
            monitorActive[1]  ||
            monitorActive[2]  || 
            monitorActive[20] || 
            hasRepeatFlag();

        if (!b)
        {
            if (andIgnoreTimers || 
                (!monitorActive[4] && !monitorActive[6]))
                ;
            else
            {
                Logger.debug("M", "need user-absent alarm to refresh time alarm");
                b = true;
            }
        }
            
        return b;
    }
    
    final void handleUserAbsentAlarm(boolean repeating)
    {
        synchronized(absentLock)
        {
            if (Utils.noRepeatingAlarms())
            {
                Logger.debug("M", "handleUserAbsentAlarm: ignore repeating flag");
                repeating = false;
            }

            // turn off last alarm
            if (!repeating)
            {
                // The alarm is cancelled before the calendars are restarted and the monitors
                // reflagged.
                Logger.debug("M", "handleUserAbsentAlarm: cancel non-repeating alarm to clear alarm data");
                cancelUserAbsentAlarm();
            }
            
            restartCalendars("userAbsentUpdate");
            
            if (!needsUserAbsentAlarm(true))
                ;
            else
            if (!VariableStore.canMonitor(this))
                ;
            else
            {
                if (monitorActive[5])
                    checkForegroundApp();

                flagMonitors(true, new int[] { 170, 5, 3, 120, 107, 7, 4 });
                
                stopCellCheck(); 

                if (hasRepeatFlag())
                {
                    Logger.debug("M", "start user-absent cell check");
                    
                    cellCheckRunning = true;
                    
                    LocationManager lm = getLocationManager();

                    if (lm != null)
                    {
                        if (alarmIntent != null)
                        {
                            Logger.debug("M", "hmm, still have cell workaround intent... removing it");
                            lm.removeProximityAlert(alarmIntent);
                        }

                        if (prefs.getBoolean("workForLoc", false))
                        {
                            Logger.debug("M", "startUserAbsentCellCheck: register a proximity alarm for cell workaround");
                            alarmIntent =
                                PendingIntent.getService(MonitorService.this, 
                                                         -1,  
                                                         new Intent("xaskdn29021sn1naa"),
                                                         PendingIntent.FLAG_ONE_SHOT | 
                                                         PendingIntent.FLAG_CANCEL_CURRENT);

                            // Expiry is the slot 9 alarm interval plus 500 ms, so the alert
                            // outlives the timer started below.
                            lm.addProximityAlert(0.0, 0.0, 1.7014117E38F, 
                                                 alarmIntervals[9] + 500L, 
                                                 alarmIntent);
                        }
                    }

                    SystemServices.refresh();
                    startTimer(9);
                }

                // Each provider is stopped before it may be started again, so repeated alarms
                // never stack registrations.
                stopLocationUpdates(LocationManager.GPS_PROVIDER);
                if (monitorActive[1] && LatLongUtil.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER))
                    startLocationUpdates(LocationManager.GPS_PROVIDER);

                stopLocationUpdates(LocationManager.NETWORK_PROVIDER);
                if (!monitorActive[2])
                    ;
                else
                if (!LatLongUtil.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
                    Logger.debug("M", "skipping NET updates, provider disabled");
                else
                if (!Utils.isNetworkAvailable(this, -1))
                    Logger.debug("M", "skipping NET updates, no network");
                else
                    startLocationUpdates(LocationManager.NETWORK_PROVIDER);

                if (wifiScanState != 0)
                    stopWifiScan(true);
                if (activeLocCount != 0)
                    stopBtScan(true);

                // A failed wifi scan start flags monitor 170 instead, and a failed BT scan start
                // flags monitor 4.
                if (monitorActive[3] && 
                    !startWifiScan(btActive[0]))
                {
                    flagMonitor(170, true);
                }

                if (monitorActive[20] &&
                    !startBluetoothScan())
                    flagMonitor(4, true);

                // With timers ignored, only location, wifi, BT or repeat needs keep the wakelock.
                // A failed wakelock stops this round of checks.
                if (needsUserAbsentAlarm(true))
                {
                    if (needsWakeLock() && 
                        !updateUserAbsentWakelock(true))
                    {
                        Logger.error("M", "couldn't acquire wakelock, stop user-absent checks for this time");
                        stopUserAbsentChecks();
                    }
                }
                else if (!needsUserAbsentAlarm(false))
                    stopUserAbsentUpdates();

                startUserAbsentUpdates();
            }
        }
    }

    private boolean hasOverrideFlag() 
    { 
        return (gpsState & 0x400) > 0; 
    }

    private boolean needsWakeLock()
    {
        // Locked on activeProviders because its size is read while other threads may change it.
        synchronized(activeProviders)
        {
            return 
                wifiScanState != 0 || 
                activeLocCount != 0 ||
                activeProviders.size() > 0 ||
                cellCheckRunning;
        }
    }

    private final void scaleAlarmTimes()
    {
        if (cachedStates.size() > 0)
        {
            boolean s = userPresent;
            long fast_interval = getLocationFixMillis();
            long slow_interval = getWifiPollMillis();

            // When the user is present, times are rescaled from the location-fix interval to the
            // wifi-poll interval, and the other way round when absent.
            double from = s ? fast_interval : slow_interval;
            double to   = s ? slow_interval : fast_interval;

            long now = System.currentTimeMillis();
            
            for (Iterator it = cachedStates.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry me = (Map.Entry)it.next();
                String key = (String)me.getKey();
                long oldTime = ((Long)me.getValue()).longValue();
                long oldEllapsed = now - oldTime;
                // Keeps the elapsed fraction of the interval while swapping intervals. Example:
                // from 60000, to 120000, 30000 ms elapsed becomes 60000 ms, so the entry moves to
                // now - 60000. The quotient is cut to float before scaling.
                long newTime = now - ((long)((float)(oldEllapsed / from) * to));   	        
                cachedStates.put(key, newTime);
            }
        }
    }

    private final void scaleSyncTimes()
    {
        if (btDevices.size() > 0)
        {
            boolean s = userPresent;
            long fast_interval = getLocationFixMillis();
            long slow_interval = getBtPollMillis();

            // Same rescaling as the wifi entries, but toward or from the BT poll interval, applied
            // to each timer's start time.
            double from = s ? fast_interval : slow_interval;
            double to   = s ? slow_interval : fast_interval;

            long now = System.currentTimeMillis();
            
            for (Iterator it = btDevices.values().iterator(); it.hasNext();)
            {
                ActiveTimer timer = (ActiveTimer)it.next();
                String event = timer.getName();
                long oldTime = timer.getStartTime();
                long oldEllapsed = now - oldTime;
                double m = (float)(oldEllapsed / from);
                long newTime = now - (long)(m * to);
                Logger.debug("M", event + ": mult: " + m + " old: " + oldEllapsed + "ms new: " + (now - newTime) + "ms");
                timer.setStartTime(newTime);
            }
        }
    }

    private void refreshUserAbsentAlarm()
    {
        synchronized (absentLock)
        {
            if (absentIntent != null)
            {
                // Fires at lastNetTime and does nothing while no absent intent is held.
                AlarmHelper.setAlarm(alarmManager, 
                               AlarmManager.RTC_WAKEUP, 
                               lastNetTime,
                               absentIntent,
                               AlarmHelper.alarmMode(this, firstRun), 
                               "M/userAbsentRefresh");
            }
        }
    }

    private void stopUserAbsentChecks()
    {
        stopLocationUpdates(LocationManager.GPS_PROVIDER);
        stopLocationUpdates(LocationManager.NETWORK_PROVIDER);

        if (wifiScanState != 0)
            stopWifiScan(true);

        if (activeLocCount != 0)
            stopBtScan(true);

        stopCellCheck();
    }

    private LocationManager getLocationManager()
    {
        LocationManager lm = locationManager;
        
        if (lm == null)
            lm = (LocationManager)SystemServices.getService(this, Context.LOCATION_SERVICE, "M", "getLocalLocMan");

        if (lm == null)
            Logger.debug("M", StringLookup.get(this, 1871, new Object[0]));

        return lm;
    }

    private void removeCellWorkaround()
    {
        if (alarmIntent != null)
        {
            Logger.debug("M", "unregister cell workaround listener");
            LocationManager lm = getLocationManager();
            if (lm == null)
                Logger.error("M", "rcnw: null lm");
            else
                lm.removeProximityAlert(alarmIntent);
            // The intent is dropped even when no location manager could be obtained.
            alarmIntent = null;
        }
    }

    final void stopCellCheck()
    {	
        Logger.debug("M", "stop user-absent cell check");			
        removeCellWorkaround();
        // The flag is cleared and timer 9 stopped before the battery policy is applied.
        cellCheckRunning = false;
        stopTimer(9);
        applyBatteryPolicy();
    }
    
    private void collectFileSources()
    {
        for (Iterator pit = profileStore.getProfileIds().iterator(); pit.hasNext();)
        {
            int acid = ((Integer)pit.next()).intValue();

            Profile ap = profileStore.getProfile(acid);
            for (int e = 0; e < ap.getContextCount(); e++)
            {
                if (ap.getContextTypeAt(e) == 7)
                {
                    ExtraSource bs = (ExtraSource)ap.getContextAt(e);

                    int type = bs.getCode();
                    if (ButtonTypes.getCategory(type) == 30) // file
                    {
                        String fileName = bs.getStringArg(0).getValue();
                        File f = null;
                        // Names starting with the separator are absolute; other names are resolved
                        // under the storage dir. If there is no storage dir, or the file does not
                        // exist yet, no watcher is added.
                        if (fileName.startsWith(File.separator))
                            f = new File(fileName);
                        else
                        {
                            File encapFile = Utils.getStorageDir();
                            if (encapFile != null)
                                f = new File(encapFile, fileName);
                        }

                        if (f != null && f.exists())
                            fileSources.add(new FileWatcher(this, f.toString(), type, FileWatcher.getWatchMask(type, f.isDirectory()), acid));
                    }
                }
            }			    			            
        }
        
    }
    
    private float getPrefFloat(String name, float def)
    {
        return Utils.getPrefs(this).getFloat(name, def);
    }

    public static final int alignToBlock(int v)
    {
        // Rounds toward zero to a multiple of 1001: 2500 gives 2002, -1500 gives -1001.
        return (v / 1001) * 1001;
    }

    private int handleStartIntent(Intent intent, int startId)
    {
        boolean queue = false;

        // A null intent or missing prefs is only logged, and START_STICKY is still returned.
        if (intent == null)
            Logger.debug("M", "ignoring null intent");
        else if (prefs == null)
            Logger.debug("M", "skipping start ID " + startId + ", no prefs -> creation failed");
        else
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("net.ixletro.android.tasker.SS"))
                    SceneManager.showScene(this, intent.getDataString(), intent.getExtras());
                else if (action.equals("net.ixletro.android.tasker.CE"))
                    SceneManager.handleCommand(this, intent.getDataString(), intent);
                else if (action.equals("net.ixletro.android.tasker.DE"))
                    SceneManager.handleEvent(this, intent.getDataString(), intent);
                else if (action.equals("net.ixletro.android.tasker.ICOMUM"))
                {
                    String tempTitle = customNotificationIcon;
                    customNotificationIcon = intent.getStringExtra("title");
                    // An icon title with no resolvable ID is rejected and the previous title
                    // restored.
                    if (getNotificationIconId() == 0)
                    {	
                        Logger.error("M", intent.getAction() + ": " + customNotificationIcon + ": no ID");
                        customNotificationIcon = tempTitle;
                    }
                    else
                        createPermNotification(false);
                }
                else if (action.equals("net.ixletro.android.tasker.PREFUM"))
                    handleAlarmIntent(intent);
                else if (intent.hasExtra("UserIntentPIDExtra"))
                    handleIntentEvent(intent);
                else
                    queue = true;
            }
            else
                queue = true;

            if (queue)
            {
                // If there is no pending list, a queued intent is dropped. Adding and processing
                // happen under one lock.
                if (pendingIntents != null)
                    synchronized(pendingIntents)
                {
                    pendingIntents.add(intent);
                    processInbox(startId);
                }
            }
        }
        
        Logger.debugFlagged("M", "handleStart: finished handling ID " + startId, true);

        // A check is scheduled only when no timer 10 message is pending.
        if (!hasTimerMessage(10))
        {
            CellMonitorHelper.scheduleCheck(this, "M");
        }

        return START_STICKY;
    }
    
    private int readPrefLevel(String name, int def, boolean warn)
    {
        // Mapping: 0 gives 0, 1 gives 1 with warn and 0 without, 2 gives 1, 3 gives 2, anything
        // else 0. A null name gives 1.
        int level = 1;

        if (name != null)
        {
            switch (prefs.getInt(name, def))
            {
                case 0:
                    level = 0;
                    break;
                case 1:
                    if (!warn)
                        level = 0;
                    break;
                case 2:
                    break;
                case 3:
                    level = 2;
                    break;
                default:
                    level = 0;
                    break;
            }
        }

        return level;
    }

    // Classifies which axis carries gravity and with which sign; -1 if none dominates.
    static int getOrientation(MonitorService service, float x, float y, float z, float sensitivity)
    {
        float divisor = 2.0F + sensitivity / 1.7F;
        float absX = Math.abs(x);
        float absY = Math.abs(y);
        float absZ = Math.abs(z);
        float limitX = absX / divisor;
        float limitY = absY / divisor;
        float limitZ = absZ / divisor;
        // Worked example: sensitivity 1.7 gives divisor 3, so the other two axes must each be
        // under a third of the dominant one. For (0, 0, 9.8) at sensitivity 0, limitZ is 4.9, x
        // and y are both 0, and the result is 0.
        return x + y < z && z > 0.0F && absX < limitZ && absY < limitZ ? 0
                : 0.0F - x - y > z && z < 0.0F && absX < limitZ && absY < limitZ ? 1
                : x + z < y && y > 0.0F && absX < limitY && absZ < limitY ? 2
                : 0.0F - x - z > y && y < 0.0F && absX < limitY && absZ < limitY ? 3
                : y + z < x && x > 0.0F && absY < limitX && absZ < limitX ? 4 : 0.0F - y - z > x ? 5 : -1;
    }

    static Notification getPermNotification(MonitorService service, boolean update)
    {
        return service.createPermNotification(false);
    }
    
    public static ComponentName getStoredComponentName()
    {
        synchronized (stateLock)
        {
            // The lock makes package and class read as a pair. The result is null if either is
            // empty.
            if (!TextUtils.isEmpty(componentPackage) && !TextUtils.isEmpty(componentClass))
                return new ComponentName(componentPackage, componentClass);
            else
                return null;
        }
    }
    
    private IntentFilter buildUserIntentFilter(ExtraSource es)
    {
        // Variables are substituted when the filter is built, so later variable changes are not
        // seen until it is rebuilt. Empty parts are left out.
        String action = VariableStore.replaceVariables(this, es.getStringArg(0).getValue());
        int whichCat1 = es.getIntArg(1).getValue();
        int whichCat2 = es.getIntArg(2).getValue();
        String scheme = VariableStore.replaceVariables(this, es.getStringArg(3).getValue());
        String type = VariableStore.replaceVariables(this, es.getStringArg(4).getValue());

        // created filter
        IntentFilter intentTempFilter = new IntentFilter();
        
        if (!TextUtils.isEmpty(action))
            intentTempFilter.addAction(action);
        
        String cat1 = ActionArgs2.getCategoryName(whichCat1);
        if (!TextUtils.isEmpty(cat1))
            intentTempFilter.addCategory(cat1);
        
        String cat2 = ActionArgs2.getCategoryName(whichCat2);
        if (!TextUtils.isEmpty(cat2))
            intentTempFilter.addCategory(cat2);
        
        if (!TextUtils.isEmpty(scheme))
            intentTempFilter.addDataScheme(scheme);
        
        if (!TextUtils.isEmpty(type))
            intentTempFilter.addDataScheme(type);

        intentTempFilter.setPriority(es.getPriority());

        Logger.debug("M", "userIntentFilter: " + action + " c1: " + cat1 + " c2: " + cat2 + " s: " + scheme + " t: " + type);
        return intentTempFilter;
    }
    
    private Bundle getRelevantBundle(BundleSource bs, String eventPid)
    {
        Bundle bundle = null;
        if (bs.hasBundle())
        {
            // This removes the key from the source's own bundle before building. The result is
            // null when there is no bundle.
            bs.getBundle().remove("net.ixletro.android.tasker.RELEVANT_VARIABLES");
            
            bundle = bs.buildBundle(this, eventPid, null);
        }

        return bundle;
    }

    static String getStateString(MonitorService service, int first, int second)
    {
        return stateStrings[19][0];
    }
    
    private static String readLabelFromAlarm(byte[] data)
    {
        String label = null;
        
        try
        {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            // Five ints, a long and an int are skipped to reach the label, so this must match the
            // layout the data was written with. Any exception yields null.
            for (int i=0; i<5; i++)
                parcel.readInt();
            parcel.readLong();
            parcel.readInt();
            label = parcel.readString();
            parcel.recycle();
        }
        catch (Exception e)
        {
            Logger.error("M", "getLabelFromRawAlarm: " + e.toString());
        }
        
        return label;
        
    }
    

}
