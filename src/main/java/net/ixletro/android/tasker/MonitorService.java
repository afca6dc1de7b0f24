package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.CallLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MonitorService extends MyService
{
	private static long                 lastAppCheckTime;
	private static long                 lastLocCheckTime;
	static         float                accelX;
	static         float                accelY;
	static         float                accelZ;
	static         float                accelMagnitude;
	private static long                 lastWakeTime;
	private static long                 lastSleepTime;
	private static Map                  globalValues = new HashMap();
	private static String               currentProfileName = "";
	private static long                 lastAlarmId = -1L;
	static         boolean              started = false;
	static volatile int                 currentState = -1;
	private static volatile String      lastComponentName = null;
	private static String               lastAppName = "";
	static volatile int                 lastState = -1;
	private static volatile Map         logEntries = new HashMap();
	private static final Object         stateLock = new Object();
	private static volatile String      componentClass = "";
	private static volatile String      componentPackage = "";
	static         Map                  lastLocations = new HashMap();
	private static Map                  locationTimes = new HashMap();
	private static volatile Boolean     alarmsRegistered = false;
	private static volatile long        lastSampleTime = 0L;
	static         Map                  stateValues = new HashMap();
	static         Map                  stateTimes = new HashMap();
	private static volatile Boolean     pendingUpdate = false;
	static         Map                  lastValues = new HashMap();
	private static Map                  variableCache = new HashMap();
	private static final int[]          palette = {0, -16777216, -10066330, -5592406, -1, -3407872, -30720, -10053376, -16737844,
                                            -8947849};
	static         String[][]           stateDescriptions = new String[50][];
	private static String               lastBtState = null;
	private static String               lastStatusText = null;
	private static boolean              flagsInitialised = false;
	private static final int[]          statePriorities = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
                                            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161, 10,
                                            195, 154, 14, 135, 182, 141, 16, 148, 149};
	private static final String[]       alarmNames = {"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE", "WIFI-ENABLE",
                                            "GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL", "PQ", "BT", "BT-ENABLE", "BT-TIMEOUT"};
	private static final long[]         alarmTimes = new long[MonitorService.alarmNames.length];
	static         Map                  lastFiredTimes = new HashMap();
	private static final String[]       monitorNames = {"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "FOBS", "MBUT",
                                            "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT", "SMS", "SHAKE", "PRESSURE", "MAGNET", "CLIP", "TEMP", "BT",
                                            "HUMIDITY", "STEPC", "SYNC", "HEART"};
	private static final String[]       heldResourceNames = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
                                            "APP-SERV", "APP-FORE", "MEDIA-HELD"};
	private static final Object         heldLock = new Object();
	// monitor index for each entry of sensorNames
	private static final int[]          sensorMonitorIndices = {22, 0, 15, 12, 13, 16, 19, 24, 21, 17};
	private static final String[]       sensorWhenOffPrefs = {"stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
                                            "pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff"};
	private static final int[]          sensorWhenOffDefaults = {2, 1, 1, 1, 1, 1, 2, 2, 2, 2};
	static final   String[]             sensorNames = {"STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY",
                                            "MAGNET"};
	private static LinkedList           eventQueue = new LinkedList();
	private static boolean              firstStart = true;
	static         boolean              allowUpdates = true;
	private static boolean              inUpdate = false;
	private static long                 lastWarnTime = 0L;
	private static Pattern              cachedPattern = null;

	private long                        startTime;
	private int                         batteryLevel;
	private int                         batteryStatus;
	private Handler                     timerHandler;
	long                                lastSensorTime;
	long                                lastScreenOnTime;
	long                                lastScreenOffTime;
	long                                lastBtScanTime;
	long                                lastWifiScanTime;
	private Map                         dockIdsByType;
	private List                        monitoredApps;
	private LinkedList                  pendingIntents;
	private Map                         conditionStates;
	private HashMap                     wifiLevelTriggers;
	private LinkedList                  dynamicReceivers;
	private LinkedList                  activeProfiles;
	private Set                         activeContexts;
	LinkedList                          recentEvents;
	private Resources                   resources;
	SharedPreferences                   prefs;
	private long                        lastAlarmTime;
	private long                        lastRefreshTime;
	private Set                         pendingProfileIds;
	private Map                         stateMonitors;
	private Map                         eventMonitors;
	private Map                         wifiMonitors;
	Map                                 locationMonitors;
	Map                                 accelMatchers;
	Map                                 accelMaxMatchers;
	Map                                 eventCodes2;
	private List                        alarmQueue;
	private List                        fileSources;
	private List                        pendingEvents;
	long                                lastCheckTime;
	private List                        listeners = new ArrayList();
	private String                      lastPackage = null;
	private long                        lastAlarmMs = -2L;
	private long                        lastEventId = -2L;
	private boolean                     monitoringPaused = false;
	private String                      lastActivity = null;
	private String                      lastLabel = "";
	private Set                         previousServices = null;
	private Set                         currentServices = null;
	private int                         updateCount = 0;
	Location                            lastLocation = null;
	int                                 locationCount = 0;
	private long                        lastNetFixTime = 0L;
	private long                        lastGpsFixTime = 0L;
	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private ScanHelper                  contactsObserver = null;
	private ScanHelper                  callLogObserver = null;
	private Object                      bluetoothProxy = null;
	PhoneStateListenerCommon            phoneStateListener = null;
	private boolean                     phoneListening = false;
	private PendingIntent               locationIntent = null;
	private boolean                     gpsOn = false;
	private boolean                     netOn = false;
	private boolean                     wifiScanning = false;
	private BroadcastReceiver           wifiReceiver = null;
	int                                 wifiScanCount = 0;
	private WifiManager.WifiLock        wifiLock = null;
	private int                         btScanCount = 0;
	private Map                         btDevices = null;
	int                                 btRetries = 0;
	private BroadcastReceiver           btReceiver = null;
	private Handler                     btHandler = null;
	int                                 cellRetries = 0;
	private BluetoothProfile.ServiceListener btProfileListener = null;
	private int[]                       wakeMonitors = {5, 1, 2, 3, 20};
	final boolean[]                     monitorActive = new boolean[25];
	final boolean[]                     alarmEnabledB = new boolean[25];
	private boolean[]                   heldResources = new boolean[MonitorService.heldResourceNames.length];
	private DeviceIds[]                 calendarSources = new DeviceIds[DeviceIds.count()];
	private SensorEventListener[]       sensorListeners = new SensorEventListener[10];
	Sensor[]                            sensors = new Sensor[10];
	long                                lastShakeTime = -1L;
	Handler                             sensorHandler = null;
	SensorManager                       sensorManager = null;
	private ActivityManager             activityManager = null;
	private AlarmManager                alarmManager = null;
	ContentResolver                     contentResolver = null;
	LocationManager                     locationManager = null;
	WifiManager                         wifiManager = null;
	ProfileStore                        profileStore = null;
	private Set                         activeEventIds = null;
	private PendingIntent               timeAlarmIntent = null;
	private long                        timeAlarmTime = 0L;
	private Object                      timeAlarmLock = new Object();
	private PendingIntent               appCheckIntent = null;
	private PendingIntent[]             calendarAlarmIntents = new PendingIntent[DeviceIds.count()];
	private Object                      calendarAlarmLock = new Object();
	private long[]                      calendarAlarmTimes = new long[DeviceIds.count()];
	private PendingIntent               wakeIntent = null;
	private Object                      wakeIntentLock = new Object();
	private Map                         receiverStates = null;
	private Map                         lastIntentExtras = null;
	private boolean                     receiversRegistered = false;
	long                                statsSensorTime = 0L;
	long                                statsLocationTime = 0L;
	long                                statsWifiTime = 0L;
	long                                statsBtTime = 0L;
	long                                statsAppTime = 0L;

	private void setupSensors() // initial scan and register sensors
	{
		try
		{
			// who wants what?
			boolean accelNeeded = accelMatchers.size() > 0 || accelMaxMatchers.size() > 0 || monitorActive[0] || monitorActive[15];
			boolean stepNeeded = monitorActive[22];
			boolean proxNeeded = monitorActive[12];
			boolean lightNeeded = monitorActive[13] || AccessChecker.isCodeInUse(50);
			boolean pressureNeeded = monitorActive[16] || AccessChecker.isCodeInUse(65);
			boolean magnetNeeded = monitorActive[17] || AccessChecker.isCodeInUse(59);
			boolean tempNeeded = monitorActive[19] || AccessChecker.isCodeInUse(85);
			boolean heartNeeded = monitorActive[24] || AccessChecker.isCodeInUse(40);
			boolean humidityNeeded = monitorActive[21] || AccessChecker.isCodeInUse(44);

			boolean anyNeeded = proxNeeded || accelNeeded || stepNeeded || lightNeeded || pressureNeeded ||
			                    magnetNeeded || tempNeeded || humidityNeeded || heartNeeded;

			if (anyNeeded && ensureSensorManager())
			{
				// sensor index, Android sensor type
				registerSensor(accelNeeded,    1, 1,  263);
				registerSensor(accelNeeded,    2, 1,  263);
				registerSensor(proxNeeded,     3, 8,  1888);
				registerSensor(lightNeeded,    4, 5,  1829);
				registerSensor(stepNeeded,     0, 19, 318);
				registerSensor(pressureNeeded, 5, 6,  1820);
				registerSensor(tempNeeded,     6, 13, 1269);
				registerSensor(heartNeeded,    7, 21, 436);
				registerSensor(humidityNeeded, 8, 12, 195);
				registerSensor(magnetNeeded,   9, 2,  1715);
			}
		}
		catch (Exception e)
		{
			Logger.error("M", "init: exception from accel setup: " + e.toString());
		}

		disableSensorServiceIfUnused();
	}

	private void toggleCalendars(boolean on)
	{
		for (int i=0; i<DeviceIds.count(); i++)
		{
			if (calendarSources[i] != null)
			{
				if (on)
				{
					Logger.log("M", "startCal: " + DeviceIds.getName(i) + ": " + on);
					setCalendarAlarm(i);
					if (!calendarSources[i].isStarted())
						calendarSources[i].start(new CalendarChangeListener(this, i), this);
				}
				else
				{
					Logger.log("M", "stopCal: " + DeviceIds.getName(i) + ": " + on);
					cancelCalendarAlarm(i);
					calendarSources[i].stop();
				}
			}
		}
	}



	private void pruneLastLocations()
	{
		// remove location entries for monitors that no longer exist
		Set deadMonitors = new HashSet();
		for (Iterator it = lastLocations.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			int monitorId = (Integer)entry.getKey();
			if (!locationMonitors.containsKey(monitorId) || !profileStore.getProfile(monitorId).isEnabled())
				deadMonitors.add(monitorId);
		}
		for (Iterator<Integer>it = deadMonitors.iterator(); it.hasNext();)
			lastLocations.remove(it.next());
	}



	private void checkMMS(boolean fire)
	{
		long userId = SystemServices.getUserId(this);
		if (userId != 0L && userId != -1L)
		{
			Logger.log("M", "skipping MMS check for non-admin user (crash workaround)");
			return;
		}

		if (Utils.hasPermission(this, "android.permission.READ_SMS", "McheckMMS"))
		{
			Cursor cursor = null;

			try
			{
				cursor = contentResolver.query(Uri.parse("content://mms/inbox"),
                                                               new String[]{"_id", "date", "sub" },
                                                               "read=0", null, "_id");
			}
			catch (Exception e)
			{
				Logger.logException("M", "query MMS inbox", e);
			}

			if (cursor == null)
			{
				Logger.warn("M", "checkMMS: null cursor");
				return;
			}

			while (cursor.moveToNext())
			{
				int mmsId = cursor.getInt(0);

				Cursor cursor2 = null;
				try
				{
					cursor2 = contentResolver.query(Uri.parse("content://mms/" + mmsId + "/addr"), new String[]{"address"}, null, null, null);
				}
				catch (Exception e)
				{
					Logger.logException("M", "query MMS detail", e);
				}

				if (cursor2 == null)
				{
					Logger.warn("M", "no cursor getting address for MMS ID " + mmsId);
					continue;
				}

				if (cursor2.moveToNext())
				{
					// MMS dates are in seconds
					long mmsStamp = cursor.getLong(1) * 1000;
					String sub = cursor.getString(2);
					if (sub == null)
						sub = "";
					String sender = cursor2.getString(0);

					recordMessage(1, sender, sub, mmsStamp);

					if (mmsStamp > lastEventId)
					{
						lastEventId = mmsStamp;
						if (fire)
							fireMessageEvent(this, 1, sender, sub);
					}
				}
				else
					Logger.log("M", "no cursor entry getting address for MMS ID " + mmsId);

				cursor2.close();
			}
			cursor.close();
		}
	}


	private void pruneLastFiredTimes()
	{
		// prune times of missing profiles and times in the future
		Set deadProfiles = new HashSet();

		for (Iterator it = lastFiredTimes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			int profileId = (Integer)entry.getKey();
			if (!profileStore.hasProfile(profileId))
			{
				deadProfiles.add(profileId);
				continue;
			}
			long lastActive = (Long)entry.getValue();
			if (lastActive > System.currentTimeMillis())
			{
				if (profileStore.getProfile(profileId).isActive())
				{
					// date changed backwards
					Logger.log("M", "too old last active, still active, set act time to now");
					lastFiredTimes.put(profileId, System.currentTimeMillis());
				}
				else
				{
					Logger.log("M", "too old last act, not active, remove last active entry");
					deadProfiles.add(profileId);
				}
			}
		}

		for (Iterator it=deadProfiles.iterator(); it.hasNext();)
			lastFiredTimes.remove((Integer)it.next());
	}


	private void checkSMS(boolean fire)
	{
		Cursor cursor = null;
		long lastSeenTime = lastAlarmMs;
		Logger.log("M", "update: " + fire + " lastSeenTime: " + formatLastUpdate());

		if (Utils.hasPermission(this, "android.permission.READ_SMS", "McheckMS"))
		{
			try
			{
				cursor = contentResolver.query(Uri.parse("content://sms/inbox"), new String[]{"date","address", "body"}, "read=0", null, "_id");
			}
			catch (Exception e)
			{
				Logger.logException("M", "query SMS inbox", e);
			}

			if (cursor == null)
			{
				Logger.warn("M", "checkSMS: null cursor");
				return;
			}

			while(cursor.moveToNext())
			{
				long mesStamp = cursor.getLong(0);
				String from = cursor.getString(1);
				String text = cursor.getString(2);

				Logger.log("M", "THIS STAMP: " + mesStamp + " THIS TIME: " + formatLastUpdate());
				if (mesStamp > lastAlarmMs)
				{
					lastAlarmMs = mesStamp;

					if (fire)
					{
						int sdkVer = Utils.getSdkVersion();
						if (!(sdkVer >= 19))
							fireMessageEvent(this, 2, from, text);
					}
				}
				recordMessage(2, from, text, mesStamp);
			}
			cursor.close();
		}
	}

	private void registerEventReceivers()
	{
		// register a receiver per profile for events with their own broadcast actions
		for (Iterator it = dockIdsByType.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			List ids = (List)entry.getValue();

			int eventId = (Integer)entry.getKey();
			if (EventNames.isNonBroadcast(eventId))
				continue;

			for (int i=0; i<ids.size(); i++)
			{
				int profileId = (Integer)ids.get(i);
				String lastIntent = null;
				for (int j=0; j<2; j++)
				{
					String intentString = null;

					if (j ==0)
						intentString = EventNames.getAction(eventId);
					else
						intentString = EventNames.getSecondaryAction(eventId);

					if (intentString != null && (lastIntent == null || !intentString.equals(lastIntent)))
					{
						IntentFilter ifilt = new IntentFilter();
						ifilt.addAction(intentString);

						// set if one of the profile's event contexts of type 105 has argument 3 set
						boolean kbReq = false;
						if (eventId == 105)
						{
							Profile p = profileStore.getProfile(profileId);
							for (int e=4; !kbReq && e<=6; e++)
							{
								if (!p.hasContext(e))
									continue;

								Event ev = (Event)p.getContext(e);
								if (ev.getCode() == 105)
									if (ev.getArg(3).isSet())
										kbReq = true;
							}
						}

						registerDynamic(ifilt, kbReq, profileId);

						lastIntent = intentString;
					}
				}
			}
		}

		Set typeIdsToEnable = new HashSet();
		Set eventTypesWithFilters = new HashSet();
		Set enableIds = ButtonTypes.getReceiverCodes();

		for (Iterator it = eventCodes2.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			int eventCode = (Integer)entry.getKey();

			if (eventCode == 599)
			{
				// each profile gets its own receiver
				List ids = (List)entry.getValue();
				for (Iterator it2=ids.iterator();it2.hasNext();)
				{
					int profileId = (Integer)it2.next();
					EventSpec event = (EventSpec)profileStore.getProfile(profileId).getContext(7);

					IntentFilter ifilt = buildIntentFilter(event);

					ReceiverDynamicUser receiver = new ReceiverDynamicUser(event.getKey(), profileStore.getProfile(profileId));

					registerReceiver(receiver, ifilt);
					dynamicReceivers.add(receiver);
				}
				continue;
			}

			if (!ButtonTypes.isReceiverCode(eventCode) && eventCode != 7)
			{
				typeIdsToEnable.add(eventCode);
				continue;
			}

			eventTypesWithFilters.add(eventCode);

			List ids = (List)entry.getValue();
			for (int i=0; i<ids.size(); i++)
			{
				int profileId = (Integer)ids.get(i);
				addEventReceiver(profileId, (EventSpec)profileStore.getProfile(profileId).getContext(7));
			}
		}

		IntentFilter ifilt = new IntentFilter();

		if (Utils.supportsAppWatch() &&
		    profileStore.usesContext(0) &&
                    !eventTypesWithFilters.contains(463))
		{
			ifilt.addAction("net.ixletro.android.tasker.NWINNY");
		}

		if (!eventTypesWithFilters.contains(1000))
			ifilt.addAction(Intent.ACTION_USER_PRESENT);

		if (!eventTypesWithFilters.contains(413))
			ifilt.addAction(Intent.ACTION_SHUTDOWN);

		if (!eventTypesWithFilters.contains(210))
			 ifilt.addAction(Intent.ACTION_SCREEN_OFF);

		if (!eventTypesWithFilters.contains(208))
			ifilt.addAction(Intent.ACTION_SCREEN_ON);

		if (hasTypeMonitor(40))
			ifilt.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

		if (hasTypeMonitor(3))
		{
			ifilt.addAction("android.bluetooth.headset.action.STATE_CHANGED");
			ifilt.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			ifilt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			ifilt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			ifilt.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
		}

		if ((activeEventIds.contains(3) || hasTypeMonitor(3)) &&
                    !(hasTypeMonitor(2)))
                {
	                ifilt.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                }

		if (activeEventIds.contains(101))
			ifilt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		if (activeEventIds.contains(0))
			ifilt.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

		if (activeEventIds.contains(72))
			ifilt.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

		ifilt.addAction("android.net.conn.TETHER_STATE_CHANGED"); 
				
		if ((activeEventIds.contains(46) ||
		     activeEventIds.contains(72))
		    && NotificationAccess.isEnabled())
		{
			ifilt.addAction("net.ixletro.android.tasker.NSI.ACTION_FILTER_CHANGED");
		}

		if (activeEventIds.contains(93) || activeEventIds.contains(94) ||
		                activeEventIds.contains(95) || activeEventIds.contains(96) ||
						activeEventIds.contains(97) || activeEventIds.contains(98) ||
						activeEventIds.contains(99))
		{
			ifilt.addAction("org.openintents.audio.action_volume_update");
			ifilt.addAction("android.media.VOLUME_CHANGED_ACTION");
		}

                if (!activeEventIds.contains("android.intent.action.ACTION_POWER_CONNECTED"))
			ifilt.addAction("android.intent.action.ACTION_POWER_CONNECTED");

                if (!activeEventIds.contains("android.intent.action.ACTION_POWER_DISCONNECTED"))
			ifilt.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

		ifilt.setPriority(999);

		if (ifilt.actionsIterator().hasNext())
			registerDynamic(ifilt, false, -1);

		if (!eventTypesWithFilters.contains(453) &&
					!eventTypesWithFilters.contains(450))
		{
			ifilt = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			ifilt.addDataScheme("package");
			registerDynamic(ifilt, false, -1);
		}

		if (!eventTypesWithFilters.contains(134))
			addEventReceiver(-1, new EventSpec(134));

		if (eventTypesWithFilters.contains(216))
			ListTypes.setComponentEnabled(this, LongPressSearch.class.getName(), 
                                               eventTypesWithFilters.contains(216));

		enableIds.add(6);
		for (Iterator it=AccessChecker.getUsedCodes().iterator(); it.hasNext();)
		{
			int code = (Integer)it.next();
			if (AccessChecker.needsKeyReceiver(code) && !eventTypesWithFilters.contains(6))
				typeIdsToEnable.add(6);
		}

		for (Iterator it = enableIds.iterator(); it.hasNext();)
		{
			int typeId = (Integer)it.next();
			setReceiverEnabled(typeId, typeIdsToEnable.contains(typeId));
		}

		registerBroadcastFilters();
	}

	final void recordMissedCalls(boolean doRec)
	{
		boolean hasPerm = Utils.hasPermission(this, "android.permission.READ_CALL_LOG", "MrecordMissedCalls");

		try
		{
			if (hasPerm)
			{
				Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                                                                      new String[]{CallLog.Calls.NUMBER,CallLog.Calls.DATE},
                                                                      Utils.andSelection(new String[]{CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE, CallLog.Calls.NEW + "=1"}),
                                                                      null, CallLog.Calls.DEFAULT_SORT_ORDER);
				List nums = new ArrayList();
		        
				if (cursor == null)
					Logger.warn("M", "missedCallCheck: null cursor from CallLog");
				else
				{
					while (cursor.moveToNext())
					{
						String num = cursor.getString(0);
						nums.add(num);
						if (doRec)
						{
							long stamp = cursor.getLong(1);
							if (stamp > lastAlarmId)
							{
                                                                sendBroadcast(new Intent("net.ixletro.android.tasker.MCALLMYUM").putExtra("num", num));
								lastAlarmId = stamp;
							}
						}
					}
					cursor.close();
				}
			
				recordNumbers(21, nums, doRec);
			}
		}
		catch (Exception e)
		{
			Logger.errorException("M", "recordMissedCalls", e);
		}
	}

	private void handleChronChange()
	{
		Logger.log("M", "chron change");
		if (alarmEnabledB[6])
		{
			for (int i=0; i<calendarSources.length; i++)
				if (calendarSources[i] != null)
					handleCalendarAlarm(i);
		}
		if (alarmEnabledB[4])
			handleTimeAlarm("chronChange");
	}

	private void setSmsObserver(boolean on)
	{
		if (on)
		{
			if (contactsObserver == null)
			{
				contactsObserver = new ScanHelper(getApplicationContext(), "SmsObserver", 10L, new SmsObserverCallback(this));
				Logger.log("M", "register SMS observer: uri: content://sms");
				contentResolver.registerContentObserver(Uri.parse("content://mms-sms"),  false, contactsObserver);
			}
			else
				Logger.warn("M", "smsObserver already started");
		}
		else
		{
			if (contactsObserver != null)
			{
				contactsObserver.cancel();
				contentResolver.unregisterContentObserver(contactsObserver);
				contactsObserver = null;
			}
		}
	}
}
