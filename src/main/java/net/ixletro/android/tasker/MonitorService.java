package net.ixletro.android.tasker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Long running service that monitors events and conditions and runs the tasks
 * of user defined profiles. The static fields are shared by every instance
 * and by the static helpers below.
 */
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
	private static long                 lastMissedCallTime = -1L;
	static         boolean              started = false;
	static volatile int                 currentState = -1;
	private static volatile String      lastComponentName = null;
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
	private static String               lastStatusText = null;
	private static boolean              flagsInitialised = false;
	private static final int[]          eventCodes = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
                                            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161, 10,
                                            195, 154, 14, 135, 182, 141, 16, 148, 149};
	private static final String[]       alarmNames = {"APP", "LOC-GPS", "LOC-NET", "WIFI-CHECK", "USER-ABSENT-WAKE", "WIFI-ENABLE",
                                            "GPS-TIMEOUT", "WIFI-TIMEOUT", "USER-ABSENT-WAKE-FINAL", "LOC-CELL", "PQ", "BT", "BT-ENABLE", "BT-TIMEOUT"};
	private static final long[]         alarmTimes = new long[MonitorService.alarmNames.length];
	private static final String[]       monitorNames = {"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME", "APP", "CAL", "FOBS", "MBUT",
                                            "CLOG", "PSTATE", "ACCESS", "PROX", "LIGHT", "SMS", "SHAKE", "PRESSURE", "MAGNET", "CLIP", "TEMP", "BT",
                                            "HUMIDITY", "STEPC", "SYNC", "HEART"};
	private static final String[]       heldResourceNames = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
                                            "APP-SERV", "APP-FORE", "MEDIA-HELD"};
	private static final Object         heldLock = new Object();
	// per sensor: monitor index, 'when off' preference key, its default, and name
	// monitor index for each entry of sensorNames
	private static final int[]          sensorMonitorIndices = {22, 0, 15, 12, 13, 16, 19, 24, 21, 17};
	private static final String[]       sensorWhenOffPrefs = {"stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
                                            "pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff"};
	private static final int[]          sensorWhenOffDefaults = {2, 1, 1, 1, 1, 1, 2, 2, 2, 2};
	static final   String[]             sensorNames = {"STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY",
                                            "MAGNET"};
	private static boolean              firstStart = true;
	static         boolean              allowUpdates = true;
	private static boolean              inUpdate = false;
	private static long                 lastWarnTime = 0L;
	private static Pattern              cachedPattern = null;

	private long                        startTime;
	private int                         batteryLevel;
	private int                         batteryStatus;
	long                                lastSensorTime;
	long                                lastScreenOnTime;
	long                                lastScreenOffTime;
	long                                lastBtScanTime;
	long                                lastWifiScanTime;
	private List                        monitoredApps;
	private Map                         timeContexts;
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
	Map                                 eventProfileIds;
	private List                        missedTypes;
	private List                        fileSources;
	private List                        pendingEvents;
	long                                lastCheckTime;
	private String                      lastPackage = null;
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
	private DelayedContentObserver      smsContentObserver = null;
	private DelayedContentObserver      callLogObserver = null;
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
	int                                 btRetries = 0;
	private BroadcastReceiver           btReceiver = null;
	private Handler                     btHandler = null;
	int                                 cellRetries = 0;
	private BluetoothProfile.ServiceListener btProfileListener = null;
	private int[]                       wakeMonitors = {5, 1, 2, 3, 20};
	private SensorEventListener[]       sensorListeners = new SensorEventListener[10];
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
	private PendingIntent               appCheckIntent = null;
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
			boolean lightNeeded = monitorActive[13] || VariableStore.isReferenced(50);
			boolean pressureNeeded = monitorActive[16] || VariableStore.isReferenced(65);
			boolean magnetNeeded = monitorActive[17] || VariableStore.isReferenced(59);
			boolean tempNeeded = monitorActive[19] || VariableStore.isReferenced(85);
			boolean heartNeeded = monitorActive[24] || VariableStore.isReferenced(40);
			boolean humidityNeeded = monitorActive[21] || VariableStore.isReferenced(44);

			boolean anyNeeded = proxNeeded || accelNeeded || stepNeeded || lightNeeded || pressureNeeded ||
			                    magnetNeeded || tempNeeded || humidityNeeded || heartNeeded;

			if (anyNeeded && ensureSensorManager())
			{
				// sensor index, Android sensor type
				registerSensor(accelNeeded, 1, Sensor.TYPE_ACCELEROMETER, 263);
				registerSensor(accelNeeded, 2, Sensor.TYPE_ACCELEROMETER, 263);
				registerSensor(proxNeeded, 3, Sensor.TYPE_PROXIMITY, 1888);
				registerSensor(lightNeeded, 4, Sensor.TYPE_LIGHT, 1829);
				registerSensor(stepNeeded, 0, Sensor.TYPE_STEP_COUNTER, 318);
				registerSensor(pressureNeeded, 5, Sensor.TYPE_PRESSURE, 1820);
				registerSensor(tempNeeded, 6, Sensor.TYPE_AMBIENT_TEMPERATURE, 1269);
				registerSensor(heartNeeded, 7, Sensor.TYPE_HEART_RATE, 436);
				registerSensor(humidityNeeded, 8, Sensor.TYPE_RELATIVE_HUMIDITY, 195);
				registerSensor(magnetNeeded, 9, Sensor.TYPE_MAGNETIC_FIELD, 1715);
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
		for (int i=0; i<CalendarSource.getSourceCount(); i++)
		{
			if (calendarSources[i] != null)
			{
				if (on)
				{
					Logger.log("M", "startCal: " + CalendarSource.getName(i) + ": " + on);
					setCalendarAlarm(i);
					if (!calendarSources[i].isStarted())
						calendarSources[i].start(new CalendarChangeListener(this, i), this);
				}
				else
				{
					Logger.log("M", "stopCal: " + CalendarSource.getName(i) + ": " + on);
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

					recordMissedCall(1, sender, sub, mmsStamp);

					if (mmsStamp > lastMmsTime)
					{
						lastMmsTime = mmsStamp;
						if (fire)
							sendSmsBroadcast(this, 1, sender, sub);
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
				if (mesStamp > lastSmsTime)
				{
					lastSmsTime = mesStamp;

					if (fire)
					{
						int sdkVer = Utils.getSdkVersion();
						if (!(sdkVer >= 19))
							sendSmsBroadcast(this, 2, from, text);
					}
				}
				recordMissedCall(2, from, text, mesStamp);
			}
			cursor.close();
		}
	}

	private void registerEventReceivers()
	{
		// register a receiver per profile for events with their own broadcast actions
		for (Iterator it = stateProfileIds.entrySet().iterator(); it.hasNext();)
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

								ActionArgs ev = (ActionArgs)p.getContext(e);
								if (ev.getCode() == 105)
									if (ev.getBoolArg(3).isSet())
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

		for (Iterator it = eventProfileIds.entrySet().iterator(); it.hasNext();)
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
					ExtraSource event = (ExtraSource)profileStore.getProfile(profileId).getContext(7);

					IntentFilter ifilt = buildUserIntentFilter(event);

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
				registerEventIntent(profileId, (ExtraSource)profileStore.getProfile(profileId).getContext(7));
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

		if (hasStateProfiles(40))
			ifilt.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

		if (hasStateProfiles(3))
		{
			ifilt.addAction("android.bluetooth.headset.action.STATE_CHANGED");
			ifilt.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			ifilt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			ifilt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			ifilt.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
		}

		if ((activeEventIds.contains(3) || hasStateProfiles(3)) &&
                    !(hasStateProfiles(2)))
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

                if (!registeredActions.contains("android.intent.action.ACTION_POWER_CONNECTED"))
			ifilt.addAction("android.intent.action.ACTION_POWER_CONNECTED");

                if (!registeredActions.contains("android.intent.action.ACTION_POWER_DISCONNECTED"))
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
			registerEventIntent(-1, new ExtraSource(134));

			IntentFactory.setComponentEnabled(this, LongPressSearch.class.getName(), 
                                               eventTypesWithFilters.contains(216));

		enableIds.add(6);
		for (Iterator it=VariableStore.getNeeded().iterator(); it.hasNext();)
		{
			int code = (Integer)it.next();
			if (VariableStore.needsPhoneState(code) && !eventTypesWithFilters.contains(6))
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
							if (stamp > lastMissedCallTime)
							{
                                                                sendBroadcast(new Intent("net.ixletro.android.tasker.MCALLMYUM").setPackage(getPackageName()).putExtra("num", num));
								lastMissedCallTime = stamp;
							}
						}
					}
					cursor.close();
				}
			
				setCollectionArray(21, nums, doRec);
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
		if (monitorStarted[6])
		{
			for (int i=0; i<calendarSources.length; i++)
				if (calendarSources[i] != null)
					handleCalendarAlarm(i);
		}
		if (monitorStarted[4])
			handleTimeAlarm("chronChange");
	}

	private void setSmsObserver(boolean on)
	{
		if (on)
		{
			if (smsContentObserver == null)
			{
				smsContentObserver = new DelayedContentObserver(getApplicationContext(), "SmsObserver", 10L, new SmsObserverCallback(this));
				Logger.log("M", "register SMS observer: uri: content://sms");
				contentResolver.registerContentObserver(Uri.parse("content://mms-sms"),  false, smsContentObserver);
			}
			else
				Logger.warn("M", "smsObserver already started");
		}
		else
		{
			if (smsContentObserver != null)
			{
				smsContentObserver.cancel();
				contentResolver.unregisterContentObserver(smsContentObserver);
				smsContentObserver = null;
			}
		}
	}

	private static Map staticStateMap = new HashMap();

	// monitors stopped when the screen goes off, unless their preference says to keep them running
	/**
	 * offMonitorIds, offMonitorPrefKeys, offMonitorTypes and sensorNames are parallel arrays of 10
	 * entries. Keep their order and length in step with each other and with sensors and
	 * sensorListeners. Entry i of each is passed together to checkStartStop, so ids 0 and 15 both
	 * read the "accelWhenOff" key.
	 */
	final private static int[] offMonitorIds = new int[] {
		22, 0, 15, 12, 13, 16, 19, 24, 21, 17
	};
	final private static String[] offMonitorPrefKeys = new String[] {
		"stepsWhenOff",
		"accelWhenOff",
		"accelWhenOff",
		"proxWhenOff",
		"lightWhenOff",
		"pressureWhenOff",
		"tempWhenOff",
		"heartWhenOff", 
		"humidityWhenOff",
		"magnetWhenOff", 
	};
	/**
	 * The type passed to readPrefLevel for the matching entry in offMonitorIds.
	 */
	final private static int[] offMonitorTypes = new int[] {
		2, 1, 1, 1, 1, 1, 2, 2, 2, 2
	};

	static boolean userPresent = true;
	private static boolean airplaneMode = false;
	private static long appCheckHoldUntil = 0;
	private static Pattern processNamePattern = null;

	private Map classesByPackage;
	private Set registeredActions;
	
	private Set timedProfileIds;
	private Map dayContexts;
	private Map appContexts;

	private String customNotificationIcon = null;
	private long lastMmsTime = -2;
	private boolean appSetByAccessibility = false;
	private Set startedServices = null;
	private Set foregroundPackages = null;
	private int retryCount = 0;

	private DelayedContentObserver callLogWatcher = null;
	private Object syncStatusHandle = null;

	private boolean cellCheckRunning = false;
	
	private PendingIntent alarmIntent = null;
	private BroadcastReceiver screenReceiver = null;

	private Map gattCache = null;
	
	private Handler timeoutHandler = null;
	int bluetoothScanState = 0;
	
	private BluetoothProfile.ServiceListener bluetoothListener = null;
	
	long refreshTime = -1;

	private PendingIntent timeAlarmIntent = null;
	private long nextTimeAlarmTime = 0;
	private Object alarmLock = new Object();
	
	private void indexMonitors()
	{
		for (Integer id : profileStore.getProfileIds()) {
			int idInt = id;
	
			Profile profile = profileStore.getProfile(idInt);
			for (int i = 0; i < profile.getContextCount(); i++) {
				int subContextType = profile.getUsedContextType(i);
				
				switch (subContextType) {
					case 0: {
						AppMatcher comps = (AppMatcher) profile.getUsedContext(i);
						appContexts.put(idInt, comps);
	
						if(!Utils.isSimpleMode()) {
							for(int j=0; j<comps.count(); j++) {
								String pname = comps.getPackage(j);
								Set pclasses;
								// Class names are grouped per package so the foreground check can
								// look up the classes for a package. The grouping is only built
								// outside simple mode.
								if(classesByPackage.containsKey(pname))
									pclasses = (Set)classesByPackage.get(pname);
								else {
									pclasses = new HashSet();
									classesByPackage.put(pname, pclasses);
								}
								pclasses.add(comps.getClassName(j));
							}
						}
						break;
					}
					case 1: {
						timedProfileIds.add(profile.getId());
						timeContexts.put(idInt, (AlarmHelper) profile.getUsedContext(i));
						break;
					}
					case 2: {
						dayContexts.put(idInt, (ConditionTimer) profile.getUsedContext(i));
						timedProfileIds.add(idInt);
						break;
					}
					case 3: {
						locationMonitors.put(idInt, (LatLongUtil) profile.getUsedContext(i));
						break;
					}
					case 4:
					case 5:
					case 6: {
						List monList;
								
						ActionArgs args = (ActionArgs) profile.getUsedContext(i);
						int stateCode = args.getCode();
								
						if(hasStateProfiles(stateCode)) {
							monList = (List) stateProfileIds.get(stateCode);
						} else {
							monList = new ArrayList();
							stateProfileIds.put(stateCode, monList);
						}
				        args.clearCheckTime();
				        
						// The linear scan keeps a profile id from being listed twice for the same
						// code when a profile has several events of that code.
						boolean found = false;
						Iterator it2 = monList.iterator();
						while (it2.hasNext()) {
							if (((Integer) it2.next()).intValue() == idInt) {
								found = true;
								break;
							}
						}
						if (!found) monList.add(Integer.valueOf(idInt));
						if(stateCode == 165) {
							for (String varName : args.getVariableNames()) {
								if(VariableStore.isMonitoredVariable(varName))
									activeEventIds.add(VariableStore.getVariableId(varName));
							}
						}
						break;
					}
					case 7: {
						List monList;
						ExtraSource exSource = (ExtraSource)profile.getUsedContext(i);
						int eventCode = exSource.getCode();
						if (!hasEventProfiles(eventCode))
						{
							monList = new ArrayList();
							eventProfileIds.put(eventCode, monList);
						} 
						else monList = (List) eventProfileIds.get(eventCode);
									
						monList.add(Integer.valueOf(idInt));
						if(eventCode == 3000) {
							// The "acrmd" value is multiplied by 1,000,000, so the default of 1200
							// becomes 1,200,000,000.
							AccelMatcher awm = new AccelMatcher(this, idInt, prefs.getFloat("accMR", 3.5f), (prefs.getLong("acrmd", 1200L)*1000000L), exSource.getStringArg(0).getValue(), exSource.getStringArg(1).getValue());
							// A matcher flagged invalid is not stored, but the profile id is still
							// in eventProfileIds.
							if(!awm.invalid) 
								accelMatchers.put(idInt, awm);
						} else if(eventCode == 3001) {
							AccelMaxMatcher amm = new AccelMaxMatcher(this, idInt, exSource, prefs.getFloat("accMax", 14f));
							accelMaxMatchers.put(idInt, amm);
						} else if(eventCode == 3050) {
							String name = exSource.getStringArg(0).getValue();
							if(VariableStore.isMonitoredVariable(name)) {
								activeEventIds.add(VariableStore.getVariableId(name));
							}
						}
						break;
					}
					default:
						Logger.error("M", "bad subcontext");
						break;
				} 
			} 
		}
	}
	
	private void setCallLogMonitor(boolean on) {
		// Without READ_CALL_LOG this returns at once for both on and off, so an observer that is
		// already registered stays registered.
		if(!Utils.hasPermission(this, Manifest.permission.READ_CALL_LOG, "MssCallLogging")) return;

		if (on) {
			if (callLogWatcher == null) {
				// Only one observer is kept at a time. A second start only logs a warning.
				callLogWatcher = new DelayedContentObserver(getApplicationContext(), "CallLogObserver", 100L, new CallLogListener(this));
				contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogWatcher);
            } else Logger.warn("M", "CallLogObserver already started");
		} else {
			if (callLogWatcher != null) {
				callLogWatcher.cancel();
				contentResolver.unregisterContentObserver(callLogWatcher);
	     		callLogWatcher = null;
			} 
		}		
	}
	
	private void setPhoneMonitor(boolean start) {
        TelephonyManager tm = (TelephonyManager)SystemServices.get(this, Context.TELEPHONY_SERVICE, "M", "sspsm"); 
	    if(tm == null) {
	    	Logger.warn("M", StringResources.getString(this, 34, new Object[0])); 
	    	return;
	    }
	    
		if (start) {
			if(phoneStateListener == null) {
				phoneStateListener = PhoneStateListenerCommon.getInstance(this);
				
				PhoneHandler handler = new PhoneHandler(this);
				phoneStateListener.setHandler(handler);
				tm.listen(phoneStateListener, phoneStateFlags);			
			} else Logger.warn("M", "PhoneMonitor already started");
		} else { 
			if(phoneStateListener != null) {
				// A listen mask of 0 stops all events for this listener before it is dropped.
				tm.listen(phoneStateListener, 0);
				phoneStateListener.stop();
				phoneStateListener = null;
			}
		}
	}
	
	private boolean checkForegroundApp()
	{
		String topActivity = null;
		// neededFlags[7] gates the foreground app scan and neededFlags[6] gates the service scan.
		if(neededFlags[7]) {
			try {
				if(!ExecuteService.isVoiceActive() && !SceneManager.isRunning()) {

					String newApp;
					if(!Utils.isSimpleMode()) {
						newApp = null;
						String problemCandidate = null;

						Set newForegroundPackages = new HashSet();

						List activities = null;

					    long now = System.currentTimeMillis();

						for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
							int reasonCode = info.importanceReasonCode;
							
							String processName = info.processName;
							
							if(info.pkgList == null) {
								Logger.debug("M", info.processName+": empty package list");
								continue;
							}
							
							// importance 100 means the process runs in the foreground
							if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
									&& reasonCode==0	
									&& !processName.equals("system")
									&& !processName.contains("Service")
									&& !processName.equals(getPackageName())) { 

								for (String pkgName : info.pkgList) {
									String p = pkgName;
									
									boolean processNameMatched = false;
									// When the process name matches processNamePattern, the
									// process name replaces the package name. The class lookup
									// then uses that name with its first match removed.
									if(processNamePattern.matcher(processName).find()) {
										processNameMatched = true;
										p = processName;
									}
									
									if(p.equals("com.android.providers.contacts")) 
										p = "com.android.contacts";
									else if(p.equals("com.google.android.radar")) {
										// This holds the previous result until just after now. A
										// contacts app during a call that is not idle holds it for
										// 2000 ms and resets the retry counter.
										appCheckHoldUntil = now+1;
										continue;
									} else if(p.equals("com.android.contacts")) {
										TelephonyManager tm = (TelephonyManager) SystemServices.get(this, Context.TELEPHONY_SERVICE, "M", "cnafp");
										if(tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
											appCheckHoldUntil = now+2000;
											retryCount = 0;
											if (foregroundPackages != null) foregroundPackages.add(p);
											continue;
										}
									}
									
									boolean keepPackage;

									// A package already recorded as active is kept without
									// resolving its classes again.
									if((foregroundPackages != null && foregroundPackages.contains(p))) {
										keepPackage = true; 
									} else {
										Set classes = (Set) classesByPackage.get(processNameMatched
												? processNamePattern.matcher(processName).replaceFirst("") : p);
										
										if (classes != null) {

											if (activities == null) activities = getTopActivities();

											// first top activity of a matching class other than the current one
											Iterator j = activities.iterator();
											String className = null;
											while(j.hasNext()) {
												String candidate = ((ComponentName) j.next()).getClassName();
												if(candidate.equals(currentClass)) continue;
												if (classes.contains(candidate)) {
													className = candidate;
													break;
												} 
											}
											
											boolean packageFound = false;
											if (className == null) {
												Iterator j2 = activities.iterator();
												while(j2.hasNext()) {
													ComponentName cn = (ComponentName) j2.next();
													if(cn.getPackageName().equals(p)) {
														packageFound = true;
														break;
													}
												}
											}
										
											// This is the fallback when no listed class is among
											// the top activities but a top task belongs to the
											// package. The class comes from a HashSet, so which
											// one is chosen is not defined.
											if (className == null && packageFound) className = (String) classes.iterator().next();
										
											if(className == null) {
												keepPackage = false;
											} else if(currentClass!=null && className.equals(currentClass)) {
												keepPackage = true;
											} else {
												setCurrentTask(p, className, true);
												keepPackage = true;
												newApp = className;
											}
										} else {
											// A foreground package with no indexed classes becomes
											// the candidate. When there are several, the last one
											// seen wins.
											problemCandidate = p;
											keepPackage = true;
										}
									}
									if (keepPackage) newForegroundPackages.add(p);
								}
							}
						}

						// while the hold is active, keep the previous state unless a new app was found
						if(appCheckHoldUntil <= now || !appSetByAccessibility || newApp != null) { 
							if(newApp == null) {
								// newForegroundPackages holds package names, and it is compared here
								// against currentPackage.
								if(!newForegroundPackages.contains(currentPackage)) {
									foregroundPackages = newForegroundPackages;

									if(problemCandidate != null) {
										String candidateClass = getTopActivityClass(problemCandidate);
										
										if(currentClass == null || !currentClass.equals(candidateClass)) {
											setCurrentTask(problemCandidate, candidateClass, false); 
											newApp = candidateClass;
										}
									} else if(retryCount>1) {
										ResolveInfo ri = IntentFactory.resolveHome(getPackageManager());

										String p, a;
										if(ri == null) {
											p = "";
											a = "";
										} else {
									    	a = ri.activityInfo.name;
									    	p = ri.activityInfo.packageName;								
										}
										
										if(currentClass == null || !a.equals(currentClass)) {
											setCurrentTask(p, a, false);
											newApp = a;
										}
									}
								}
							} else {
								foregroundPackages = newForegroundPackages;
							}
						}
						
						retryCount++;
					} else {
						newApp = null;
					}
						
					topActivity = newApp;
				} else Logger.debug("M", "no app check, proxy running");
			} catch (NullPointerException ne) {
				Logger.debug("M", "null pointer checking new app");
			}
		}
	
		String label;
		if(neededFlags[6]) {
			if(haveServicesChanged()) {
				if(Utils.isSimpleMode()) {
					label = currentPackage == null ? "" : currentPackage; 
				} else {
					// When a started service appeared or vanished, the current app name, or "" if
					// there is none, is passed on in place of a missing result.
					if(topActivity == null) 
						topActivity = currentClass == null ? "" : currentClass;
					label = null;
				}
			} else label = null;
		} else {
			// Clearing startedServices makes the next haveServicesChanged call start from an empty set, so
			// every started service counts as new.
			startedServices = null;
			label = null;
		}
	
		return queueAppEvent(label, topActivity, true);
	}
	
	private void rescanVariables(boolean rewrites) {
		try
		{
			// The store is reset before scanning. If the scan throws, the error is logged and the
			// method carries on with whatever was collected.
			VariableStore.reset();
			
			Set taskerVarNames = TaskerAppWidgetConfigure.collectVariableNames(this, true);
		
    		profileStore.scanVariableUses(this, taskerVarNames, true, false);
		} 
		catch (Exception e)
		{
			Logger.error("M", "init: exception from scanForVars: "+e.toString());
		}
		
		Logger.debug("M", "rescan done");

		StringBuilder sb = new StringBuilder();
		boolean  neededChanges = false;

		for (Integer idObj : VariableStore.getNeeded()) { 
			int id = idObj;
			if(VariableStore.needsPhoneState(id)) neededChanges = true;

			if(sb.length()>0) sb.append(" ");
			sb.append(VariableStore.getBuiltInName(id));
		}

		Logger.debug("M", "needed monitor vars: "+sb.toString());
	
		if(rewrites) {
	
			Logger.debug("M", "handle variable dependent receivers");
			// The receiver is only ever enabled here, never disabled.
			if(neededChanges) {
				setReceiverEnabled(6, true);
			}
		
			registerBroadcastFilters();
		}
	}
	
	/**
	 * Returns true when a started service has appeared or vanished since the previous call. Only
	 * started services count, and at most 99 are listed. On the first call any started service
	 * gives true.
	 */
	private boolean haveServicesChanged() {
		boolean changed = false;
		Set oldActiveSet;
		
		if(startedServices == null) oldActiveSet = new HashSet();
		else oldActiveSet = startedServices;

		startedServices = new HashSet();
		
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(99); 
		
		for (ActivityManager.RunningServiceInfo next : serviceList) {
			String newPc = next.service.getPackageName();
			String newCn = next.service.getClassName();
			
			if(next.started) {
				
				ComponentName newComp = new ComponentName(newPc, newCn);
				startedServices.add(newComp);
				if(!oldActiveSet.contains(newComp)) { 
					changed = true;
				}
			}
		}

		if(!changed) {
			
			Iterator it = oldActiveSet.iterator();
			while(it.hasNext()) {
				ComponentName cn = (ComponentName)it.next();
				if(!startedServices.contains(cn)) {
					Logger.debug("M", "lost service: "+cn);
					changed = true;
					break;
				}
			}
		}

		return changed;
	}

	private List getTopActivities() {
		List activities = new ArrayList();
		// Only the top activities of the three most recent tasks are considered.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(3);
		if(tasks!=null) {
			for (Iterator it = tasks.iterator(); it.hasNext();) {
				ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) it.next();
				ComponentName top = task.topActivity;
				if (top != null) {
					// String.replace takes its text literally, so "$" here is a plain character
					// and not a regex anchor.
					ComponentName cn = new ComponentName(top.getPackageName(), top.getClassName().replace("NavigationActivity$", "DestinationActivity")); 
					activities.add(cn);
				}
			}
		}
		
		return activities;
	}
	
	private void setOffMonitors(boolean on) {
		for(int i=0; i<offMonitorIds.length; i++)
			checkStartStop(offMonitorIds[i], offMonitorPrefKeys[i], offMonitorTypes[i], on); 
	}
	
	private int getNotificationIconId() {

		String iconName = null;

		if(customNotificationIcon == null) {
			// The "ipn" id is turned into a name once and then removed, so later calls fall back
			// to "cust_notification". commit() writes synchronously.
			if(prefs.contains("ipn")) {
				int id = prefs.getInt("ipn", -1);
				
				iconName = IconNames.nameForId(id);

				SharedPreferences.Editor e = prefs.edit();
				e.remove("ipn");
				e.commit();
			}

			if(iconName==null)
				iconName = prefs.getString("cust_notification", getNotificationIconName(this));

		} else 
			iconName = customNotificationIcon;

		iconName = AttrUtil.resolveIcon(this, iconName);

		// getIdentifier returns 0 when no drawable of that name exists in the chosen package.
		return getResources().getIdentifier(iconName, "drawable", 
				Kid.isKid(this) ? 
						IntentFactory.getBasePackage()
							: getPackageName());
	}
	
	private void setClipMonitor(boolean on) {
		ClipboardManager clipboard = ClipboardHelper.get(this);
    	if (clipboard == null) return;
  
    	if(on) {
    		if(clipListener == null) {
        		Logger.debug("M", "add clip listener");
    			clipListener = new ClipListener(this);
    			clipboard.addPrimaryClipChangedListener(clipListener);
    		}
    	} else {
    		if(clipListener != null) {
        		Logger.debug("M", "remove clip listener");
    			clipboard.removePrimaryClipChangedListener(clipListener);
    			clipListener = null;
    		}
    	}
	}

	private void checkTimeMatches() {
		Iterator it = dayContexts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			ConditionTimer timeCon = (ConditionTimer)entry.getValue();
			if(timeCon.checkDue())
				signalContextChange(((Integer)entry.getKey()).intValue(), timeCon, "checkMatchTDD");
		}
		
		it = timeContexts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			AlarmHelper timeCond = (AlarmHelper)entry.getValue(); 
			boolean wasActive = timeCond.isActive();
			int conId = ((Integer)entry.getKey()).intValue();
			if(timeCond.isActiveNow(this)) {
				Profile pro = profileStore.getProfile(conId);
				if(pro != null && pro.isInstant()) {
					// An instant profile fires at most once per 60,000 ms. The stored time is
					// rounded down to the start of the minute, so a firing at 10:00:45 is stored
					// as 10:00:00 and the profile can fire again only after 10:01:00.
					// lastFiredTimes is static, so every instance shares it.
					if(!lastFiredTimes.containsKey(conId) || System.currentTimeMillis() - ((Long)lastFiredTimes.get(conId)).longValue() > 60000L)
					{
						if(activateInstant(pro, null, null)) { 
							long time = CalendarSource.startOfMinute(System.currentTimeMillis());
							
							long now = System.currentTimeMillis();
							
							if(time > now) {
								Logger.error("M", "startOfMinute "+time+" > curtime "+now);
							}
							
							lastFiredTimes.put(conId, Long.valueOf(time));
						}
					}
					else Logger.debug("M", "skip instant check, less than a minute since last");
				}
				// reset() runs whenever the condition is active, whether the profile is instant or
				// not and whether or not it fired.
				timeCond.reset();
			} else {
				// A check is dispatched only when the condition goes from active to inactive, not
				// on every pass while inactive.
				if(wasActive)
					signalContextChange(conId, timeCond, "checkMatchTDT");
			}
		}
	}
	
	private void recordNfcState(boolean init) {
		
		boolean nfcActive = false;
		
		// A missing NFC manager or adapter is recorded as NFC off.
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		if(nfcManager != null) {
			NfcAdapter adp = nfcManager.getDefaultAdapter();
			if(adp != null)
				nfcActive = adp.isEnabled();
		}
		
		setBoolVar(41, nfcActive, init);
	}
	
	private void scheduleNextAlarm() { 
		// Any earlier alarm is cancelled first, so none remains set when no next time is found.
		cancelTimeAlarm();

		synchronized(alarmLock) {
			Calendar soonestTime = CalendarSource.now();
			// This two-year time stands in until the first enabled condition gives an earlier one.
			soonestTime.add(Calendar.YEAR, 2); // default to two years in future

			boolean newEventSet = false;

			Iterator it = timedProfileIds.iterator();
			Calendar startTime = CalendarSource.now();
			while (it.hasNext()) {
				int actConId = ((Integer) it.next()).intValue();

				Calendar time = AlarmHelper.nextOccurrence(this, startTime,
						(AlarmHelper) timeContexts.get(Integer.valueOf(actConId)), 0, 0);
				soonestTime = time.getTimeInMillis() < soonestTime.getTimeInMillis() ? time
						: soonestTime;

				newEventSet = true;
			}

			if (newEventSet) {

				if ((soonestTime.getTimeInMillis() - System.currentTimeMillis()) < 0) {
					Logger.debug("M", "bug: trying to set alarm in the past "
							+ soonestTime.getTimeInMillis() + "/"
							+ System.currentTimeMillis()
							+ ", defaulting to 20 seconds in future");

					Calendar inTwentySeconds = CalendarSource.now();
					inTwentySeconds.add(Calendar.SECOND, 20);
					soonestTime = inTwentySeconds;
				}

				Intent intent = new Intent(this, ReceiverStaticInternal.class);
				intent.setAction("net.ixletro.android.tasker.ALARUM");
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
				// code and action.
				timeAlarmIntent = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				nextTimeAlarmTime = soonestTime.getTimeInMillis();

				Logger.debug("M", "set next time: "
						+ CalendarSource.formatTime(soonestTime, true)
						+ " "
						+ CalendarSource.formatTimeLocal(this, soonestTime));				

				scheduleRefreshAlarm();
			} else
				Logger.warn("M", "no next time found");
		}
	}
	
	private void recordPowerSaveState(boolean init) {
		boolean saving = false;
		if(PowerState.hasPowerSaveApi())
			saving = PowerState.isPowerSaveEnabled(PowerState.getPowerManager(this));
		else
			Logger.error("M", "recordPowerSaveState: no API");
		
		setBoolVar(43, saving, init);
	}
	
	private void cancelTimeAlarm() {
		// timeAlarmIntent and nextTimeAlarmTime are cleared together under alarmLock, so readers
		// never see one set without the other.
		synchronized (alarmLock) {
			if (timeAlarmIntent != null) {
				Logger.debug("M", "AC cancel time alarm");
				alarmManager.cancel(timeAlarmIntent);
				timeAlarmIntent = null;
				nextTimeAlarmTime = 0;
			}
		}
	}

	private void recordDeviceIdleState(boolean init) {
		boolean idle = false;
		if(PowerState.hasIdleApi())
			idle = PowerState.isDeviceIdle(PowerState.getPowerManager(this));
		else
			Logger.error("M", "recordDeviceIdleState: no API");

		setBoolVar(47, idle, init);
	}
	
	private void tidyUp() {
		Logger.debug("M", "tidyup");		
		
		updateUsbHandler(true);
		updateAssistHandler(true);
		setWebSearchEnabled(true);

		for(Integer id: ButtonTypes.getReceiverCodes()) 
			setReceiverEnabled(id.intValue(), false);

		updateReceiverState(false);
		
		Logger.debug("M", "rewrite rec");
		Utils.rewriteRecords(this, true);
		
		unregisterScreenReceiver();
		unregisterPowerReceiver();
		
		this.timeoutHandler = null;
		
		if(gattCache != null) {
			Logger.debug("M", "remove gatts");
			Iterator it = gattCache.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String)entry.getKey();
				Object g = entry.getValue();
				Logger.debug("M", "close gatt for "+key);
				GattHelper.close(g);
			}
			
			// The cache is dropped after every entry is closed, so a later tidyUp skips this
			// block.
			gattCache = null;
		}

		cancelCooldownAlarm();
		
		stopUserAbsentUpdates();
		// User-absent checks are stopped when airplane mode is off or the user is absent.
		if(!airplaneMode || !userPresent) {
			Logger.debug("M", "user-absent activities");
			stopUserAbsentChecks();			
		}
		
		this.bluetoothListener = null;
		
        Logger.debug("M", "stop monitors");
        for(int i=0; i<monitorActive.length; i++) stopMonitor(i, "tidyUp");

		Logger.debug("M", "unreg user receivers");
        Iterator it = dynamicReceivers.iterator();
        while(it.hasNext()) {  
        	ReceiverDynamicUser r = (ReceiverDynamicUser)it.next();
            unregisterReceiver(r);
        }
        // The lists are emptied after unregistering, so a second tidyUp does not unregister the
        // same receivers again.
        dynamicReceivers.clear();
        
		Logger.debug("M", "unreg internal receivers");
        it = dynamicReceivers2.iterator();
        while(it.hasNext()) {
        	ReceiverDynamic r = (ReceiverDynamic)it.next();
            unregisterReceiver(r);
        }
        dynamicReceivers2.clear();
        
        registeredActions.clear();
        Logger.debug("M", "destroy cals");
		clearCalendarSources();

		btListening = false;
		
		Logger.debug("M", "tidy up done");
	}			
	
	final void recordMasterSyncState(boolean init) {
		setBoolVar(44, ContentResolver.getMasterSyncAutomatically(), init);
	}

    private static long lastResetTime;
    static float accelSensitivity;
    static float accelThreshold;
    private static long lastTickTime;
    private static Map receiverMap = new HashMap<>();
    private static String lastMessage = "";
    private static long lastSeenTime = -1L;
    static volatile int currentLevel = -1;
    private static Map activeProviders = new HashMap<>();
    private static volatile Boolean busyFlag = false;
    static Map wifiSeenTimes = new HashMap<>();
    private static final String[] heldStateNames = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE", "MEDIA-HELD"};
    private static boolean firstRun = true;

    private Handler mainHandler;
    private Map stateProfileIds; // state code > profile ids
    LinkedList pendingIntents;
    private long absentAlarmTime;
    private Set registeredIds;
    private List receiverList;
    private List sensorList;
    private List observerList;
    private List pendingList = new ArrayList<>();
    private long lastFixTime = -2L;
    private long lastCellTime = -2L;
    private int scanCount = 0;
    private boolean stopping = false;
    private boolean paused = false;
    int wifiRetryCount = 0;
    private int wifiScanState = 0;
    private BroadcastReceiver batteryReceiver = null;
    Handler timerHandler = null;
    private PendingIntent absentIntent = null;
    private Object absentLock = new Object();

    private void updateDockActivities()
    {
        if (hasStateProfiles(80))
        {
            boolean bEnableDesk = false;
            boolean bEnableCar = false;

            // Assumes the list exists whenever a type 80 monitor is present.
            List docks = (List)stateProfileIds.get(80);
            for (Iterator dit = docks.iterator(); dit.hasNext();)
            {
                int acid = ((Integer)dit.next()).intValue();
                Profile ap = profileStore.getProfile(acid);
                // Only context types 4 to 6 are checked for a code 80 dock context.
                for (int type = 4; type <= 6; type++)
                {
                    if (ap.hasContext(type))
                    {
                        ActionArgs da = (ActionArgs)ap.getContext(type);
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

    private void setSyncStatusListener(boolean enable)
    {
        if (enable)
        {
            // The returned handle is kept so a second enable only warns and a disable can remove
            // it. A disable with no handle does nothing.
            if (syncStatusHandle == null)
                syncStatusHandle = 
                    ContentResolver.addStatusChangeListener(
                        ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,  
                        new SyncObserver(this));
            else 
                Logger.warn("M", "sync status listener already started");
        }
        else
        {
            if (syncStatusHandle != null)
            {
                ContentResolver.removeStatusChangeListener(syncStatusHandle);
                syncStatusHandle = null;
            }
        }
    }

    private boolean hasRepeatFlag() 
    { 
        // True if bit 0x10 or bit 0x400 of phoneStateFlags is set.
        return (phoneStateFlags & 0x10) > 0 || 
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
            if (!VariableStore.isReady(this))
                ;
            else
            {
                if (monitorActive[5])
                    checkForegroundApp();

                checkMatchStates(-1, new int[] { 170, 5, 3, 120, 107, 7, 4 }, true);
                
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
                if (bluetoothScanState != 0)
                    stopBtScan(true);

                // A failed wifi scan start flags monitor 170 instead, and a failed BT scan start
                // flags monitor 4.
                if (monitorActive[3] && 
                    !startWifiScan(neededFlags[0]))
                {
                    checkMatchStates(170, true);
                }

                if (monitorActive[20] &&
                    !startBluetoothScan())
                    checkMatchStates(4, true);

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
        return (phoneStateFlags & 0x400) > 0; 
    }

    private boolean needsWakeLock()
    {
        // Locked on activeProviders because its size is read while other threads may change it.
        synchronized(activeProviders)
        {
            return 
                wifiScanState != 0 || 
                bluetoothScanState != 0 ||
                activeProviders.size() > 0 ||
                cellCheckRunning;
        }
    }

    private final void scaleAlarmTimes()
    {
        if (wifiSeenTimes.size() > 0)
        {
            boolean s = userPresent;
            long fastInterval = getLocationFixMillis();
            long slowInterval = getWifiPollMillis();

            // When the user is present, times are rescaled from the location-fix interval to the
            // wifi-poll interval, and the other way round when absent.
            double from = s ? fastInterval : slowInterval;
            double to   = s ? slowInterval : fastInterval;

            long now = System.currentTimeMillis();
            
            for (Iterator it = wifiSeenTimes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry me = (Map.Entry)it.next();
                String key = (String)me.getKey();
                long oldTime = ((Long)me.getValue()).longValue();
                long oldEllapsed = now - oldTime;
                // Keeps the elapsed fraction of the interval while swapping intervals. Example:
                // from 60000, to 120000, 30000 ms elapsed becomes 60000 ms, so the entry moves to
                // now - 60000. The quotient is cut to float before scaling.
                long newTime = now - ((long)((float)(oldEllapsed / from) * to));   	        
                wifiSeenTimes.put(key, newTime);
            }
        }
    }

    private final void scaleSyncTimes()
    {
        if (btDevices.size() > 0)
        {
            boolean s = userPresent;
            long fastInterval = getLocationFixMillis();
            long slowInterval = getBtPollMillis();

            // Same rescaling as the wifi entries, but toward or from the BT poll interval, applied
            // to each timer's start time.
            double from = s ? fastInterval : slowInterval;
            double to   = s ? slowInterval : fastInterval;

            long now = System.currentTimeMillis();
            
            for (Iterator it = btDevices.values().iterator(); it.hasNext();)
            {
                ActiveTimer timer = (ActiveTimer)it.next();
                String event = timer.getName();
                long oldTime = timer.getLastSeen();
                long oldEllapsed = now - oldTime;
                double m = (float)(oldEllapsed / from);
                long newTime = now - (long)(m * to);
                Logger.debug("M", event + ": mult: " + m + " old: " + oldEllapsed + "ms new: " + (now - newTime) + "ms");
                timer.setLastSeen(newTime);
            }
        }
    }

    private void refreshUserAbsentAlarm()
    {
        synchronized (absentLock)
        {
            if (absentIntent != null)
            {
                // Fires at absentAlarmTime and does nothing while no absent intent is held.
                AlarmHelper.setAlarm(alarmManager, 
                               AlarmManager.RTC_WAKEUP, 
                               absentAlarmTime,
                               absentIntent,
                               AlarmHelper.getAlarmMode(this, firstRun), 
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

        if (bluetoothScanState != 0)
            stopBtScan(true);

        stopCellCheck();
    }

    private LocationManager getLocationManager()
    {
        LocationManager lm = locationManager;
        
        if (lm == null)
            lm = (LocationManager)SystemServices.get(this, Context.LOCATION_SERVICE, "M", "getLocalLocMan");

        if (lm == null)
            Logger.debug("M", StringResources.getString(this, 1871, new Object[0]));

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
                if (ap.getUsedContextType(e) == 7)
                {
                    ExtraSource bs = (ExtraSource)ap.getUsedContext(e);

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
                    handlePrefChange(intent);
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
        
        Logger.debug("M", "handleStart: finished handling ID " + startId, true);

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
                : y + z < x && x > 0.0F && absY < limitX && absZ < limitX ? 4 : 0.0F - y - z > x && x < 0.0F && absY < limitX && absZ < limitX ? 5 : -1;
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
        
        String cat1 = ActionRegistry.getCategoryName(whichCat1);
        if (!TextUtils.isEmpty(cat1))
            intentTempFilter.addCategory(cat1);
        
        String cat2 = ActionRegistry.getCategoryName(whichCat2);
        if (!TextUtils.isEmpty(cat2))
            intentTempFilter.addCategory(cat2);
        
        if (!TextUtils.isEmpty(scheme))
            intentTempFilter.addDataScheme(scheme);
        
        if (!TextUtils.isEmpty(type))
            try { intentTempFilter.addDataType(type); } catch (IntentFilter.MalformedMimeTypeException e) { throw new IllegalArgumentException(e); }

        intentTempFilter.setPriority(resources.getIntArray(R.array.event_priority_values)[es.getPriority()]);

        Logger.debug("M", "userIntentFilter: " + action + " c1: " + cat1 + " c2: " + cat2 + " s: " + scheme + " t: " + type);
        return intentTempFilter;
    }
    
    private Bundle getRelevantBundle(BundleSource bs, String eventPid)
    {
        Bundle bundle = null;
        if (bs.isValid())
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
        return stateVars[19][0];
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

	private static long wifiEnabledTime;
	// mount counts by data string
	static private Map mountCounts = new HashMap();
	static boolean active = false;
	private static String currentCellId = "";
	private static String lastLocationProvider = null;
	private static String lastCellInfo = null;
	private static boolean cellChangedFlag = false;

	private List missedNumbers;
	private String currentClass = null;
	private String currentPackage = "";
	private boolean clipRegistered = false;
	private boolean alarmRefreshPending = false;
	private boolean skipNextVolumeChange = false;

	/**
	 * Turns one received broadcast into a list of context events, updating states and variables on
	 * the way. Any exception is logged and the events gathered so far are returned, so the result
	 * is never null but may be partial or empty.
	 */
	private List parseSystemEvent(String action, String dataString,
								  Bundle extras, int primaryProfileId,
								  String parentIntentString) {
		List contextEvents = new ArrayList();

		try {
			parseAppEvents(action, extras, contextEvents);
			parseConnectionEvents(action, extras, contextEvents);
			parseCallEvents(action, extras, contextEvents);
			parseSensorEvents(action, extras, contextEvents);
			addMatchingPlugin(action, KeyFilters.FILTER, 426, contextEvents);
			addMatchingPlugin(action, NotifyFilters.FILTER, 444, contextEvents);
			addMatchingPlugin(action, ExtraFilters.FILTER, 427, contextEvents);
			parseMiscEvents(action, extras, contextEvents);

			// If any of the specific parsers above produced an event, the action chain below is
			// not consulted at all.
			if(!contextEvents.isEmpty())
				return contextEvents;

			if(action.equals("net.ixletro.android.tasker.NREMOM")) { // notification removed
				String notificationPackage = extras.getString("pkg"),
				       notTitle = extras.getString("android.title"),
				       notText = extras.getString("android.text"),
				       notShortText = extras.getString("android.subText"),
				       notOtherText = extras.getString("notOtherText"),
				       notCat = extras.getString("notCat");
				Logger.info("M", "xxx:notifypackage: " + notificationPackage);
				Logger.info("M", "xxx:notifycat: " + notCat);
				ExtraSource extraSource = new ExtraSource(464);
				extraSource.setAppArg(0, notificationPackage, null, IntentFactory.getAppLabel(getPackageManager(), notificationPackage));
				extraSource.setArg(1, notTitle);
				extraSource.setArg(2, notText);
				extraSource.setArg(3, notShortText);
				extraSource.setArg(4, notOtherText);
				extraSource.setArg(5, notCat);
				contextEvents.add(extraSource);
			} else if(action.equals("net.ixletro.android.tasker.NNORUM")) { // notification posted
				String notificationPackage = extras.getString("pkg"),
					   notificationClass = extras.getString("cls"),
					   notTitle = extras.getString("android.title"),
					   notText = extras.getString("android.text"),
					   notShortText = extras.getString("android.subText"),
					   notOtherText = extras.getString("notOtherText"),
					   notCat = extras.getString("notCat");
				boolean isNew = extras.getBoolean("notIsNew");

				// ignore toasts
				if(notificationClass != null && notificationClass.matches(".*Toast.*")) {
					Logger.info("M", "ignoring toast: " + notificationClass);
					return contextEvents;
				}
				ExtraSource extraSource = new ExtraSource(461);
				Logger.info("M", "xxx:notifypackage: " + notificationPackage);
				Logger.info("M", "xxx:notifyclass: " + notificationClass);
				Logger.info("M", "xxx:notifycat: " + notCat);
				Logger.info("M", "xxx:notifynew: " + isNew);
				// A notification with neither title nor text raises no event.
				if(TextUtils.isEmpty(notTitle) && TextUtils.isEmpty(notText)) {
					Logger.info("M", "ignoring notification with empty title");
					return contextEvents;
				}
				extraSource.setAppArg(0, notificationPackage, notificationClass, IntentFactory.getAppLabel(getPackageManager(), notificationPackage));
				extraSource.setArg(1, notTitle);
				extraSource.setArg(2, notText);
				extraSource.setArg(3, notShortText);
				extraSource.setArg(4, notOtherText);
				extraSource.setArg(5, notCat);
				extraSource.setArg(6, isNew);
				contextEvents.add(extraSource);
				if(notTitle == null)
					VariableStore.clear(this, 63);
				else
					VariableStore.set(this, 63, notTitle);
			} else if(action.equals("android.intent.action.DREAMING_STARTED")) {
				setBoolVar(34, true, true);
			} else if(action.equals("android.intent.action.DREAMING_STOPPED")) {
				setBoolVar(34, false, true);
			} else if(action.equals("com.samsung.pen.INSERT")) {
				handlePenInsertEvent(extras, true);
			} else if(action.equals("com.sec.android.intent.action.AIR_BUTTON")) {
				handleShowEvent(extras);
			} else if(action.equals("net.ixletro.android.tasker.TIMERY")) {
				String taskName = extras.getString("name");
				int amt = extras.getInt("amt");
				Logger.info("M", "task timer change: " + taskName + " type: " + amt);
				ExtraSource extraSource = new ExtraSource(303);
				extraSource.setArg(0, taskName);
				extraSource.setArg(1, amt);
				contextEvents.add(extraSource);
			} else if(action.equals("android.location.PROVIDERS_CHANGED")) {
				if(VariableStore.isReferenced(39)) {
					String newValue = VariableStore.readBuiltIn(this, 39);
					String lastProvVal = VariableStore.getCachedBuiltIn(39);
					// only broadcast when the value actually changed
					if(lastProvVal == null || newValue == null || !lastProvVal.equals(newValue)) {
						VariableStore.cacheBuiltIn(39, newValue);
						VariableStore.notifyBuiltInChanged(this, 39);
					}
				}
			} else if(action.equals("android.intent.action.USER_FOREGROUND")) {
				// While this user is in the foreground, state 42 holds its id; USER_BACKGROUND
				// sets it to -1.
				setIntVar(42, SystemServices.getUserId(this), true);
			} else if(action.equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
				recordDeviceIdleState(true);
			} else if(action.equals("android.os.action.POWER_SAVE_MODE_CHANGED")) {
				recordPowerSaveState(true);
			} else if(action.equals("android.intent.action.USER_BACKGROUND")) {
				setIntVar(42, -1, true);
			} else if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
				String phoneNumber = extras.getString("android.intent.extra.PHONE_NUMBER");

				// An empty or missing number is stored as "x", so the state is never empty.
				setStringVar(30, TextUtils.isEmpty(phoneNumber) ? "x" : phoneNumber, true);

			} else if(action.equals(PhantomConstants.ACTION_TRACK)) {
				Logger.info("M", "phantom ti intent");
				boolean isPlaying = false;
				if(extras == null) {
					Logger.debug("M", "no extras");
				} else {
					if(!extras.containsKey("label")) {
						Logger.debug("M", "no label");
					} else if(!extras.containsKey("playing")) {
						Logger.debug("M", "no playstate");
					} else {
						String track = extras.getString("label");
						isPlaying = extras.getBoolean("playing");
						// An empty label counts as not playing, so the track is cleared rather
						// than set to "".
						if(TextUtils.isEmpty(track))
							isPlaying = false;
						if(isPlaying)
							VariableStore.setTrack(this, track, false);
					}
				}
				if(!isPlaying)
					VariableStore.clearTrack(this, false);
			} else if(action.equals("com.android.music.playbackcomplete")) {
				VariableStore.clearTrack(this, false);
				// Completing playback forgets both the remembered title and the playing flag.
				cellChangedFlag = false;
				lastCellInfo = null;
			} else if(action.equals("com.android.music.metachanged") ||
					  action.equals("com.android.music.playstatechanged")) {
				if(extras == null) {
					Logger.debug("M", "no extras");
				} else {
					String info = extras.getString("track");
					boolean isPlaying = false;
					boolean sentVariable = false;
					if(extras.containsKey("playing")) {
						sentVariable = true;
						isPlaying = extras.getBoolean("playing");
					} else if(extras.containsKey("playstate")) {
						sentVariable = true;
						isPlaying = extras.getBoolean("playstate");
					}
					if(sentVariable) {
						if(isPlaying) {
							// Playing with no title in the broadcast falls back to the last title
							// seen on an earlier broadcast.
							if(info == null)
								info = lastCellInfo;
							if(info == null)
								Logger.debug("M", "playing but no known title");
							else
								VariableStore.setTrack(this, info, false);
						} else {
							VariableStore.clearTrack(this, false);
						}
						cellChangedFlag = isPlaying;
					} else {
						// Without any play-state extra, the title is updated only when a previous
						// title exists and the last known state was playing.
						if(lastCellInfo != null && info != null &&
						   cellChangedFlag) {
							VariableStore.setTrack(this, info, false);
						}
					}
					if(info != null) {
						lastCellInfo = info;
					}
				}
			} else if(action.equals(Intent.ACTION_ASSIST)) {
				ExtraSource extraSource = new ExtraSource(201);
				String assistPackage = "";
				if(extras != null && extras.containsKey(Intent.EXTRA_ASSIST_PACKAGE)) {
					String temp = extras.getString(Intent.EXTRA_ASSIST_PACKAGE);
					if(temp != null)
						assistPackage = temp;
				}
				// A missing assist package is sent as "".
				extraSource.setAppArg(0, assistPackage, "", "");
				contextEvents.add(extraSource);
			} else if(action.equals("android.nfc.action.ADAPTER_STATE_CHANGED")) {
				if(extras != null && extras.containsKey("android.nfc.extra.ADAPTER_STATE")) {
					int state = extras.getInt("android.nfc.extra.ADAPTER_STATE");
					// only the settled on / off states
					if(state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
						recordNfcState(true);
					}
				} else
					Logger.debug("M", action + ": no state extra");
			} else if(action.equals("mobi.beyondpod.action.PLAYBACK_STATUS")) {
				Logger.info("M", "beyondpod ps intent");
				if(extras == null) {
					Logger.debug("M", "no extras");
				} else {
					boolean playing = extras.getBoolean("playing");
					Logger.info("M", "playing: " + playing);
					if(!playing) {
						VariableStore.clearTrack(this, false);
					} else {
						String track = extras.getString("track");
						if(track == null)
							Logger.debug("M", "null track");
						else
							VariableStore.setTrack(this, track, false);
					}
				}
			} else if(action.equals("com.maxmpz.audioplayer.STATUS_CHANGED")) {
				Logger.info("M", "power amp tc intent");
				if(extras == null) {
					Logger.debug("M", "no extras");
				} else {
					if(extras.containsKey("paused")) {
						boolean paused = extras.getBoolean("paused");
						Logger.info("M", "paused: " + paused + " status: " +
							extras.getInt("status"));
						if(paused) {
							VariableStore.clearTrack(this, false);
						} else {
							// The unpaused title comes from the last TRACK_CHANGED broadcast,
							// stored in lastLocationProvider at line 334.
							if(lastLocationProvider == null) {
								Logger.debug("M", "unpaused without previous title");
							} else {
								VariableStore.setTrack(this, lastLocationProvider, false);
							}
						}
					}
				}
			} else if(action.equals("com.maxmpz.audioplayer.TRACK_CHANGED")) {
				Logger.info("M", "power amp tc intent");
				String track = null;
				if(extras == null) {
					Logger.debug("M", "no extras");
				} else {
					Bundle b = (Bundle)extras.getParcelable("track");
					if(b == null) {
						Logger.debug("M", "no track bundle");
					} else {
						if(!b.containsKey("title")) {
							Logger.debug("M", "no title key");
						} else {
							track = b.getString("title");
						}
					}
				}
				if(TextUtils.isEmpty(track)) {
					VariableStore.clearTrack(this, false);
				} else {
					VariableStore.setTrack(this, track, false);
					// Only non-empty titles are remembered for the next unpause.
					lastLocationProvider = track;
				}
			} else if(action.equals("net.ixletro.android.tasker.NWINNY")) {
				boolean fullScreen = extras.getBoolean("fscr");

				// App and window tracking reacts only to full-screen windows, when window
				// detection is supported and a profile watches the foreground app (APP-FORE). The
				// caption event below is still sent for other windows.
				if(fullScreen && Utils.isWindowDetectionSupported() && neededFlags[7]) {
					String cls = extras.getString("cls"),
						   pkg = extras.getString("pkg");
					Logger.info("M", "new window class: " + cls + " / " + pkg);
					// System UI windows do not replace the remembered foreground app.
					if(!"com.android.systemui".equals(pkg)) {
						currentPackage = pkg;
						currentClass = cls;

						// Profiles keyed in appContexts are re-evaluated only when checkAppMatches
						// reports a change.
						if(checkAppMatches(pkg, cls)) {
							applyProfileChanges(appContexts.keySet(), null);
						}
					}
				}
				String captions[] = extras.getStringArray("strgns");
				boolean absent = Utils.isEmpty((Object[])captions);
				if(hasEventProfiles(463)) {
					ExtraSource extraSource = new ExtraSource(463);
					// Only the first caption is used, or "" when there is none.
					extraSource.setArg(0, absent ? "" : captions[0]);
					extraSource.setArg(1, fullScreen ? 2 : 1);
					contextEvents.add(extraSource);
				}

				if(VariableStore.isReferenced(103)) {
					if(absent)
						VariableStore.clear(this, 103);
					else
						VariableStore.set(this, 103, captions[0]);
				}
			} else if(action.equals("net.ixletro.android.tasker.ACCESSY")) {
				int event = extras.getInt("acct");
				String cls = extras.getString("cls");

				String captions[] = extras.getStringArray("strgns");
				boolean getChecked = extras.getBoolean("ckd");
				Logger.info("M", "*** access: " + MyAccessibilityService.eventTypeName(event) +
					":  cls: " + cls +
					" ckd: " + getChecked + " txt: " +
					Utils.join(captions, ", "));

				// Only accessibility event types 1 and 2 go on. Type 1 maps to arg 1, anything
				// else here to 2, and checked maps to 2, unchecked to 1.
				if(event != 2 &&
				   event != 1) {
					Logger.warn("M", "unknown accessibility event type");
					return contextEvents;
				}

				int code = ButtonTypes.fromClassName(cls);
				if(code == 99) {
					Logger.info("M", "unknown button type: " + cls);
					return contextEvents;
				}
				ExtraSource extraSource = new ExtraSource(462);
				extraSource.setArg(0, Utils.isEmpty((Object[]) captions) ? "" : captions[0]);
				extraSource.setArg(1, code);
				extraSource.setArg(2, event == 1 ? 1 : 2);
				extraSource.setArg(3, getChecked ? 2 : 1); // checked
				contextEvents.add(extraSource);
			} else if(action.equals(StateConstants.ACTION)) {
				if(extras.containsKey(StateConstants.EXTRA_STATE)) {
					ExtraSource extraSource = new ExtraSource(424);
					// true maps to 0 and false maps to 1, the same order as at line 451.
					extraSource.setArg(0, extras.getBoolean(StateConstants.EXTRA_STATE) ? 0 : 1);
					contextEvents.add(extraSource);
				} else {
					Logger.warn("M", "got action " + action + " but no state extra " + StateConstants.EXTRA_STATE);
				}
			} else if(ButtonTypes.handlesAction(action)) {
				parseButtonEvent(action, extras, contextEvents);
			} else if(action.equals("net.ixletro.android.tasker.NOTORUM")) {
				// notification tapped
				ExtraSource extraSource = new ExtraSource(2000);
				String title = extras.getString("title"),
						pkg = extras.getString("pkg");
				Logger.info("M", "xxx:notifyclicktitle: " + title);
				Logger.info("M", "xxx:notifyclickpackage: " + pkg);
				extraSource.setAppArg(0, pkg, "", IntentFactory.getAppLabel(getPackageManager(), pkg));
				extraSource.setArg(1, title);
				contextEvents.add(extraSource);
			} else if(action.equals("net.ixletro.android.tasker.QSORUM")) {
				// quick setting tapped
				ExtraSource extraSource = new ExtraSource(2050);
				String title = extras.getString("title");

				extraSource.setArg(0, title);
				contextEvents.add(extraSource);
			} else if(action.equals("net.ixletro.android.tasker.FCHANGUM")) {
				// The event id comes from the broadcast itself, with the data string as its only
				// arg.
				ExtraSource extraSource = new ExtraSource(extras.getInt("sEventType"));
				extraSource.setArg(0, dataString);
				contextEvents.add(extraSource);
			} else if(action.equals("com.usk.app.notifymyandroid.NEW_NOTIFICATION")) {  // NMA
				ExtraSource extraSource = new ExtraSource(448);
				String name = extras.getString("app");
				if(name == null)
					name = "";
				String message = extras.getString("desc");
				if(message == null)
					message = "";
				String priority = extras.getString("priority");
				if(priority == null)
					priority = "";
				String eventName = extras.getString("event");
				if(eventName == null)
					eventName = "";

				// The event name goes in arg 1 and the message in arg 2. A missing field becomes
				// "", never null.
				extraSource.setArg(0, name);
				extraSource.setArg(2, message);
				extraSource.setArg(3, priority);
				extraSource.setArg(1, eventName);
				contextEvents.add(extraSource);
			} else if(
				action.equals("com.ventel.android.radardroid.action.STATUS_CHANGED")) {
				if(extras.containsKey("com.ventel.android.radardroid.intent.extra.STATUS")) {
					boolean newStatus = extras.getBoolean("com.ventel.android.radardroid.intent.extra.STATUS");
					ExtraSource extraSource = new ExtraSource(445);
					extraSource.setArg(0, newStatus ? 0 : 1); // enabled/disabled
					contextEvents.add(extraSource);
				} else {
					Logger.debug("M", action + ": no status extra");
				}
			} else if(action.equals("net.ixletro.android.tasker.VCLEARUM") ||
					  action.equals("net.ixletro.android.tasker.VSETUM")) {
				// VSETUM and VCLEARUM share this path. The prior value is read only for a set.
				boolean set = action.equals("net.ixletro.android.tasker.VSETUM");
				String vName = extras.getString("vname");
				String priorVInfo = null, priorVal = null;

				if(VariableStore.hasAlias(vName)) {
					priorVInfo = VariableStore.getAlias(vName);
				}
				ExtraSource fes = new ExtraSource(set ? 3050 : 3060);

				fes.setArg(0, vName);
				String sceneName = extras.getString("sc");
				if(sceneName == null) {
					if(set) {
						priorVal = VariableStore.getValue(this, vName);
						fes.setArg(1, priorVal);
					}
					contextEvents.add(fes);
					Set updatedScenes = new HashSet();
					// For every event id with profiles listed in stateProfileIds, the id is recorded
					// when any profile's slot 4 to 6 refers to the variable or its alias. The
					// break leaves only the slot loop, so the remaining profiles are still
					// checked.
					for(int c : ArgHelper.textArgCodes) {
						Integer key = c;
						if(stateProfileIds.containsKey(key)) {
							// check each profile
							for(Integer id : (List<Integer>)stateProfileIds.get(key)) {
								Profile profile = profileStore.getProfile(id.intValue());
								for(int at = 4; at <= 6; at++) {
									if(!profile.hasContext(at))
										continue;
									ActionArgs actionArgs = (ActionArgs)profile.getContext(at);

									if(actionArgs.referencesVariable(vName) ||
										(priorVInfo != null && actionArgs.referencesVariable(priorVInfo))) {
										updatedScenes.add(key);
										break;
									}
								}
							}
						}
					}
					if(hasStateProfiles(143) &&
					   vName.equals(VariableStore.getBuiltInName(77))) {
						setStringVar(29, ExecuteService.getTimerState(), false);
						updatedScenes.add(143);
					}

					handleStateChanges(updatedScenes, true);

					SceneManager.onVariableChange(this, vName, priorVal);

					// The alias is notified only when handling the plain name returns false.
					if(!onVariableChanged(vName)) {
						if(priorVInfo != null) {
							onVariableChanged(priorVInfo);
						}
					}
				} else {
					// A scene-local variable only updates that scene; no profile checks or state
					// changes follow.
					SceneManager.onSceneVariableChange(this, sceneName, vName, null);
				}
			} else if(action.equals("net.ixletro.android.zoom.ACTION_CLICK")) {
				Uri uri = Uri.parse(dataString);
				String scheme = uri.getScheme();
				if(scheme != null && scheme.equals("widget")) {
					String widget = uri.getAuthority();
					String element = uri.getLastPathSegment();
					Logger.info("M", "widget: " + widget + " element: " + element);
					ExtraSource extraSource = new ExtraSource(3071);
					extraSource.setArg(0, widget);
					extraSource.setArg(1, element);
					contextEvents.add(extraSource);
				} else {
					Logger.warn("M", "bad scheme: " + scheme);
				}
			} else if(action.equals("android.provider.Telephony.SMS_RECEIVED") ||
					  action.equals("android.intent.action.DATA_SMS_RECEIVED")) {
				boolean isData = action.equals("android.intent.action.DATA_SMS_RECEIVED");
				if(parentIntentString == null) {
					Logger.warn("M", action + ": no orig intent");
					return contextEvents;
				}
				// Flag 1 is Intent.URI_INTENT_SCHEME. The extras are put back on the rebuilt
				// intent so SmsCompat can read the message parts from it.
				Intent intent = Intent.parseUri(parentIntentString, 1);
				if(intent == null) {
					Logger.debug("M", "null original intent");
					return contextEvents;
				}
				intent.putExtras(extras);
				if(!SmsCompat.isSupported()) {
					Logger.warn("M", "no get messages func");
					return contextEvents;
				}
				SmsMessage[] messages = SmsCompat.getMessages(intent);
				if(messages == null) {
					Logger.debug("M", action + ": null messages");
					return contextEvents;
				}
				Logger.info("M", "got " + messages.length + " messages");
				StringBuilder body = new StringBuilder();
				String origin = null;
				byte[] dataBytes = null;
				for(int index = 0; index < messages.length; index++) {
					SmsMessage message = messages[index];
					if(isData) {
						// concatenate the user data of all parts
						try {
							byte[] userData = message.getUserData();
							if(userData == null) {
								Logger.debug("M", "data SMS: null userdata");
							} else if(dataBytes == null) {
								dataBytes = userData;
							} else {
								// User data of the parts is joined in arrival order. For example,
								// parts of 10 and 6 bytes give 16 bytes, first part first.
								byte[] joined = new byte[dataBytes.length + userData.length];
								System.arraycopy(dataBytes, 0, joined, 0, dataBytes.length);
								System.arraycopy(userData, 0, joined, dataBytes.length, userData.length);
								dataBytes = joined;
							}
							Logger.info("M", " have " + dataBytes.length + " bytes");
						} catch(Exception e) {
							Logger.info("M", "dataSMSReceived", e);
						}
					} else {
						String messageBody = message.getMessageBody();
						if(messageBody == null)
							Logger.debug("M", "smsReceived: skipping null body part at index " + index);
						else
							body.append(messageBody);
					}
					// the first part's sender is used for the whole message
					String originatingAddress = message.getOriginatingAddress();
					// Once a sender is known it is kept for the rest of the parts, so the first
					// non-null address wins and later differing addresses are only logged.
					if(origin != null) {
						if(originatingAddress != null && !origin.equals(originatingAddress)) {
							Logger.debug("M", "differing origin at index " + index + " " +
								originatingAddress + " previous " + origin);
						}
						originatingAddress = origin;
					}
					origin = originatingAddress;
				}
				ExtraSource extraSource = null;
				if(isData) {
					// Flag 0 is Base64.DEFAULT, so long payloads come out wrapped with line
					// breaks.
					String encoded = Base64.encodeToString(dataBytes, 0);
					Logger.info("M", "converted data to base64: " + encoded);
					if(encoded == null) {
						Logger.debug("M", "dataSMS: failed base64 encode");
					} else {
						int port = -1;
						Uri uri = intent.getData();
						if(uri == null) {
							Logger.debug("M", "dataSMS: no uri to extract port, default to 0");
						} else {
							port = uri.getPort();
							if(port == -1)
								Logger.debug("M", "dataSMS: no port in uri " + uri);
						}
						// A data SMS raises an event only when its data URI carries an explicit
						// port.
						if(port != -1) {
							extraSource = new ExtraSource(8);
							extraSource.setArg(0, origin);
							extraSource.setArg(1, port);
							extraSource.setArg(2, encoded);
						}
					}
				} else {
					extraSource = buildSmsEvent(2, origin, body.toString());
				}
				if(extraSource != null)
					contextEvents.add(extraSource);
			} else if(action.equals("net.ixletro.android.tasker.SMSUM")) {
				ExtraSource extraSource = buildSmsEvent(extras.getInt("acct"), extras.getString("num"), extras.getString("bdy"));
				if(extraSource != null)
					contextEvents.add(extraSource);
			} else if(action.equals("org.openintents.audio.action_volume_update")) {
				skipNextVolumeChange = true;
			} else if(action.equals(UiModeManager.ACTION_ENTER_CAR_MODE) ||
					  action.equals(UiModeManager.ACTION_EXIT_CAR_MODE) ||
					  action.equals(UiModeManager.ACTION_ENTER_DESK_MODE) ||
					  action.equals(UiModeManager.ACTION_EXIT_DESK_MODE)
					  ) {
				VariableStore.notifyBuiltInChanged(this, 90);
			} else if(action.equals("android.media.VOLUME_CHANGED_ACTION")) {
				// A volume_update broadcast sets skipNextVolumeChange, and only the very next
				// VOLUME_CHANGED_ACTION is swallowed. Repeats with an unchanged value are dropped
				// too.
				if(skipNextVolumeChange) {
					// the next volume change after a volume update is skipped
					skipNextVolumeChange = false;
				} else {
					int type = extras.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
					int prev = extras.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1),
						val = extras.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
					if(prev != val) {
						String volValue = VariableStore.getVolumeVarName(type);
						if(volValue == null) {
							Logger.info("M", action + ": unknown audio stream: " + type);
							return contextEvents;
						}
						VariableStore.notifyChanged(this, volValue);
					}
				}
			} else if(action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
				int newState = extras.getInt("android.bluetooth.headset.extra.STATE");

				// Headset state 2 counts as connected and 0 as disconnected. This branch only logs
				// and changes no state.
				boolean connect = newState == 2;
				if(connect ||
				   newState == 0) {
					BluetoothDevice btDevice =
						(BluetoothDevice)extras.getParcelable("android.bluetooth.device.extra.DEVICE");
					Logger.info("M", "received " + action + " " + new ActiveTimer(btDevice, connect).describe() +
						" connect: " + connect);
				}
			} else if(action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
				int state = extras.getInt("android.media.extra.SCO_AUDIO_STATE");
				Logger.info("M", "received " + action + "state: " + state);
			} else if(action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) {
				int newState = extras.getInt("android.bluetooth.a2dp.extra.SINK_STATE");
				// Sink states 2 and 4 count as connected and 0 as disconnected. Any other state is
				// ignored.
				boolean connect = newState == 2 || newState == 4;
				if(connect ||
				   newState == 0) {
					BluetoothDevice btDevice =
						(BluetoothDevice)extras.getParcelable("android.bluetooth.device.extra.DEVICE");
					Logger.info("M", "received " + action + " " + new ActiveTimer(btDevice, connect).describe() +
						" connect: " + connect);
					handleBtConnect(btDevice, connect, action);
				} else {
					Logger.info("M", "ignore uninteresting sink state" + newState);
				}

			} else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
					  action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					  ) {
				BluetoothDevice btDevice =
					(BluetoothDevice)extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				boolean connect = !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				handleBtConnect(btDevice, connect, action);
			} else if(action.equals("net.ixletro.android.tasker.MCALLMYUM")) {
				ExtraSource extraSource = new ExtraSource(2003);
				String fromNumber = extras.getString("num");

				extraSource.setArg(0, fromNumber);
				contextEvents.add(extraSource);
			} else if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
				int state = extras.getInt("wifi_state");
				// only the settled enabled / disabled states
				if(state == WifiManager.WIFI_STATE_ENABLED ||
				   state == WifiManager.WIFI_STATE_DISABLED) {
					VariableStore.notifyBuiltInChanged(this, 101);
				}
			} else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				handleConnectivityChange(true);
			} else if(action.equals("android.intent.action.MEDIA_REMOVED")) {
				ExtraSource extraSource = new ExtraSource(136);
				contextEvents.add(extraSource);
			} else if(action.equals(Intent.ACTION_POWER_CONNECTED) ||
					  action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				// Plugging or unplugging power while disabled re-evaluates which monitors keep
				// running, because readPrefLevel depends on charging.
				if(!isEnabled()) {
					setOffMonitors(action.equals(Intent.ACTION_POWER_CONNECTED));
				}
				Logger.info("M", "action: " + action);
				handleBatteryState((Bundle)null, true);
			} else if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int retLevel = handleBatteryState(extras, true);
				int health = extras.getInt("health", -1);
				int status = extras.getInt("status", -1);
				Logger.info("M", "temp: " + extras.getInt("temperature", -1));

				// A primary profile can override level, status and health through its own values
				// 0, 1 and 2. Integer.MIN_VALUE means no value, and then no event is raised for
				// that item.
				if(primaryProfileId != -1) {
					Profile profile = profileStore.getProfile(primaryProfileId);
					retLevel = profile.getInt(0, retLevel);
					status = profile.getInt(1, status);
					health = profile.getInt(2, health);
				}

				Logger.info("M", action + ": ret level: " + retLevel);
				if(retLevel != Integer.MIN_VALUE) {
					Logger.info("M", "add event");
					contextEvents.add(new ExtraSource(203));
				}
				if(health != Integer.MIN_VALUE) {
					// overheat
					if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
						contextEvents.add(new ExtraSource(206));
					}
				}
				Logger.info("M", "status: " + status);
				if(status != Integer.MIN_VALUE) {
					// full
					if(status == BatteryManager.BATTERY_STATUS_FULL) {
						contextEvents.add(new ExtraSource(205));
					}
				}
			} else if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
				ExtraSource fes = new ExtraSource(453);
				String appName = IntentFactory.getAppLabel(getPackageManager(), getPackageName());
				fes.setArg(0, appName);
				contextEvents.add(fes);
				Logger.info("M", action + ": pkg: " + getPackageName() + " lab: " + appName);
			} else if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				boolean replacing = false;
				if(extras.containsKey(Intent.EXTRA_REPLACING)) {
					// the extra may come as a boolean or an int
					Object extra = extras.get(Intent.EXTRA_REPLACING);
					if(extra.getClass() == Boolean.TYPE ||
					   extra.getClass() == Boolean.class) {
						replacing = extras.getBoolean(Intent.EXTRA_REPLACING);
					} else {
						replacing = extras.getInt(Intent.EXTRA_REPLACING, 0) != 0;
					}
				}
				ExtraSource fes;
				if(replacing)
					fes = new ExtraSource(453);
				else
					fes = new ExtraSource(450);
				fes.setArg(0, IntentFactory.getAppLabelFromData(getPackageManager(), dataString));
				contextEvents.add(fes);
				if(replacing) {
					String packageName = IntentFactory.getPackageFromData(dataString);
					if(packageName != null) {
						List conditions = CodeNames.findUses(CodeType.Condition, packageName),
							 events = CodeNames.findUses(CodeType.Event, packageName);
						if(conditions != null || events != null) {
							DelayedEventHandler delayedEventHandler =
								new DelayedEventHandler(this, conditions, packageName, events);
							// After a replacement, packages used by conditions or events are
							// handled again after 1000 ms.
							delayedEventHandler.sendEmptyMessageDelayed(0, 1000L);
						}
					}
				}
			} else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// For example, "package:com.example.app" gives "com.example.app".
				String packageName = Uri.parse(dataString).getSchemeSpecificPart();
				ExtraSource extraSource = new ExtraSource(451);
				extraSource.setArg(0, packageName);
				contextEvents.add(extraSource);
			} else if(action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
				contextEvents.add(new ExtraSource(135));
			} else if(action.equals("net.ixletro.android.tasker.SMSEY")) {
				ExtraSource extraSource;
				if(extras.getInt("rcvres") == -1)
					extraSource = new ExtraSource(2005);
				else
					extraSource = new ExtraSource(2010);
				// Only the first "tel:" prefix is removed from the data string.
				extraSource.setArg(0, dataString.replaceFirst("tel:", ""));
				contextEvents.add(extraSource);
			} else if(action.equals("android.intent.action.HEADSET_PLUG")) {
				handleHeadsetChange(extras, true);
			} else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// Counts grow per data string and are never decreased here. For example, the first
				// mount of a path gives 1 and a second mount of the same path gives 2.
				String volumeLabel = Utils.mountLabel(dataString, prefs.getString("mtit", ".ttl"));
				int mountCount;
				if(MonitorService.mountCounts.containsKey(dataString))
					mountCount = ((Integer)MonitorService.mountCounts.get(dataString)).intValue() + 1;
				else
					mountCount = 1;
				MonitorService.mountCounts.put(dataString, mountCount);
				// Monitor 7 is always stopped but restarted only if it is wanted.
				stopMonitor(7, "hpr");
				if(monitorActive[7])
					startMonitor(7);

				// Widgets are refreshed on the first mount of a path, or on every mount while
				// widget instances exist. Package lookups are refreshed only on the first mount.
				if(TaskerAppWidgetProvider.hasInstances() ||
					mountCount == 1)
					TaskerAppWidgetConfigure.refreshWidgets(this);
				if(mountCount == 1) {
					PackageManager pm = getPackageManager();
					if(pm != null) {
						ActionRegistry.refresh(pm);
						ButtonTypes.refresh(pm);
					}
				}

				ExtraSource extraSource = new ExtraSource(134);
				extraSource.setArg(0, volumeLabel);
				extraSource.setArg(1, mountCount);
				contextEvents.add(extraSource);
			} else if(action.equals(Intent.ACTION_DOCK_EVENT)) {
				handleDockEvent(extras, true);
			} else if(action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				contextEvents.add(new ExtraSource(429));
			} else if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
				// Attach is checked at once and detach after 1000 ms, and UMS follows the same
				// pattern. active records the last UMS state.
				runDelayedChecks(true, 0L);
			} else if(action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				runDelayedChecks(true, 1000L);
			} else if(action.equals("android.intent.action.UMS_CONNECTED")) {
				active = true;
				runDelayedChecks(true, 0L);
			} else if(action.equals("android.intent.action.UMS_DISCONNECTED")) {
				active = false;
				runDelayedChecks(true, 1000L);
			} else {
				if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
					// A missing state extra is treated as false.
					if(extras.containsKey("state"))
						setBoolVar(5, extras.getBoolean("state", false), true);
					else {
						Logger.info("M", "airplane mode intent without state, assume 0");
						setBoolVar(5, false, true);
					}
					VariableStore.notifyBuiltInChanged(this, 0);
				} else if(action.equals("android.intent.action.HDMI_PLUGGED")) {
					if(extras.containsKey("state")) {
						setBoolVar(37, extras.getBoolean("state", false), true);
					} else {
						Logger.info("M", "HDMI plugged intent without state, assume false");
						setBoolVar(37, false, true);
					}
				} else if(action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
					ArrayList<String> activeTether =
							extras.getStringArrayList("activeArray"),
							availTether =
							extras.getStringArrayList("availableArray");
					boolean wifi = false, bt = false, usb = false;

					// Active and available tether lists set the same flags. Wlan entries count
					// only on the modern tether API; otherwise Wi-Fi comes from the access point
					// query below.
					for(String s : activeTether)
						if(s.startsWith("rndis"))
							usb = true;
						else if(s.startsWith("bt-pan"))
							bt = true;
						else if(s.contains("wlan")) {
							if(Utils.isModernTetherApi())
								wifi = true;
						} else
							Logger.debug("M", "unknown active tether device: " + s);
					for(String s : availTether)
						if(s.startsWith("rndis"))
							usb = true;
						else if(s.startsWith("bt-pan"))
							bt = true;
						else if(s.contains("wlan")) {
							if(Utils.isModernTetherApi())
								wifi = true;
						} else
							Logger.debug("M", "unknown available tether device: " + s);
					if(!Utils.isModernTetherApi()) {
						wifi = Utils.isWifiApEnabled(this);
					}
					String newValue = VariableStore.tetherValue(wifi, usb, bt);
					boolean alreadyLocal = activeEventIds.contains(86);
					// An empty tether value clears the variable instead of setting "".
					if(newValue.length() > 0) {
						VariableStore.setVariable(this, VariableStore.getBuiltInName(86),
							newValue, alreadyLocal, null, "MtetherStateChange");
					} else {
						VariableStore.clearVariable(this, VariableStore.getBuiltInName(86),
							false, true, alreadyLocal, null);
					}
				} else if(action.equals("android.media.RINGER_MODE_CHANGED")) {
					VariableStore.notifyBuiltInChanged(this, 72);
				} else if(action.equals("net.ixletro.android.tasker.NSI.ACTION_FILTER_CHANGED")) {
					int lastFilter = extras.getInt("last");
					int newFilter = extras.getInt("new");
					// A change between filters 1 and 2 also announces 72.
					if((lastFilter == 2 &&
						newFilter == 1) ||
					   (lastFilter == 1 &&
						newFilter == 2)) {
						Logger.info("M", "send set broadcast for silent mode (backwards compat)");
						VariableStore.notifyBuiltInChanged(this, 72);
					}
					VariableStore.notifyBuiltInChanged(this, 46);
				} else if(action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
					contextEvents.add(new ExtraSource(422));
				} else if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
					updateKeyboardState(true);
				} else if(action.equals(Intent.ACTION_SEARCH_LONG_PRESS)) {
					contextEvents.add(new ExtraSource(216));
				} else if(action.equals(Intent.ACTION_CAMERA_BUTTON)) {
					contextEvents.add(new ExtraSource(215));
				} else if(action.equals(Intent.ACTION_DATE_CHANGED)) {
					contextEvents.add(new ExtraSource(300));
				} else if(action.equals(Intent.ACTION_TIME_CHANGED)) {
					contextEvents.add(new ExtraSource(302));
				} else if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					contextEvents.add(new ExtraSource(304));
				} else if(action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
					int newState = extras.getInt("android.bluetooth.adapter.extra.STATE");
					if(newState == BluetoothAdapter.STATE_OFF && expireBtConnections(-1)) {
						checkMatchStates(3, true);
					}
					if(activeEventIds.contains(3)) {
						VariableStore.notifyBuiltInChanged(this, 3);
					}
					if(hasStateProfiles(2)) {
						setBoolVar(32, newState == BluetoothAdapter.STATE_ON, true);
					}
				} else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
					if(alarmRefreshPending) {
						// alarmRefreshPending marks a screen-off caused by releasing the dim
						// wakelock. That broadcast is skipped once, and line 959 clears the flag
						// whether or not it was skipped.
						Logger.info("M", "ignore screen off, just turned off dim wakelock");
					} else {
						// Despite the name, wasActive is true when the service was already
						// disabled. So the monitor shutdown below runs only on a real transition
						// from enabled to disabled, and a repeated screen-off stops nothing twice.
						boolean wasActive = !isEnabled();
						contextEvents.add(new ExtraSource(210));
						setEnabledState(false);
						setUserPresent(false);
						setBoolVar(27, false, true);
						if(!wasActive) {
							if(activeEventIds.contains(70)) {
								VariableStore.notifyBuiltInChanged(this, 70);
							}

							boolean isPowered = isCharging();

							stopMonitor(5, "screenOff");
							// The three offMonitor arrays are read by the same index. A monitor is
							// stopped only when readPrefLevel returns 0 for its preference, type
							// and the current charging state.
							for(int f = 0; f < offMonitorIds.length; f++)
								if(readPrefLevel(offMonitorPrefKeys[f],
										 offMonitorTypes[f],
										 isPowered) == 0)
									stopMonitor(offMonitorIds[f], "screenOff");
							if(ActionFeatures.isAvailable() && Settings.isClockAlarmWhenOff(this)) {
								restartCalendars("screenOff");
								refreshCooldownAlarm("screenOff");
							}
						}
					}
					alarmRefreshPending = false;
				} else if(action.equals(Intent.ACTION_SCREEN_ON)) {
					// This is read before setEnabledState(true), so it tells whether the screen
					// already counted as on.
					boolean wasActive = isEnabled();
					// clipRegistered marks a screen-on caused by taking the dim wakelock. That
					// broadcast is skipped once and the flag is cleared at line 995.
					if(clipRegistered) {
						Logger.info("M", "ignore screen on, just turned on dim wakelock");
					} else {
						contextEvents.add(new ExtraSource(208));
						setEnabledState(true);
						setBoolVar(27, true, true);

						if(PowerHelper.isUnlocked(this)) {
							// Monitors are restarted only when the screen was not already on, and
							// only ones that are wanted (monitorActive) but not yet running.
							if(wasActive) {
								Logger.info("M", "not starting monitors, screen was already on");
							} else {
								if(monitorActive[5] && !isMonitorStarted(5))
									startMonitor(5);
								for(int i : offMonitorIds)
									if(monitorActive[i] && !isMonitorStarted(i))
										startMonitor(i);
							}
						} else {
							setUserPresent(true);
						}

						if(!wasActive) {
							if(activeEventIds.contains(70)) {
								VariableStore.notifyBuiltInChanged(this, 70);
							}
							TaskerAppWidgetConfigure.applyTimerAction(this, SetTimeMode.Update, null, null);
						}
						if(ActionFeatures.isAvailable() && Settings.isClockAlarmWhenOff(this)) {
							restartCalendars("screenOn");
							refreshCooldownAlarm("screenOn");
							refreshUserAbsentAlarm();
						}
					}
					clipRegistered = false;
				} else if(action.equals(Intent.ACTION_USER_PRESENT)) {
					setEnabledState(true);
					setUserPresent(true);
					contextEvents.add(new ExtraSource(1000));
				} else if(action.equals("net.ixletro.android.tasker.GESTRUM")) {
					contextEvents.add(new ExtraSource(3000));
				} else if(action.equals("net.ixletro.android.tasker.SHAKUM")) {
					contextEvents.add(new ExtraSource(3001));
				} else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					Logger.info("M", "******************** GOT BOOT EVENT *************************");
					contextEvents.add(new ExtraSource(411));
				} else if(action.equals(Intent.ACTION_SHUTDOWN)) {
					Logger.info("M", "-------------------- SHUTDOWN -------------------------");
					// Active profiles are prepared and run one last time before tidyUp, and the
					// shutdown event is still returned.
					for(Profile p : (LinkedList<Profile>)activeProfiles)
						p.deactivate();

					runProfiles(profileStore, activeProfiles, true, true);
					tidyUp();
					contextEvents.add(new ExtraSource(413));
				} else if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {
					KeyEvent keyEvent = (KeyEvent)extras.get(Intent.EXTRA_KEY_EVENT);
					int eventAction = keyEvent.getAction();
					int keyCode = keyEvent.getKeyCode();
					Logger.info("M", "MEDIA BUTTON: action " + Utils.keyActionName(eventAction) + " code " + keyCode);
					int queryEventId = -1;
					switch(keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						queryEventId = 13;
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						queryEventId = 18;
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						queryEventId = 15;
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						queryEventId = 14;
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						queryEventId = 16;
						break;
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						queryEventId = 17;
						break;
					default:
						Logger.debug("M", "unknown media button, code " + keyCode);
						break;
					}
					if(queryEventId != -1) {
						// key down counts presses, key up resets
						if(eventAction == 0) {
							setIntVar(queryEventId, Utils.parseInteger(getCachedArgs(queryEventId)[0]).intValue() + 1, true);
						} else if(eventAction == 1) {
							setIntVar(queryEventId, 0, true);
						}
					}
				} else if(action.equals("android.intent.action.WALLPAPER_CHANGED")) {
					contextEvents.add(new ExtraSource(460));
				} else
					Logger.warn("M", "unexpected event action: " + action);
			}
		} catch(Exception e) {
			Logger.warn("M", "parseSystemEvent: " + action + " / " + dataString, e);
		}
		return contextEvents;
	}

	private static final String MONITOR_LOG_TAG = "M";

	private static long staticTimestamp;

	private static volatile String recordedCellId = null;

	private static Map btConnections = new HashMap();

	private static final int[] colorValues = { 0, -16777216, -10066330, -5592406, -1, -3407872, -30720, -10053376, -16737844,
			-8947849 };

        // Fifty slots, matching the highest index 49 read in the state check. Each slot stays null
        // until it is filled.
	// master list of watched variables
	static String[][] stateVars = new String[50][];

	private static final Object activeLock = new Object();

	/**
	 * The sensor arrays are indexed in step by sensor index and hold ten entries each, matching
	 * sensorListeners and sensors; indices 1 and 2 share the accelerometer 'when off' key.
	 */
	private static final String[] sensorWhenOffKeys = { "stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
			"pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff" };

	long accelStartTimestamp;

	private List missedTexts;

	long accelTimestamp = -1;
	Handler proxHandler = null;

	/**
	 * For each active profile with an enter task, builds a new task holding only the actions whose
	 * code is in stateCodes, at priority +2002. A profile gets a task here even when none of its
	 * actions match.
	 */
	private List collectActiveTasks(Set stateCodes)
	{
		List tasks = new ArrayList();
		for(int i = 0; i < activeProfiles.size(); i++)
		{
			Profile p = (Profile)activeProfiles.get(i);
			int taskId = p.getTaskId(0);
			if(taskId != -1)
			{
				Task task = profileStore.getTask(taskId).copy();

				Task triggerTask = ProfileStore.newTask();
				triggerTask.setPriority(p.getPriority() + 2002);

				for(TaskAction act : task.getActions())
				{
					if(stateCodes.contains(act.getCode()))
						triggerTask.addAction(act);
				}

				tasks.add(triggerTask);
			}
		}
		return tasks;
	}

	/**
	 * Profiles failing canActivate are dropped. The rest are sorted before being appended, so
	 * activeProfiles receives them in comparator order. Profiles already in prevActive are
	 * re-added silently, with no log, notification or enter task.
	 */
	private List activateProfiles(Set ids, List prevActive, long now)
	{
		Iterator pi = ids.iterator();

		List newProfiles = new ArrayList();

		while(pi.hasNext())
		{
			Profile p = profileStore.getProfile(((Integer)pi.next()).intValue());
			if(canActivate(p))
				newProfiles.add(p);
		}

		List enterTasks = new ArrayList();

		Collections.sort(newProfiles, new ProfileComparator(this));
		for(int i = 0; i < newProfiles.size(); i++)
		{
			Profile p = (Profile)newProfiles.get(i);

			boolean previouslyActive = prevActive != null && containsProfile(p, prevActive);

			if(!previouslyActive)
				lastFiredTimes.put(p.getId(), now);

			activeProfiles.add(p);
			if(!previouslyActive)
			{
				Logger.debug(MONITOR_LOG_TAG, "profile -> active: " + p.getName());
				RunLog.record(this, prefs, RunKind.Active, p);
				notifyProfileChange(p, false, "enlist");

				int enterTaskId = p.getTaskId(0);
				if(enterTaskId != -1)
				{
					Task enterTask = profileStore.getTask(enterTaskId);
					enterTask.setPriority(p.getPriority());

					// The settings snapshot is taken before the enter task is queued, so it
					// records the values from before the task runs.
					if(p.restoresSettings())
						snapshotSystemSettings(profileStore.getTask(enterTaskId));

					if(p.passesProfileId())
						enterTask.setProfileId(p.getId());

					enterTask.setMode(p.getTaskMode());
					enterTask.setCaller(p.getTaskLabel("enter"));

					enterTasks.add(enterTask);
				}

				if(!p.hasTask(1) && p.tracksActivation())
				{
					profileStore.markChanged(false);
					p.setIntSetting(3, 0);
				}
			}
		}
		return enterTasks;
	}

	/**
	 * Walks backwards so that remove(i) never shifts an entry that has not been visited yet.
	 * Profiles that are both satisfied and enabled stay active.
	 */
	private List deactivateProfiles(ProfileStore store, List activeProfiles, Set toRemove, boolean skipCompleteEvents, List removedPIds)
	{
		List exitTasks = new ArrayList();
		for(int i = activeProfiles.size() - 1; i >= 0; i--)
		{
			Profile p = (Profile)activeProfiles.get(i);
			if(p.isActive() && p.isEnabled())
				continue;

			if(p.restoresSettings())
			{
				int enterTaskId = p.getTaskId(0);
				if(enterTaskId != -1)
					releaseSettings(store.getTask(enterTaskId), toRemove);
			}
			activeProfiles.remove(i);
			if(removedPIds != null)
				removedPIds.add(Integer.valueOf(p.getId()));
			Logger.debug(MONITOR_LOG_TAG, "profile -> inactive: " + p.getName());
			RunLog.record(this, prefs, RunKind.Inactive, p);
			notifyProfileChange(p, false, "delist");

			if(p.hasTask(1))
			{
				Task exitTask = store.getTask(p.getTaskId(1));
				// Exit tasks get +1001, between enter tasks at +0 and trigger tasks at +2002.
				exitTask.setPriority(p.getPriority() + 1001);

				if(p.passesProfileId())
					exitTask.setProfileId(p.getId());

				exitTask.setCaller(p.getTaskLabel("exit"));
				exitTasks.add(exitTask);

				// When skipCompleteEvents is set, the store is not marked and the variables are
				// not rescanned.
				if(p.tracksActivation() && !skipCompleteEvents)
				{
					profileStore.markChanged(true);
					updateActiveIds();
					rescanVariables(true);
					p.setIntSetting(3, 0);
				}
			}
		}
		return exitTasks;
	}

	private ExtraSource buildSmsEvent(int type, String number, String nameInfo)
	{
		Calendar c = CalendarSource.now();
		VariableStore.set(this, 79, number);

		VariableStore.set(this, 82, CalendarSource.formatDate(this, c));
		VariableStore.set(this, 84, CalendarSource.formatTime(c));

		// Off-hook fills variable 81 and any other state fills 83; the other one is always
		// cleared, so only one holds the name info.
		if(type == TelephonyManager.CALL_STATE_OFFHOOK)
		{
			VariableStore.set(this, 81, nameInfo);
			VariableStore.clear(this, 83);
		}
		else
		{
			VariableStore.set(this, 83, nameInfo);
			VariableStore.clear(this, 81);
		}

		// The contact lookup is skipped for an empty number, so variable 80 then falls back to the
		// number itself.
		String name = TextUtils.isEmpty(number) ? null : ContactPicker.lookupField(this, number, "display_name");

		VariableStore.set(this, 80, TextUtils.isEmpty(name) ? number : name);

		ExtraSource es = new ExtraSource(7);
		es.setArg(0, type);
		es.setArg(1, number);
		es.setArg(2, nameInfo);

		return es;
	}

	private void setIntVar(int index, int v, boolean checkContexts)
	{
		setStringVarIfChanged(index, Integer.toString(v), checkContexts, false);
	}

	private void setLongVar(int index, long v, boolean checkContexts)
	{
		setStringVarIfChanged(index, Long.toString(v), checkContexts, false);
	}

	private void queryPluginsForEvent(int eventCode, Bundle eventBundle)
	{
		// Checks run in order: missing code, non-plugin code, then no profile watching the code.
		// Only a code that passes all three is broadcast.
		if(eventCode == -1)
			Logger.warn(MONITOR_LOG_TAG, "queryPluginsWithEventCode: ignoring null code");
		else if(!ButtonTypes.isPlugin(eventCode))
			Logger.warn(MONITOR_LOG_TAG, "queryPluginsWithEventCode: ignoring none-plugin code: " + eventCode);
		else if(!hasEventProfiles(eventCode))
			Logger.debug(MONITOR_LOG_TAG, "qpwec: no events with code " + eventCode + ", hope plugin shuts down soon...");
		else
		{
			Logger.debug(MONITOR_LOG_TAG, "queryPluginsWithEventCode: " + eventCode + " / " + CodeNames.getName(CodeType.Event, eventCode));

			List<Integer> eventList = (List<Integer>)eventProfileIds.get(eventCode);
			for(Integer eIntegerProfileId : eventList)
			{
				int profileId = eIntegerProfileId;

				Profile p = profileStore.getProfile(profileId);

				ExtraSource es = (ExtraSource)p.getContext(7);

				if(es.getCode() != eventCode)
					continue;

				if(!p.isEnabled())
				{
					Logger.debug(MONITOR_LOG_TAG, "qpwec: " + p.getName() + ": profile not enabled");
					continue;
				}

				if(isTimedOut(p))
				{
					Logger.debug(MONITOR_LOG_TAG, "qpwec: " + p.getName() + ": cooling down");
					continue;
				}

				// All contexts except this event must already be active. For example, a profile
				// with 3 contexts needs at least 2 active.
				if(p.getActiveContextCount() < p.getContextCount() - 1)
				{
					Logger.debug(MONITOR_LOG_TAG, "qpwec: " + p.getName() + ": other contexts not all active");
					continue;
				}

				Logger.debug(MONITOR_LOG_TAG, "qpwec: pid " + profileId);

				String triggerDesc = ButtonTypes.getName(es.getCode());

				Bundle pluginEventBundle = getRelevantBundle(es.getBundleArg(0), triggerDesc);

				Intent in = CodeNames.buildIntent(this, CodeType.Event, es.getCode(), null);
				if(in != null)
				{
					// The event bundle's pass-through extras go in first, then the plugin's own
					// data as one Bundle under CodeNames.EXTRA_BUNDLE.
					if(eventBundle != null)
						in.putExtras(eventBundle);
					if(pluginEventBundle != null)
						in.putExtras(pluginEventBundle);

					logPluginQuery(in, pluginEventBundle, triggerDesc);

					try
					{
						// The result arrives later through the receiver. A failed send is only
						// logged, and the loop moves on to the next profile.
						sendOrderedBroadcast(in, null, new EventResultReceiver(this, triggerDesc, es, profileId), null, 0, null, null);
						Logger.debug(MONITOR_LOG_TAG, "send event broadcast pid " + profileId + " for " + triggerDesc);
					}
					catch(Exception e)
					{
						Logger.logException(MONITOR_LOG_TAG, triggerDesc + ": queryPluginEvent", e);
					}
				}
			}
		}
	}

	private void refreshCalendarAlarm(int source, String ref)
	{
		Logger.debug(MONITOR_LOG_TAG, "AC refresh cal: src " + source + " / " + ref);
		// calendarLock guards the calendarIntents and calendarAlarmTimes pair. A source with no
		// intent is skipped, and a zero time means no refresh is set.
		synchronized(calendarLock)
		{
			if(calendarIntents[source] != null)
			{
				if(calendarAlarmTimes[source] == 0)
					Logger.debug(MONITOR_LOG_TAG, "refresh next time: skipping, it's zero");
				else
				{
					Logger.debug(MONITOR_LOG_TAG, "refresh cal alarm: " + CalendarSource.getName(source) + ": "
							+ CalendarSource.formatTime(calendarAlarmTimes[source]) + " " + CalendarSource.formatDate(this, CalendarSource.toCalendar(calendarAlarmTimes[source])));
					AlarmHelper.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendarAlarmTimes[source], calendarIntents[source],
							AlarmHelper.getAlarmMode(this, firstRun), "M/refreshCal");
				}
			}
		}
	}

	// start or stop a monitor when the power state changes, depending on its 'when off' preference
	private void checkStartStop(int index, String prefKey, int prefDefault, boolean plugged)
	{
		// Runs only for monitors that are needed. When plugged, a stopped monitor starts if its
		// level is above 0. When unplugged, a running monitor stops only if its level is 0.
		if(monitorActive[index])
		{
			Logger.debug(MONITOR_LOG_TAG, "checkStartStop: " + monitorNames[index] + ": needMonitor: " + monitorActive[index]
					+ " want when off: " + readPrefLevel(prefKey, prefDefault, plugged) + "  plugged: " + plugged);
			if(plugged)
			{
				if(!monitorStarted[index] && readPrefLevel(prefKey, prefDefault, true) > 0)
					startMonitor(index);
			}
			else if(monitorStarted[index] && readPrefLevel(prefKey, prefDefault, false) == 0)
				stopMonitor(index, "powerChange");
		}
	}

	private void recordMissedCall(int type, String number, String extra, long date)
	{
		// Calls are recorded only while some profile watches type 147.
		if(!hasStateProfiles(147))
			return;

		String dateS = null;
		// A bad date only loses the log text; the call is still recorded.
		try
		{
			Calendar c = CalendarSource.toCalendar(date);
			if(c != null)
				dateS = CalendarSource.formatDateTime(c);

			Logger.debug(MONITOR_LOG_TAG, "record ms from " + number + " date " + (dateS == null ? "unknown" : dateS) + " flags " + type);
		}
		catch(Exception e)
		{
			Logger.logException(MONITOR_LOG_TAG, "getDateString", e);
		}

		// The three lists are appended in step, so the same index in each refers to one call.
		missedNumbers.add(number);
		missedTexts.add(extra);
		missedTypes.add(String.valueOf(type));
	}

	private void setStringVar(int index, String val, boolean checkContexts)
	{
		setStringVarIfChanged(index, val, checkContexts, false);
	}

	private void setStringVarIfChanged(int varIndex, String val, boolean checkState, boolean alwaysChange)
	{
		// Writes when forced, when no value is stored yet, or when the value differs. An equal
		// value is skipped, so no context check runs for it.
		if(alwaysChange || !hasStateVar(varIndex) || !stateVars[varIndex][0].equals(val))
			setStringArrayVar(varIndex, new String[] { val }, checkState);
	}

	/**
	 * Produces a leading and trailing comma so that every item is comma-delimited. For example,
	 * ["a","b"] gives ",a,b,", and an empty collection gives "". The variable is written only when
	 * this string differs.
	 */
	private void setCollectionVar(int varIndex, Collection coll)
	{
		StringBuilder sb = new StringBuilder();
		if(coll.size() > 0)
			sb.append(",");

		for(String x : (Collection<String>)coll)
			sb.append(x).append(",");

		String v = sb.toString();

		if(!v.equals(VariableStore.getValue(this, VariableStore.getBuiltInName(varIndex))))
			VariableStore.set(this, varIndex, v);
	}

	private void setCollectionArray(int index, Collection coll, boolean checkContexts)
	{
		// A null collection stores null, and null elements become "".
		String items[] = null;

		if(coll != null)
		{
			items = new String[coll.size()];
			int i = 0;
			for(Object o : coll)
				items[i++] = (o == null ? "" : o).toString();
		}
		setStringArrayVar(index, items, checkContexts);
	}

	private void queryPluginState(int profileId, ActionArgs state)
	{
		String desc = ArgHelper.getName(state.getCode());
		Bundle bundle = getRelevantBundle(state.getBundleArg(0), desc);
		Intent in = CodeNames.buildIntent(this, CodeType.Condition, state.getCode(), null);
		if(in != null)
		{
			if(bundle != null)
				in.putExtras(bundle);

			logPluginQuery(in, bundle, desc);

			try
			{
				sendOrderedBroadcast(in, null, new StateResultReceiver(this, profileId, desc, state), null, 0, null, null);
				Logger.debug(MONITOR_LOG_TAG, "send broadcast");
			}
			catch(Exception e)
			{
				Logger.logException(MONITOR_LOG_TAG, desc + ": queryPluginState", e);
			}
		}
	}

	private void signalContextChange(int profileId, ProfileContext cp, String ref)
	{
		synchronized(monitorListeners)
		{
			Logger.debug(MONITOR_LOG_TAG, "sig context change: " + ref + ": pid: " + profileId + " cType: " + cp.getType());
			Profile profile = profileStore.getProfile(profileId);
			if(profile != null)
			{
				Logger.debug(MONITOR_LOG_TAG, "sig context change pid: " + profile.getId() +
							" cType: " + cp.getType() + " enabled: " + profile.isEnabled() + " active: " + cp.isActive());

				Object[] listenerObjs = monitorListeners.toArray();
				for(Object lo : listenerObjs)
				{
					ContextListener l = (ContextListener)lo;
					int type = cp.getType();
					profile.isEnabled();
					l.onContextChange(profileId, type, cp.isActive());
				}
			}
		}
	}

	private void registerEventIntent(int id, ExtraSource es)
	{
		int code = es.getCode();
		boolean flag = ButtonTypes.canAbort(code) ? es.isAbort() : false;
		int priority = resources.getIntArray(R.array.event_priority_values)[es.getPriority()];

		IntentFilter filter = new IntentFilter();
		for(String action : ButtonTypes.getActions(es))
		{
			if(action != null)
			{
				filter.addAction(action);

				// the internal SMS action also needs the system SMS broadcast
				if(Utils.getSdkVersion() >= 19 && action.equals("net.ixletro.android.tasker.SMSUM")
						&& Utils.hasPermission(this, "android.permission.RECEIVE_SMS", "MregisterIntent"))
					filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			}
		}
		filter.setPriority(priority);

		String scheme = ButtonTypes.getDataScheme(code);
		if(scheme != null)
			filter.addDataScheme(scheme);

		registerDynamic(filter, flag, id);
	}

	private void checkMatchStates(int eventCode, boolean checkContexts)
	{
		checkMatchStates(eventCode, (int[])null, checkContexts);
	}

	/**
	 * Any existing listener is always unregistered first, so a restart never leaves two listeners
	 * registered. monitorStarted is cleared up front and set true only after a successful
	 * registration.
	 */
	private void startStopSensor(int sensorIdx, boolean start, int rate, SensorEventListener listener)
	{
		try
		{
			if(sensorManager == null)
				Logger.warn(MONITOR_LOG_TAG, "no sensor manager");
			else if(sensors[sensorIdx] == null)
				Logger.debug(MONITOR_LOG_TAG, "no default step sensor");
			else
			{
				if(sensorListeners[sensorIdx] != null)
				{
					sensorManager.unregisterListener(sensorListeners[sensorIdx]);
					sensorListeners[sensorIdx] = null;
					if(sensorIdx == 1)
						stateVars[19] = null;
				}

				if(sensorIdx == 3 && proxHandler != null)
				{
					proxHandler.removeMessages(0);
					proxHandler = null;
				}

				int monitorIdx = sensorMonitorIndices[sensorIdx];
				monitorStarted[monitorIdx] = false;

				if(start)
				{
					sensorListeners[sensorIdx] = listener;
					if(sensorIdx == 3)
						proxHandler = new ProximityHandler(this);

					if(sensorManager.registerListener(sensorListeners[sensorIdx], sensors[sensorIdx], rate))
					{
						monitorStarted[monitorIdx] = true;
						// 'When off' level 2 also needs the sensor service running. A stop
						// releases that service only if no other sensor still uses it.
						if(readPrefLevel(sensorWhenOffKeys[sensorIdx], sensorWhenOffDefaults[sensorIdx], false) == 2)
							acquireSensorWakeLock();
						if(sensorIdx == 1)
							accelStartTimestamp = accelTimestamp;
					}
					else
					{
						Logger.error(MONITOR_LOG_TAG, "no " + sensorNames[sensorIdx] + " sensor, or couldn't enable");
						sensorListeners[sensorIdx] = null;
					}
				}
				else
					disableSensorServiceIfUnused();
			}
		}
		catch(SecurityException e)
		{
			Logger.warn(MONITOR_LOG_TAG, "startStopSendor: " + sensorIdx + ":" + e.getMessage());
		}
	}

	private void setBoolVar(int index, boolean val, boolean checkContexts)
	{
		setStringVarIfChanged(index, Boolean.toString(val), checkContexts, false);
	}

	/**
	 * An eventCode of -1 means every known state code except plugin codes. A plugin code on its
	 * own is ignored, leaving nothing to check. notThese is removed last, so it also applies to
	 * the 'all' case.
	 */
	private void checkMatchStates(int eventCode, int[] notThese, boolean checkContexts)
	{
		Set toCheck = new HashSet();
		if(eventCode == -1)
		{
			// check all
			for(Integer i : (Set<Integer>)stateProfileIds.keySet())
				if(!ArgHelper.isPlugin(i.intValue()))
					toCheck.add(i);
		}
		else if(ArgHelper.isPlugin(eventCode))
			Logger.warn(MONITOR_LOG_TAG, "checkMatchStates: ignoring plugin state " + eventCode);
		else
			toCheck.add(eventCode);

		if(notThese != null)
			for(int i = 0; i < notThese.length; i++)
				toCheck.remove(notThese[i]);

		handleStateChanges(toCheck, checkContexts);
	}

	private void setStringArrayVar(int index, String[] val, boolean checkContexts)
	{
		// The value is stored before the check runs, so the state handlers see the new value.
		stateVars[index] = val;

		if(checkContexts)
			checkMatchStates(eventCodes[index], (int[])null, checkContexts);
	}

	/**
	 * delay is in milliseconds. On Lollipop and later the alarm never repeats. FLAG_CANCEL_CURRENT
	 * replaces any earlier absent intent. Example: a delay of 60000 fires one minute from now and,
	 * when repeating, every minute after that.
	 */
	private void startUserAbsentAlarm(long delay, boolean keepOnDefault)
	{
		if(Utils.isLollipopOrLater())
		{
			Logger.debug(MONITOR_LOG_TAG, "startUserAbsentAlarm: L or greater, no repeating");
			keepOnDefault = false;
		}

		Intent absentIn = new Intent(this, ReceiverStaticInternal.class);
		absentIn.setAction("net.ixletro.android.tasker.ANOFFCHECKORUM");
		absentIn.putExtra("repeating", keepOnDefault);
		absentIntent = PendingIntent.getBroadcast(this, 0, absentIn, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Logger.debug(MONITOR_LOG_TAG, "start user-absent updates: " + (delay / 1000) + " secs, repeating: " + keepOnDefault);
		absentAlarmTime = System.currentTimeMillis() + delay;

		if(keepOnDefault)
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, absentAlarmTime, delay, absentIntent);
		else
			refreshUserAbsentAlarm();
	}

	private void addNotificationActions(Notification.Builder builder)
	{
		if(Kid.isKid(this) || !Settings.isMonitorNotActions(this))
			return;

		if(!FeatureCheck.hasNotificationActions())
			return;

		String receiver = IntentFactory.getBasePackage() + ".ReceiverStaticInternal";

		// Up to three task slots. Each task name goes into the data URI, so intents sharing
		// request code -1 still stay distinct per task.
		for(int i = 0; i < 3; i++)
		{
			String task = Settings.getCustomNotTask(this, i);

			if(!TextUtils.isEmpty(task))
			{
				Intent in = new Intent("net.ixletro.android.tasker.MNUM");
				in.setClassName(getPackageName(), receiver);
				in.putExtra("type", 2);
				in.setData(Uri.parse("task://" + Uri.encode(task)));

				FeatureCheck.addAction(builder, R.drawable.hd_ab_av_play, task,
						PendingIntent.getBroadcast(this, -1, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			else if(i == 0 && !AppUtil.isExitHidden(this))
			{
				// first slot empty: offer an exit action instead
				Intent in = new Intent("net.ixletro.android.tasker.MNUM");
				in.setClassName(getPackageName(), receiver);
				in.putExtra("type", 1);
				PendingIntent pi = PendingIntent.getBroadcast(this, -1, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				FeatureCheck.addAction(builder, R.drawable.hd_ab_aaa_ext_io, StringResources.getString(this, 1663, new Object[0]), pi);
			}
		}
	}

	/**
	 * Stopping under activeLock keeps stopSelf from interleaving with startService in
	 * startMonitorService. It also releases the lock taken on start.
	 */
	private static void stopServiceSafely(Service service)
	{
		synchronized(activeLock)
		{
			service.stopSelf();
			CellMonitorHelper.release(service, "M");
		}
	}

	private void handleBtConnect(BluetoothDevice dev, boolean withConnect, String debugInfo)
	{
		Logger.debug(MONITOR_LOG_TAG, "received " + debugInfo + " connect " + withConnect);
		if(BluetoothHelper.isRelevant(dev))
		{
			ActiveTimer at = new ActiveTimer(dev, withConnect);
			if(!at.isComplete())
				Logger.warn(MONITOR_LOG_TAG, "ignoring BTDevice with incomplete data");
			else
			{
				Logger.debug(MONITOR_LOG_TAG, "BTDeviceEvent : " + at.describe() + (withConnect ? " connected" : " disconnected"));

				boolean ignore = false;
				// A connect that arrives while the adapter is not ON is ignored. If no adapter is
				// found, the connect is still accepted.
				if(withConnect)
				{
					BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
					if(adapter != null)
						ignore = adapter.getState() != BluetoothAdapter.STATE_ON;
				}

				if(ignore)
					Logger.debug(MONITOR_LOG_TAG, "ignoring spurious connect, BT is off");
				else
				{
					// Only one timer is kept per device key; the old one is cancelled before it is
					// replaced.
					if(btConnections.containsKey(at.getKey()))
						((ActiveTimer)btConnections.get(at.getKey())).timeOut();
					btConnections.put(at.getKey(), at);
					checkMatchStates(3, true);
				}
			}
		}
		else
			Logger.debug(MONITOR_LOG_TAG, "BT connect/disconnect: ignoring (unbonded and non-headset event)");
	}

	private static void sendSmsBroadcast(Context context, int type, String from, String body)
	{
		Intent in = new Intent("net.ixletro.android.tasker.SMSUM");
		// setPackage restricts delivery to this app.
		in.setPackage(context.getPackageName());
		in.putExtra("num", from).putExtra("bdy", body).putExtra("acct", type);
		context.sendBroadcast(in);
	}

	public static void startMonitorService(Context context, Intent intent)
	{
		boolean ok = true;

		// While disabled, only event types 9995 and 9987 may start the service.
		if(!isServiceEnabled(context))
		{
			// when disabled only a few event types may still start the service
			int eventType = -1;
			Bundle bundle = intent.getExtras();
			boolean allowed;
			if(bundle != null && bundle.containsKey("eventType"))
			{
				eventType = bundle.getInt("eventType");
				allowed = eventType == 9995 || eventType == 9987;
			}
			else
				allowed = false;

			if(!allowed)
			{
				String action;
				// eventType is 9996 only when the bundle exists, so the bundle is not null here.
				if(eventType == 9996)
					action = bundle.getString("eventAct");
				else
					action = intent.getAction();
				Logger.debug(MONITOR_LOG_TAG, "ignoring event when disabled: " + (action == null ? "?" : action));
				ok = false;
			}
		}

		if(ok)
		{
			// The lock is taken before the start request and released in stopServiceSafely.
			CellMonitorHelper.acquire(context, MONITOR_LOG_TAG, false, false);
			synchronized(activeLock)
			{
				context.startService(intent);
			}
		}
	}

	public static void startMonitorServiceWithPid(Context context, Intent intent, int taskPid)
	{
		intent.setComponent(new ComponentName(context, MonitorService.class.getName()));
		intent.putExtra("UserIntentPIDExtra", taskPid);
		startMonitorService(context, intent);
	}

	public static void startMonitorWithTitle(Context context, String title)
	{
		Intent in = new Intent("net.ixletro.android.tasker.ICOMUM");
		in.putExtra("title", title);
		in.setComponent(new ComponentName(context, MonitorService.class.getName()));
		startMonitorService(context, in);
	}

	public static void restartIfEnabled(Context context, boolean startEvenIfRunning)
	{
		boolean enabled = isServiceEnabled(context);
		boolean running = Utils.isServiceRunning(context, MonitorService.class.getName());

		Logger.debug(MONITOR_LOG_TAG, "restart: enabled: " + enabled + " running: " + running + " evenIfRunning: " + startEvenIfRunning);

		if(enabled && (!running || startEvenIfRunning))
		{
			Intent in = new Intent(context, MonitorService.class);
			// The 9995 event type lets this start pass the enabled check in startMonitorService.
			in.putExtra("eventType", 9995);

			startMonitorService(context, in);
		}
	}

	// set once the monitor flags are initialized
	private boolean btListening = false;

	// profile id to last fired time
	static Map lastFiredTimes = new HashMap();

	private LinkedList dynamicReceivers2;
	private long gpsRequestTimeMs;

	private void handleIntentEvent(Intent intent) {
		// The profile id extra is removed here so that the extras loop below does not turn it into
		// a variable.
		int sourceProfileId = intent.getIntExtra("UserIntentPIDExtra", -1);
		intent.removeExtra("UserIntentPIDExtra");

		Profile p = profileStore.getProfile(sourceProfileId);

		if (p.isEnabled()) {
			ExtraSource es = new ExtraSource(599);
			String s = intent.getAction();
			if (s == null) s = "";
			es.setArg(0, s);
			int catCount = 0;
			if (!Utils.isEmpty((Collection) intent.getCategories())) {
				for (String category : intent.getCategories()) {
					int catCode = ActionRegistry.categoryCode(category);
					if (catCode == -1) catCode = 0;

					// Only the first two categories are stored, in slots 1 and 2; the rest are
					// counted but dropped. An unknown category is stored as 0.
					if (catCount < 2) es.setArg(catCount + 1, catCode);

					catCount++;
				}
			}

			s = intent.getScheme();
			if (s == null) s = "";
			es.setArg(3, s);

			s = intent.getType();
			if (s == null) s = "";
			es.setArg(4, s);

			// match against the profile's intent context
			ExtraSource esCheck = (ExtraSource) p.getContext(7);
			ContentResolver cr = contentResolver;
			if (esCheck.matches(es, this)) {
				// create variables from any extra data
				Bundle bundle = new Bundle();

				s = intent.getDataString();
				if (s != null) bundle.putString("%intent_data", s);

				Bundle extras = intent.getExtras();
				if (extras != null) {
					for (String key : extras.keySet()) {
						Object val = extras.get(key);

						// Keys are lower-cased before conversion, so "Foo" and "foo" give the same
						// name. The second one found gets "_dup" appended, e.g. "%foo_dup".
						String varName = "%" + VariableStore.toVarName(key.toLowerCase());

						while (bundle.containsKey(varName)) varName = varName + "_dup";
						// A null extra still creates the variable, as an empty string.
						if (val == null) {
							bundle.putString(varName, "");
						} else {
							// Array and list values expand into numbered variables from 1, with no
							// unnumbered one. A key "list" with {"a","b"} gives %list1="a" and
							// %list2="b". An empty array sets nothing.
							if (val.getClass() == String[].class) {
								String[] sa = (String[]) val;
								for (int i = 0; i < sa.length; i++) {
									bundle.putString(varName + String.valueOf(i + 1), sa[i]);
								}
							} else if (val.getClass() == int[].class) {
								int[] ia = (int[]) val;
								for (int i = 0; i < ia.length; i++) {
									bundle.putString(varName + String.valueOf(i + 1), String.valueOf(ia[i]));
								}
							} else if (val.getClass() == ArrayList.class) {
								ArrayList al = (ArrayList) val;
								for (int i = 0; i < al.size(); i++) {
									bundle.putString(varName + String.valueOf(i + 1), String.valueOf(al.get(i)));
								}
							} else {
								if (val.getClass() == Bundle.class) {
									Bundle b = (Bundle) val;
									int bSize = b.size();
								}
								Logger.debug("M", "add var: " + varName);
								bundle.putString(varName, val.toString());
							}
						}
					}
				}

				// The fire time is recorded only when activateInstant reports that the profile
				// fired.
				if (activateInstant(p, es, bundle) == true)
					lastFiredTimes.put(sourceProfileId, System.currentTimeMillis());

				// The context is reset after every successful match, whether or not the profile
				// fired.
				esCheck.reset();
			}
		}
	}

	private static void logPluginQuery(Intent intent, Bundle b, String pluginDesc) {
		if (b != null) {
			Logger.debug("M", "QUERY PLUGIN: " + pluginDesc + " / " + intent.getAction() + " " + b.size() + " bundle keys");
		} else {
			Logger.debug("M", "QUERY EVENT PLUGIN: " + pluginDesc + " / " + intent.getAction() + ": no extras");
		}

		ComponentName cn = intent.getComponent();
		if (cn == null) {
			Logger.error("M", pluginDesc + ": null component name");
		} else {
			Logger.debug("M", pluginDesc + ": plugin comp: " + cn.getPackageName() + "/" + cn.getClassName());
		}

	}

	private void registerDynamic(IntentFilter intentFilter,
	                             boolean isReceiver, int profileId) {

		// A profileId of -1 registers the receiver with no profile.
		ReceiverDynamic r = new ReceiverDynamic(isReceiver,
				(profileId != -1) ? profileStore.getProfile(profileId) : null);
		try {
			// A non-null return means a matching sticky broadcast exists, so the receiver handles
			// it at once.
			if (registerReceiver(r, intentFilter, null, null) != null) {
				r.onStickyIntent();
			}

			// remember every action that is registered
			Iterator it = intentFilter.actionsIterator();
			while (it.hasNext()) {
				String action = (String) it.next();
				// registeredActions holds each action once, however many receivers use it.
				if (!registeredActions.contains(action)) {
					registeredActions.add(action);
					Logger.debug("M", "register receiver action: " + action);
				}
			}

			dynamicReceivers2.add(r);
		} catch (SecurityException e) {
			Logger.logException("M", "registerDynamic", e);
		}
	}

	private void handleShowEvent(Bundle eb) {
		boolean isOn = eb.getBoolean("isShow");
		setBoolVar(49, isOn, true);
	}

	private void handlePenInsertEvent(Bundle eb, boolean afterRescan) {
		// arg is true if pen removed, false otherwise
		boolean isOn = !eb.getBoolean("penInsert");
		setBoolVar(48, isOn, afterRescan);
	}

	public static void resetKeepWifiOn(String tag) {
		synchronized (alarmsRegistered) {
			Logger.debug("M", "setKeepWifiOn: " + tag);

			alarmsRegistered = false;
		}
	}

	// toggleType: 0 disable, 1 enable, 2 toggle
	private void handleProfileToggle(String name, int toggleType) {
		if (name == null) {
			Logger.error("M", "handleProfileToggle: null name");
		} else if (profileStore == null) {
			Logger.error("M", "handleProfileToggle: " + name + ": null data");
		} else {
			List profiles = profileStore.getProfilesByName(name);
			if (profiles == null) {
				Utils.showMessage(this, StringResources.getString(this, 1975, new Object[0]),
						Utils.format(StringResources.getString(this, 1592, new Object[0]), new Object[]{name}), 0);
			} else {
				Set changedIds = new HashSet();
				for (Profile p : (List<Profile>) profiles) {
					// Locked profiles are skipped, but the save and refreshes below still run.
					if (p.isLocked()) {
						Logger.warn("M", "ignoring attempt to change status of locked profile " + name);
						continue;
					}
					boolean wasEnabled = p.isEnabled();
					boolean enable;
					switch (toggleType) {
						case 0:
							enable = false;
							break;
						case 1:
							enable = true;
							break;
						case 2:
							enable = !wasEnabled;
							break;
						default:
							// An unknown toggle type is treated as disable.
							Logger.error("M", "profileToggle: bad toggle type: " + toggleType);
							enable = false;
							break;
					}
					if (enable != wasEnabled) {
						int id = p.getId();
						if (enable) {
							p.setDisabled(false);
							onProfileEnabled(p);
						} else {
							p.setDisabled(true);
							// Disabling clears the count and stat 3.
							p.setCount(0);
							p.setIntSetting(3, 0);
							onProfileDisabled();
						}
						changedIds.add(id);
					}
				}
				// The save and monitor refreshes run even when no profile changed.
				// applyProfileChanges, which reads the monitorActive flags, runs after the
				// refreshes.
				saveProfiles(true);
				refreshStatus();
				refreshStateMonitors(false);
				refreshEventMonitors(false);
				refreshSensorMonitors(false);
				applyProfileChanges(changedIds, null);
			}
		}
	}

	private void queryPluginsForClass(String className, Bundle b) {
		Logger.debug("M", "queryPluginsWithEditClass: " + className);

		Logger.logBundle("pass through", b);

		// The class is looked up as a condition and as an event, and both are queried. Only
		// event plugins receive the bundle.
		int code = CodeNames.codeFor(CodeType.Event, null, className);
		int stateCode = CodeNames.codeFor(CodeType.Condition, null, className);
		if (stateCode != -1)
			queryPluginsWithStateCode(stateCode);
		if (code == -1) {
			if (stateCode == -1) {
				Logger.warn("M", "queryPluginsWithCode: class: " + className + ": unknown class");
			}
		} else {
			queryPluginsForEvent(code, b);
		}

	}

	private static void addClassExtras(String className, Bundle b, List es) {
		for (int i = 0; i < PluginClassTable.actions.length; i++) {
			if (className.equals(PluginClassTable.actions[i])) {
				ExtraSource esAdd = new ExtraSource(447);
				// Slot 0 holds the class's table index. Only the first match is used, and no match
				// adds nothing.
				esAdd.setArg(0, i);

				String extra = PluginClassTable.intExtraKeys[i];
				// A missing int extra leaves slot 1 unset, but the source is still added.
				if (b.containsKey(extra)) esAdd.setArg(1, b.getInt(extra));
				else Logger.warn("M", className + ": no extra: " + extra);

				extra = PluginClassTable.listExtraKeys[i];
				if (extra != null && b.containsKey(extra)) {
					ArrayList<String> extraArrayList = b.getStringArrayList(extra);
					if (Utils.isEmpty((Collection) extraArrayList))
						Logger.warn("M", className + ": no extra " + extra);
					else {
						// List entries are joined with newlines, e.g. ["a","b"] becomes "a\nb".
						StringBuilder sb = new StringBuilder();
						for (String s : extraArrayList) {
							if (sb.length() > 0) sb.append("\n");
							sb.append(s);
						}
						esAdd.setArg(2, sb.toString());
					}
				}
				es.add(esAdd);

				break;
			}
		}
	}


	private static void addMatchingPlugin(String packageName, String[] packages, int esType, List outList) {
		for (int i = 0; i < packages.length; i++) {
			// Slot 0 holds the index of the first matching package. No match adds nothing to
			// outList.
			if (packageName.equals(packages[i])) {
				ExtraSource esAdd = new ExtraSource(esType);
				esAdd.setArg(0, i);
				outList.add(esAdd);
				break;
			}
		}
	}

	private void stopProfiles(List toStop, ProfileStore ps) {

		List stillActive = new LinkedList();
		for (Integer i : profileStore.getProfileIds()) {
			Profile p = profileStore.getProfile(i.intValue());

			// A profile in toStop that canActivate still accepts stays active. Only the others are
			// deactivated and have their exit handled.
			if (canActivate(p)) stillActive.add(p);
		}

		List newlyDeactivated = new LinkedList();
		for (int i = 0; i < toStop.size(); i++) {
			Profile p = (Profile) toStop.get(i);
			if (!containsProfile(p, stillActive)) {
				p.deactivate();
				newlyDeactivated.add(p);
			}
		}

		runProfiles(ps, newlyDeactivated, false, false);
	}

	private void runProfileActions(List taskList, boolean activeAreFirst, boolean justVars) {
		// drop actions that a later task in the list repeats
		Collections.sort(taskList, new GroupComparator());
		for (int i = 0; i < taskList.size(); i++) {
			Task task = (Task) taskList.get(i);
			Task scrap = task.copy();
			// Each task is checked against a copy, so the stored task keeps all its actions. A
			// deduplicated action is dropped when any later task in the sorted list has an action
			// with the same code, so only the last occurrence runs. If tasks A then B both hold
			// code X, A's copy loses X. Walking j downward keeps the remaining indices valid after
			// removeAction.
			for (int j = scrap.getActionCount() - 1; j >= 0; j--) {
				TaskAction scrapAction = scrap.getAction(j);
				int code = scrapAction.getCode();
				if (ActionRegistry.isDeduplicated(code)) {
					boolean deleteThis = false;
					for (int k = i + 1; k < taskList.size(); k++) {
						Task remTask = (Task) taskList.get(k);
						for (int l = 0; l < remTask.getActionCount(); l++) {
							TaskAction remAction = remTask.getAction(l);
							if (remAction.getCode() == code) {
								scrap.removeAction(j);
								deleteThis = true;
								break;
							}
						}
						if (deleteThis) break;
					}
				}
			}
			// A copy left with no actions is neither run nor queued.
			if (scrap.getActionCount() > 0) {
				// In justVars mode only codes 549, 547, 888 and 890 run, at once; other actions in
				// the copy are ignored.
				if (justVars) {
					Bundle varBundle = scrap.getVariables();
					if (varBundle == null) varBundle = new Bundle();
					for (int j = 0; j < scrap.getActionCount(); j++) {
						TaskAction action = scrap.getAction(j);
						Logger.debug("M", action.describe(getResources()));
						switch (action.getCode()) {
							case 549:
								VariableStore.clearVariables(this, action.getStringArg(0).getValue());
								break;
							case 547:
								ExecuteService.runActions(this, new TaskAction[] { action }, scrap.getPriority(), false);
								break;
							case 888:
							case 890:
								ExecuteService.runActions(this, new TaskAction[] { action }, scrap.getPriority(), false);
								break;
						}
					}
				} else {
					ExecuteService.startTask(this, scrap,
							(activeAreFirst) ? 1 : 0,
							-1, -1, null, null, (task.hasCaller()) ? task.getCaller() : null,
							(task.hasVariables()) ? task.getVariables() : null);
				}
			}
		}

	}

	private void applyProfileChanges(Set ids, List reasonBundles) {
		handleProfileChanges(ids, reasonBundles, null);
	}


	private void handleProfileChanges(Set showTaskProfiles, List reasonBundles,
	                                  Bundle extra) {
		Logger.debug("M", "handleProfileChanges");

		long s = System.currentTimeMillis();

		// Conditions are only forced inactive once the monitor flags are set. Otherwise every flag
		// still reads false and every condition would be cleared.
		if (btListening) {
			// deactivate conditions whose monitor is not running
			Iterator iterator = showTaskProfiles.iterator();
			while (iterator.hasNext()) {
				int id = (Integer) iterator.next();
				Profile p = profileStore.getProfile(id);

				if (p.isActive()) {
					for (int i = 0; i < p.getContextCount(); i++) {
						ProfileContext c = p.getUsedContext(i);
						switch (c.getType()) {
							case 0:
								// An app condition stays active if either the app monitor or one
								// of the two neededFlags sources (6, 7) is running.
								if (!monitorActive[5] &&
										!neededFlags[6] &&
										!neededFlags[7]) {
									Logger.debug("M", "p: " + p.getName() + " set app inactive");
									c.setActive(false);
								}
								break;
							case 1:
								if (!monitorActive[4]) {
									Logger.debug("M", "p: " + p.getName() + " set time inactive");
									c.setActive(false);
								}
								break;
							case 2:
								if (!monitorActive[4]) {
									Logger.debug("M", "p: " + p.getName() + " set day inactive");
									c.setActive(false);
								}
								break;
							case 3:
								// A location condition stays active if at least one provider it
								// uses has its monitor running.
								boolean gps = ((LatLongUtil) c).usesGps() && monitorActive[1];
								boolean network = ((LatLongUtil) c).usesNet() && monitorActive[2];
								if (!network && !gps) {
									Logger.debug("M", "p: " + p.getName() + " set loc inactive" +
											" gps false net: " + false);
									c.setActive(false);
								}
								break;
							case 4:
							case 5:
							case 6:
								switch (((ActionArgs) c).getCode()) {
									case 4:
										if (!monitorActive[20]) {
											Logger.debug("M", "p: " + p.getName() + " set bt near inactive");
											c.setActive(false);
										}
										break;
									case 5:
										if (!monitorActive[6]) {
											Logger.debug("M", "p: " + p.getName() + " set cal inactive");
											c.setActive(false);
										}
										break;
									case 7:
									case 145:
										if (!monitorActive[10]) {
											Logger.debug("M", "p: " + p.getName() + " set cell near/ss inactive");
											c.setActive(false);
										}
										break;
									case 103:
										if (!monitorActive[13]) {
											Logger.debug("M", "p: " + p.getName() + " set light inactive");
											c.setActive(false);
										}
										break;
									case 104:
										if (!monitorActive[16]) {
											Logger.debug("M", "p: " + p.getName() + " set pressure inactive");
											c.setActive(false);
										}
										break;
									case 106:
										if (!monitorActive[17]) {
											Logger.debug("M", "p: " + p.getName() + " set magnet inactive");
											c.setActive(false);
										}
										break;
									case 107:
										if (!monitorActive[9]) {
											Logger.debug("M", "p: " + p.getName() + " set missed call inactive");
											c.setActive(false);
										}
										break;
									case 120:
										if (!monitorActive[0]) {
											Logger.debug("M", "p: " + p.getName() + " set orientation inactive");
											c.setActive(false);
										}
										break;
									case 125:
										if (!monitorActive[12]) {
											Logger.debug("M", "p: " + p.getName() + " set prox inactive");
											c.setActive(false);
										}
										break;
									case 147:
										if (!monitorActive[14]) {
											Logger.debug("M", "p: " + p.getName() + " set unread message" +
													"inactive");
											c.setActive(false);
										}
										break;
									case 170:
										if (!monitorActive[3]) {
											Logger.debug("M", "p: " + p.getName() + " set wifi near inactive");
											c.setActive(false);
										}
										break;
									case 180:
										if (!monitorActive[19]) {
											Logger.debug("M", "p: " + p.getName() + " set temp inactive");
											c.setActive(false);
										}
										break;
									case 182:
										if (!monitorActive[24]) {
											Logger.debug("M", "p: " + p.getName() + " set heart rate inactive");
											c.setActive(false);
										}
										break;
									case 185:
										if (!monitorActive[21]) {
											Logger.debug("M", "p: " + p.getName() + " set humidity inactive");
											c.setActive(false);
										}
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
					}
				}
			}
		} else
			Logger.debug("M", "deactiveUnmonitoredContexts: skip, flags not initialized");

		HashSet stoppedProfileIds = new HashSet();
		List needToRestoreIds = new LinkedList();
		List toStop = deactivateProfiles(profileStore, activeProfiles, stoppedProfileIds, false,
				needToRestoreIds);
		List taskList = collectActiveTasks(stoppedProfileIds);
		List toStart = activateProfiles(showTaskProfiles, reasonBundles, s);
		Task restoreTask = collectPendingEvents(false);
		if (restoreTask != null) {
			Logger.debug("M", "RESTORE: " + restoreTask.describe(resources));

			// The restore task is tied to a profile only when exactly one profile needs restoring,
			// that profile still exists and it has a restore.
			if (needToRestoreIds.size() == 1) {
				int needToRestoreId = (Integer) needToRestoreIds.get(0);

				if (profileStore.hasProfile(needToRestoreId)) {
					Profile p = profileStore.getProfile(needToRestoreId);
					if (p.restoresSettings())
						restoreTask.setRestoreProfileId(needToRestoreId);
				}
			}
			taskList.add(restoreTask);
		}
		boolean needToResetStopExtra = false;
		// Tasks are added in this order: tasks of stopped profiles, the restore task, exit tasks,
		// then entry tasks. runProfileActions sorts them with GroupComparator before
		// deduplicating.
		for (int i = 0; i < toStop.size(); i++) {
			Task task = (Task) toStop.get(i);
			if (extra != null) {
				task.addVariables((Bundle) extra.clone());
				needToResetStopExtra = true;
			}
			taskList.add(task);
		}
		boolean needToResetStartExtra = false;
		for (int i = 0; i < toStart.size(); i++) {
			Task task = (Task) toStart.get(i);
			if (extra != null) {
				// copy event data to task
				task.addVariables((Bundle) extra.clone());
				needToResetStartExtra = true;
			}
			taskList.add(task);
		}

		runProfileActions(taskList, false, false);

		createPermNotification(false);
		updateActiveIds();
		applyMonitorChanges(showTaskProfiles, reasonBundles);
		recordProfilesActive();

		// The event data is removed from the stored tasks after they are queued, so it does not
		// carry over into a later run.
		if (needToResetStartExtra) {
			for (Task task : (List<Task>) toStart)
				task.setVariables((Bundle) null);
		}

		if (needToResetStopExtra) {
			for (Task task : (List<Task>) toStop)
				task.setVariables((Bundle) null);
		}


		Logger.debug("M", "handleProfileChanges: done");
	}

    long btScanResultTime;
    long btScanStart;
    private HashMap btDeviceMatchers;
    /**
     * -2 marks that no monitor check has run yet. The code-147 state check tests for this value.
     */
    private long lastSmsTime = -2L;

    int wifiResultCount = 0;
    int btResultCount = 0;
    /**
     * One flag per entry in neededFlagNames.
     * Sized to match neededFlagNames. Index 0 (WIFI-EN) and index 1 (BT-EN) are read by the WiFi and
     * Bluetooth state checks.
     */
    private boolean[] neededFlags = new boolean[MonitorService.neededFlagNames.length];
    private Map savedSettings = null;
    private Map savedSettingCounts = null;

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
            // For code 3, the samples are the identifiers of the btConnections entries that report
            // isConnected().
            for (ActiveTimer at : (Collection<ActiveTimer>) btConnections.values()) {
                if (at.isConnected()) {
                    Logger.debug("M", "cms: con: " + at.getLabel() + " age " + at.getAge() + "s");
                    timerIds.add(at.getIdentifier());
                }
            }
        }

        List calendarProfileIds = null;
        if (changeSet.contains(5)) {
            calendarProfileIds = (List) stateProfileIds.get(Integer.valueOf(5));
        }
        
        // combined checks for State and Event types here
        for (int slot = 4; slot <= 6; slot++) {

            // calendar state handling
            calendarEvents = new boolean[CalendarSource.getSourceCount()][];
            if (changeSet.contains(5)) {
                // eventMatchers is indexed in the same order as the code-5 profile list, so
                // calendarEvents[source][p] below refers to the same profile p as the loop over
                // stateProfileIds for code 5.
                EventMatcher[] eventMatchers = new EventMatcher[calendarProfileIds.size()];
                boolean haveEventsMatchers = false;
                for (int i = 0; i < eventMatchers.length; i++) {
                    eventMatchers[i] = null;
                    Profile profile = profileStore.getProfile(((Integer) calendarProfileIds.get(i)).intValue());
                    if (profile.hasContext(slot)) {
                        ActionArgs event = (ActionArgs) profile.getContext(slot);
                        if (event.getCode() == 5) {
                            eventMatchers[i] = new EventMatcher(event.getString(this, 0), event.getString(this, 1), event.getString(this, 2), event.getIntArg(3).getValue(), 2, event.getString(this, 4));
                            haveEventsMatchers = true;
                        }
                    }
                }

                if (haveEventsMatchers) {
                    for (int source = 0; source < calendarSources.length; source++) {
                        if (calendarSources[source] == null) {
                            calendarEvents[source] = null;
                        } else {
                            try {
                                calendarEvents[source] = calendarSources[source].findCurrentEvents(this, eventMatchers);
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
                if (stateProfileIds.containsKey(Integer.valueOf(170))) {
                    // The WiFi poll interval is used while the user is present, and the location
                    // fix interval otherwise, because those set how often fresh scans arrive.
                    long matchPeriodS = (userPresent ? getWifiPollMillis() : getLocationFixMillis()) / 1000;
                    // Entries expire after almost two poll periods, so a result from the previous
                    // scan survives until the next one arrives. For example, a 120000 ms period
                    // gives 120 s, so the expiry is (120 - 7) + 120 = 233 s.
                    long expiryAgeS = (matchPeriodS - 7) + matchPeriodS;
                    List pids = (List) stateProfileIds.get(Integer.valueOf(170));
                    wifiStates = new boolean[pids.size()];
                    List<String> wifiMapKeysToRemove = new ArrayList();
                    long systemTimeMs = System.currentTimeMillis();
                    for (int p = 0; p < pids.size(); p++) {
                        int pid = ((Integer) pids.get(p)).intValue();
                        Profile profile = profileStore.getProfile(pid);
                        wifiStates[p] = false;
                        if (profile.hasContext(slot)) {
                            ActionArgs wifiEvent = (ActionArgs) profile.getContext(slot);
                            if (wifiEvent.getCode() == 170) {
                                int wifiState = wifiManager.getWifiState();
                                // without scan results yet, an enabled adapter counts as a match
                                if (wifiResultCount != 0 || !wifiEvent.assumesMatch() || !neededFlags[0] && wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
                                    Iterator scanIt = wifiScanResults.entrySet().iterator();
                                    while (true) {
                                        if (scanIt.hasNext()) {
                                            Map.Entry entry = (Map.Entry) scanIt.next();
                                            String mapKey = (String) entry.getKey();
                                            // Every key in wifiScanResults needs a timestamp in
                                            // wifiSeenTimes, because the value is unboxed without a
                                            // check. Both maps are pruned together below.
                                            long ageS = (systemTimeMs - (Long) wifiSeenTimes.get(mapKey)) / 1000;
                                            if (ageS > expiryAgeS) {
                                                wifiMapKeysToRemove.add(mapKey);
                                            } else {
                                                ScanResult sr = (ScanResult) entry.getValue();
                                                boolean matched = true;
                                                int argIndex = 0;
                                                // SSID, BSSID and capabilities are checked against
                                                // string args 0, 1 and 2 in that order. An empty
                                                // required string matches anything, and the first
                                                // mismatch rejects the result.
                                                for (String passed : new String[] { sr.SSID, sr.BSSID, sr.capabilities }) {
                                                    String required = wifiEvent.getString(this, argIndex);
                                                    if (required.length() > 0 && !PatternMatcher.matches(required, passed)) {
                                                        matched = false;
                                                        break;
                                                    }
                                                    argIndex++;
                                                }

                                                // calculateSignalLevel with 10 levels gives 0 to 9.
                                                // Arg 3 is the minimum level on that scale.
                                                if (matched && !wifiEvent.ignoresSignalLevel() && WifiManager.calculateSignalLevel(sr.level, 10) < wifiEvent.getIntArg(3).getValue()) { 
                                                    matched = false;
                                                }
                                                if (matched) {
                                                    int requiredBand = wifiEvent.getIntArg(4).getValue();
                                                    // Arg 4 set to 0 accepts any band. Otherwise the
                                                    // scan frequency, mapped through Utils.toBand, must
                                                    // equal it.
                                                    if (requiredBand != 0 && Utils.toBand((float) sr.frequency) != requiredBand) {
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
                        wifiScanResults.remove(key);
                        wifiSeenTimes.remove(key);
                    }
                }
            }

            // Bluetooth state handling
            boolean[] devState = null;
            if (changeSet.contains(4)) {
                if (stateProfileIds.containsKey(Integer.valueOf(4))) {
                    // The expiry follows the same formula as WiFi, using the Bluetooth poll
                    // interval while the user is present.
                    long matchPeriodS = (userPresent ? getBtPollMillis() : getLocationFixMillis()) / 1000;
                    long stateExpiryAgeS = (matchPeriodS - 7) + matchPeriodS;
                    List pids = (List) stateProfileIds.get(Integer.valueOf(4));
                    devState = new boolean[pids.size()];
                    List<String> devKeysToRemove = new ArrayList();
                    long systemTimeMs = System.currentTimeMillis();
                    BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
                    for (int p = 0; p < pids.size(); p++) {
                        int pid = (Integer) pids.get(p);
                        Profile profile = profileStore.getProfile(pid);
                        devState[p] = false;
                        if (profile.hasContext(slot)) {
                            ActionArgs btEvent = (ActionArgs) profile.getContext(slot);
                            if (btEvent.getCode() == 4) {
                                int bluetoothState = adapter.getState();
                                // without scan results yet, an enabled adapter counts as a match
                                if (btResultCount != 0 || !btEvent.assumesMatch() || !neededFlags[1] && bluetoothState != BluetoothAdapter.STATE_ON && bluetoothState != BluetoothAdapter.STATE_TURNING_ON) {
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
                // Codes no profile has as a state are skipped, so stateProfileIds.get below is only
                // reached for monitored codes.
                if (hasStateProfiles(typeCode)) {
                    List pids = (List) stateProfileIds.get(Integer.valueOf(typeCode));

                    for (int p = 0; p < pids.size(); p++) {
                        int pid = ((Integer) pids.get(p)).intValue();
                        Profile profile = profileStore.getProfile(pid);

                        if (profile.hasContext(slot)) {
                            ActionArgs condition = (ActionArgs) profile.getContext(slot);
                            if (condition.getCode() == typeCode) {

                                String[] sampleStateList = null;
                                String[] sampleNameList = null;
                                String[] sampleValueList = null;
                                String[] sampleFrequencyList = null;
                                switch (typeCode) {
                                    case 2:
                                        sampleStateList = stateVars[32];
                                        break;
                                    case 3:
                                        sampleStateList = Utils.toStringArray(timerIds);
                                        break;
                                    case 4:
                                        sampleStateList = new String[] { Boolean.toString(devState[p]) };
                                        break;
                                    case 5: {
                                        boolean activeEvents = false;
                                        for (int calSource = 0; calSource < CalendarSource.getSourceCount(); calSource++) {
                                            activeEvents = activeEvents || (calendarEvents[calSource] != null && calendarEvents[calSource][p]);
                                        }
                                        sampleStateList = new String[] { String.valueOf(activeEvents) };
                                        break;
                                    }
                                    case 7:
                                        // An empty currentCellId gives an empty sample array, not
                                        // one holding an empty string.
                                        sampleStateList = currentCellId.length() > 0 ? new String[] { currentCellId } : new String[0];
                                        break;
                                    case 10:
                                        sampleStateList = stateVars[9];
                                        sampleNameList = stateVars[10];
                                        sampleValueList = stateVars[33];
                                        sampleFrequencyList = stateVars[40];
                                        break;
                                    case 12:
                                        sampleStateList = stateVars[37];
                                        break;
                                    case 14:
                                        sampleStateList = stateVars[43];
                                        break;
                                    case 16:
                                        sampleStateList = stateVars[47];
                                        break;
                                    case 30:
                                        sampleStateList = stateVars[3];
                                        sampleNameList = stateVars[2];
                                        break;
                                    case 40:
                                        sampleStateList = stateVars[20];
                                        sampleNameList = stateVars[30];
                                        break;
                                    case 50:
                                        sampleStateList = stateVars[8];
                                        break;
                                    case 80:
                                        sampleStateList = stateVars[6];
                                        sampleNameList = stateVars[7];
                                        sampleValueList = stateVars[36];
                                        break;
                                    case 100:
                                        sampleStateList = stateVars[5];
                                        break;
                                    case 103:
                                        sampleStateList = stateVars[24];
                                        break;
                                    case 104:
                                        sampleStateList = stateVars[25];
                                        break;
                                    case 105:
                                        // The order is 13, 14, 15, 17, 16, 18, with 17 before 16.
                                        // Matching is positional, so this order must stay in step
                                        // with the condition's arguments.
                                        sampleStateList = new String[] { stateVars[13][0], stateVars[14][0], stateVars[15][0], stateVars[17][0], stateVars[16][0], stateVars[18][0] };
                                        break;
                                    case 106:
                                        sampleStateList = stateVars[31];
                                        break;
                                    case 107:
                                        sampleStateList = stateVars[21];
                                        break;
                                    case 110:
                                        sampleStateList = stateVars[1];
                                        break;
                                    case 120:
                                        sampleStateList = stateVars[19];
                                        break;
                                    case 122:
                                        sampleStateList = stateVars[26];
                                        break;
                                    case 123:
                                        sampleStateList = stateVars[27];
                                        break;
                                    case 125:
                                        sampleStateList = stateVars[23];
                                        break;
                                    case 135:
                                        sampleStateList = stateVars[44];
                                        break;
                                    case 140:
                                        sampleStateList = stateVars[11];
                                        break;
                                    case 141:
                                        sampleStateList = stateVars[46];
                                        break;
                                    case 142:
                                        sampleStateList = stateVars[28];
                                        break;
                                    case 143:
                                        sampleStateList = stateVars[29];
                                        break;
                                    case 145:
                                        sampleStateList = stateVars[22];
                                        break;
                                    case 147:
                                        // -2 is the initial value of lastSmsTime. The first
                                        // code-147 check runs checkMonitors so that the type,
                                        // number and text lists are filled before they are read.
                                        if (lastSmsTime == -2) {
                                            checkMonitors(false, "checkMatchStates");
                                        }
                                        sampleStateList = Utils.toStringArray(missedTypes);
                                        sampleNameList = Utils.toStringArray(missedNumbers);
                                        sampleValueList = Utils.toStringArray(missedTexts);
                                        break;
                                    case 148:
                                        sampleStateList = stateVars[48];
                                        break;
                                    case 149:
                                        sampleStateList = stateVars[49];
                                        break;
                                    case 150:
                                        sampleStateList = stateVars[4];
                                        break;
                                    case 154:
                                        sampleStateList = stateVars[42];
                                        break;
                                    case 160:
                                        sampleStateList = stateVars[12];
                                        break;
                                    case 161:
                                        sampleStateList = stateVars[39];
                                        break;
                                    // Code 165 and unknown codes pass all-null sample lists to
                                    // matchesSamples.
                                    case 165:
                                        break;
                                    case 170:
                                        sampleStateList = new String[] { Boolean.toString(wifiStates[p]) };
                                        break;
                                    case 175:
                                        sampleStateList = stateVars[34];
                                        break;
                                    case 180:
                                        sampleStateList = stateVars[35];
                                        break;
                                    case 182:
                                        sampleStateList = stateVars[45];
                                        break;
                                    case 185:
                                        sampleStateList = stateVars[38];
                                        break;
                                    case 195:
                                        sampleStateList = stateVars[41];
                                        break;
                                    default:
                                        Logger.error("M", "checkMatchStates: unknown code: " + typeCode);
                                        break;
                                }

                                // Until the variable store is ready, no condition is counted as
                                // matching in this pass.
                                if (VariableStore.isReady(this)) {
                                    if (condition.matchesSamples(this, sampleStateList, sampleNameList, sampleValueList, sampleFrequencyList)) {
                                        // true when the condition's state changed (it took the new one)
                                        changedProfileIds.add(profile.getId());
                                        signalContextChange(profile.getId(), condition, "checkMatchStates");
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
        service.setIntVar(code, value, true);
    }

    static void dispatchTypeState(MonitorService service, int code, int value, boolean flag, boolean flag2) {
        service.setStringVarIfChanged(19, Integer.toString(value), true, true);
    }

    static void storeLocation(MonitorService service, int id, Location location) {
        service.getSharedPreferences(PrefNames.LOCATIONS, 0).edit().putString(Integer.toString(id), LocationCodec.toPrefString(location)).commit();
    }

    static void dispatchCollectionState(MonitorService service, int code, Collection values, boolean flag) {
        service.setCollectionArray(4, values, flag);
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
                if (service.activateInstant(profile, null, bundle)) {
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
        service.monitorStarted[0] = false;
    }

    static void dispatchBooleanState(MonitorService service, int code, boolean value, boolean flag) {
        service.setBoolVar(23, value, true);
    }

    static void dispatchSensorValues(MonitorService service, int code, float[] values, boolean flag) {
        String[] strValues = new String[values.length];
        for (int v = 0; v < values.length; v++) {
            strValues[v] = String.valueOf(values[v]);
        }
        service.setStringArrayVar(31, strValues, true);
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
        // Each result raises btResultCount, which turns off the assumed Bluetooth match in the state
        // check.
        service.btResultCount++;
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
        service.checkMatchStates(4, true);
        if (service.allStatesChecked(4, service.btScanStart)) {
            service.handleBtScanEnd();
        }
    }

    static void dispatchBtConnection(MonitorService service, BluetoothDevice device, boolean connected, String source) {
        service.handleBtConnect(device, connected, source);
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
        synchronized (service.pendingIntents) {
            service.pendingIntents.add(intent);
            service.processInbox(-1);
        }
    }

    static void dispatchEvent(MonitorService service, String event, Bundle extras) {
        service.handleEvent(event, extras);
    }

    static void dispatchProfileChanges(MonitorService service, Set changes, List ids) {
        service.handleProfileChanges(changes, ids, null);
    }

    static void dispatchProfileChangesWithExtras(MonitorService service, Set changes, List ids, Bundle extras) {
        service.handleProfileChanges(changes, ids, extras);
    }

    static void dispatchMonitorCheck(MonitorService service, boolean flag, String caller) {
        service.checkMonitors(true, caller);
    }

    private void snapshotSystemSettings(Task task) {
        for (int t = 0; t < task.getActionCount(); t++) {
            TaskAction act = task.getAction(t);
            int ac = act.getCode();
            if (EventCodes.isSystemSetting(ac)) {

                // savedSettings holds one saved TaskAction per setting code, and savedSettingCounts
                // counts how many running tasks use that code. Both are always written together,
                // so the unboxing at the else branch finds a count.
                int ec = act.getCode();
                if (!savedSettings.containsKey(ec)) {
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
                            savedSettings.put(ec, action);
                            savedSettingCounts.put(ec, 1);
                        }
                    } else {
                        int cn = action.getArgType(0);
                        switch (cn) {
                            case 0: {
                                int arg = Utils.readSetting(contentResolver, ec);
                                if (arg != -1) {
                                    action.setArg(0, arg);
                                    savedSettings.put(ec, action);
                                    savedSettingCounts.put(ec, 1);
                                }
                                break;
                            }
                            case 3: {
                                try {
                                    int arg = Utils.readSetting(contentResolver, ec);

                                    if (arg != -1) {
                                        // For arg type 3, any nonzero setting is stored as true.
                                        action.setArg(0, arg != 0);
                                        savedSettings.put(ec, action);
                                        savedSettingCounts.put(ec, 1);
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
                    int count = (Integer) savedSettingCounts.get(ec);
                    savedSettingCounts.put(ec, count + 1);
                }

            } else if (EventCodes.callsTask(ac)) {
                // Actions that call another task are followed, so settings changed by that subtask
                // are snapshotted too.
                snapshotSubtaskSettings(act);
            } else if (EventCodes.isPseudoSetting(ac)) {
                // settings read otherwise than from the settings tables (radios, audio, modes...)
                saveSetting(act);
            }
        }
    }

    private void releaseSettings(Task task, Set changedSystemSettings) {
        for (int t = 0; t < task.getActionCount(); t++) {
            TaskAction act = task.getAction(t);
            int ec = act.getCode();

            // Each release lowers the user count by one. The entry stays in savedSettingCounts even
            // when the count reaches zero.
            if (savedSettingCounts.containsKey(ec)) {
                int count = ((Integer) savedSettingCounts.get(ec)).intValue();
                count--;
                savedSettingCounts.put(ec, count);
                // Released codes are reported to the caller only when a set is supplied. Null
                // means the caller does not collect them.
                if (changedSystemSettings != null) {
                    changedSystemSettings.add(Integer.valueOf(ec));
                }
            }
        }
    }

    private void resetInactiveProfiles(ProfileStore profileStore) {
        for (Profile profile : profileStore.getProfiles()) {
            if (!profile.isEnabled()) {
                // Disabled profiles have field 3 reset to 0. Enabled profiles are left unchanged.
                profile.setIntSetting(3, 0);
            }
        }
    }

    private void runProfiles(ProfileStore profileStore, List profileIds, boolean fromAlarm, boolean dueToClear) {
        List taskSequence = deactivateProfiles(profileStore, profileIds, null, true, null);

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

        runProfileActions(taskSequence, fromAlarm, dueToClear);
    }

    private void indexProfileEvent(Profile profile, int code) {
        for (int i = 4; i <= 6; i++) {
            if (profile.hasContext(i)) {
                ActionArgs ce = (ActionArgs) profile.getContext(i);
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

                    devlist.add((ActionArgs) profile.getContext(i));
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
            ExecuteService.startTask(this, task, 0, -1, profile.passesProfileId() ? profile.getId() : -1, null, null, profile.getTaskLabel("enter"), ecb);
        }
    }

    private void notifyProfileChange(Profile p, boolean sameGroup, String func) {
        synchronized (monitorListeners) {
            Logger.debug("M", "sig prof change: " + func + " pid: " + p.getId() + " enabled: " + p.isEnabled() + " active: " + p.isActive());
            // Listeners are copied to an array and notified from that copy while the lock is held.
            Object[] oa = monitorListeners.toArray();
            int length = oa.length;
            for (int n = 0; n < length; n++) {
                ContextListener listener = (ContextListener) oa[n];
                int pid = p.getId();
                p.isEnabled();
                listener.onProfileChanged(pid, p.isActive(), sameGroup);
            }
        }
    }

	private static Map globalStates = new HashMap<>();
	private static String lastStatus = "";
	private static long lastTime = -1L;
	static volatile int lastLevel = -1;
	private static volatile Map stateMap = new HashMap<>();
	private static final Object lock = new Object();
	private static volatile String lastText = "";
	private static volatile Boolean enablePending = false;
	static Map sharedStates = new HashMap<>();
	/**
	 * One interval per alarm name, at the same index; entry 7 holds the wifi scan timeout and
	 * entry 13 the BT scan timeout, both in ms.
	 * Sized from alarmNames, and updateTimeouts writes indices 0 to 13, so alarmNames must have at
	 * least 14 entries.
	 */
	private static final long[] alarmIntervals = new long[MonitorService.alarmNames.length];
	/**
	 * These four arrays run in parallel, indexed by sensor ID in sensorNames order. ACCEL and
	 * SHAKE share the "accelWhenOff" key.
	 */
	private static final String[] offPrefKeys = {"stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
			"pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff"};
	private static final int[] sensorFlags = {2, 1, 1, 1, 1, 1, 2, 2, 2, 2};
	Map matcherMap;
	private List recentItems;
	private List queuedItems;
	private List activeItems;
	private List registeredItems = new ArrayList<>();
	private String pendingName = null;
	private long lastUpdateTime = 0L;
	private Object heldObject = null;
	PhoneStateListenerCommon phoneListener = null;
	private boolean registered = false;
	/**
	 * One slot per entry in sensorNames.
	 */
	Sensor[] sensors = new Sensor[10];
	long accelSampleNanos = -1L;

	/**
	 * Snapshots the current device state for the action's code. The first call stores the snapshot
	 * in savedSettings and sets a count of 1 in savedSettingCounts. Later calls only raise the count, so
	 * the snapshot from the first call is kept. If the state can't be read, nothing is stored and
	 * the next call tries again.
	 */
	private void saveSetting(TaskAction action) {
		final int code = action.getCode();

		if (!savedSettings.containsKey(code)) {
			TaskAction bulkAction = null;

			switch (code) {
				case 425:
				case 113: {
					WifiManager wm = wifiManager;

					if (wm == null) {
						Logger.error("M", StringResources.getString(this, 512, new Object[0]));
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
							int status = TetherState.getState(wm);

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
							boolean active = Utils.matchIndex(regex, NetworkUtil.getUpInterfaces(this)) != -1;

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
						Logger.error("M", StringResources.getString(this, 314, new Object[0]));
				}
				break;
				case 294: {
					BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

					if (ba == null)
						Logger.error("M", StringResources.getString(this, 30, new Object[0]));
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
					PowerSaveMode powerMode = (ActionRegistry.canReadPowerSave(this) ? SettingsAccess.getInt(getContentResolver(), "low_power").intValue() : 0) == 1
							? PowerSaveMode.BatterySaver : PowerSaveMode.Normal;

					TaskAction saveAction = new TaskAction(code);
					saveAction.setArg(0, powerMode.ordinal());
					bulkAction = saveAction;
				}
				break;
				case 310: {
					AudioManager am = (AudioManager) SystemServices.get(this, "audio", "M", "saveSilent");

					if (am == null)
						Logger.error("M", StringResources.getString(this, 1601, new Object[0]));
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
						Logger.error("M", StringResources.getString(this, 1601, new Object[0]));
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
					int stream = ActionRegistry.getVolumeStream(code);
					AudioManager am = (AudioManager) SystemServices.get(this, "audio", "M", "saveVol");

					if (am == null)
						Logger.error("M", StringResources.getString(this, 1601, new Object[0]));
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
					newAction.setArg(0, action.getStringArg(0).getValue());
					newAction.setArg(1, action.getBoolArg(code == 95 ? 1 : 2).isOn());
					bulkAction = newAction;
				}
				break;
				case 173:
					TaskAction vpnAction = new TaskAction(code);
					vpnAction.setArg(0, MyVpnService.getState().ordinal());
					List vpnPackages = MyVpnService.getApps();

					if (vpnPackages != null) {
						AppSelection pt = vpnAction.getAppArg(1);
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
						bulkAction.setArg(0, ActionRegistry.convertMode(mode));
					}
				}
				break;
				case 332: {
					// The cached locationManager is reused, and the service is fetched only when
					// that field is null.
					LocationManager lm = locationManager == null ? (LocationManager) SystemServices.get(this, "location", "M", "savePsuedoSetting") : locationManager;

					if (lm == null)
						Logger.error("M", StringResources.getString(this, 1871, new Object[0]));
					else {
						TaskAction saveAction = new TaskAction(code);
						saveAction.setArg(0, LatLongUtil.isProviderEnabled(lm, "gps"));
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
							boolean ok = serviceInterface.isRadioOn(getPackageName());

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
					String title = RingtoneHelper.getDefaultName(this, ActionRegistry.getRingtoneType(shortcutFlag));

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
					int minFreq = RangeCheck.getMinFrequency(arg);
					int maxFreq = RangeCheck.getMaxFrequency(arg);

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
					newAction.setArg(0, DeviceHelper.readAutoRotate(this));
					bulkAction = newAction;
				}
				break;
				default:
					Logger.error("M", "savePseudoSetting: unknown code: " + action.getCode());
					break;
			}

			if (bulkAction != null) {
				savedSettings.put(code, bulkAction);
				savedSettingCounts.put(code, 1);
			}
		} else {
			// The unboxing relies on savedSettingCounts having an entry for every key in savedSettings;
			// both are put together above.
			int count = (Integer) savedSettingCounts.get(code);
			savedSettingCounts.put(code, count + 1);
		}
	}

	private void registerSensor(boolean valueChange, int sensorID,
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
						Utils.showWarning(this, 1134, new Object[]{StringResources.getString(this, stringID, new Object[0]).toLowerCase()});
					}
				}
			} else {
				if (sensorType == Sensor.TYPE_ACCELEROMETER) {
					if (accelSampleNanos == -1) {
						// Read only while accelSampleNanos is still -1, then scaled by 1,000,000, so
						// the default 300 becomes 300,000,000.
						accelSampleNanos = prefs.getLong("acMSr", 300);
						accelSampleNanos *= 1000000;
					}
				} else if (sensorID == 4 && hasStateProfiles(103)) {
					// The defaults are Float.MAX_VALUE for the minimum and Float.MIN_VALUE for the
					// maximum, so the first positive reading narrows both ends.
					accelX = getPrefFloat("lmi", Float.MAX_VALUE);
					accelY = getPrefFloat("lma", Float.MIN_VALUE);
					Logger.debug("M", "initialized light range to " + accelX + ":" + accelY);
				} else if (sensorID == 3 && hasStateProfiles(125)) {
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
			setCollectionArray(4, matchCodes, ble);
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
		// Does nothing unless stateProfileIds has entries. A monitor whose code appears in
		// scheduledTimeouts is skipped here, since a timeout will check it.
		if (!stateProfileIds.isEmpty()) {
			runDelayedChecks(false, 0);

			if (hasStateProfiles(3)) {
				if (Utils.indexOf(3, scheduledTimeouts) == -1) {
					// BT connection

					BluetoothHelper.getAdapter(this);
					BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

					// A proxy is requested only for profiles that are connected. A single listener
					// is created lazily and shared by all of them.
					int[] profileIDs = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH};

					for (int id : profileIDs) {
						if (ba != null && ba.getProfileConnectionState(id) == BluetoothProfile.STATE_CONNECTED) {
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

			if (hasStateProfiles(154)) {
				setIntVar(42, SystemServices.getUserId(this), false);
			}

			if (hasStateProfiles(7) && Utils.indexOf(7, scheduledTimeouts) == -1) {
				recordCellLocation(CellInfoHelper.getCellLocation(this));
			}

			if (hasStateProfiles(100)) {
				setBoolVar(5, Utils.getSettingInt(contentResolver, "airplane_mode_on") != 0, false);
			}

			if (hasStateProfiles(123)) {
				setBoolVar(27, firstRun, false);
			}

			if (hasStateProfiles(2)) {
				setBoolVar(32, BluetoothHelper.getAdapter(this) != null && BluetoothHelper.getAdapter(this).getState() == BluetoothAdapter.STATE_ON, false);
			}

			if (hasStateProfiles(14)) {
				recordPowerSaveState(false);
			}

			if (hasStateProfiles(16)) {
				recordDeviceIdleState(false);
			}

			if (hasStateProfiles(135)) {
				recordMasterSyncState(false);
			}

			if (hasStateProfiles(195)) {
				recordNfcState(false);
			}

			if (hasStateProfiles(122)) {
				setIntVar(26, getResources().getConfiguration().orientation, false);
			}

			if (hasStateProfiles(40)) {
				TelephonyManager tm = (TelephonyManager) SystemServices.get(this, "phone", "M", "rms");

				if (tm != null) {
					switch (tm.getCallState()) {
						case TelephonyManager.CALL_STATE_IDLE:
							// Idle clears both states 20 and 30.
							setStringVar(20, "", false);
							setStringVar(30, "", false);
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							// When ringing, state 20 is set to "x" only if there is no
							// pass-through data or its first pref is empty. Other call states
							// leave both untouched.
							if (!hasStateVar(20) || TextUtils.isEmpty(stateVars[20][0])) {
								setStringVar(20, "x", false);
							}
					}
				}
			}

			if (hasStateProfiles(107)) {
				recordMissedCalls(false);
			}

			if (hasStateProfiles(120)) {
				if (Utils.indexOf(120, scheduledTimeouts) == -1) {
					setIntVar(19, -1, false);
				}
			}

			if (hasStateProfiles(80)) {
				// Registering a null receiver returns the current sticky intent without
				// registering anything, or null if none has been sent.
				Intent i = registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"), null, null);

				if (i != null) {
					handleDockEvent(i.getExtras(), false);
				}
			}

			if (hasStateProfiles(110) || hasStateProfiles(160) || hasStateProfiles(161)) {
				handleConnectivityChange(false);
			}

			if (hasStateProfiles(148)) {
				Intent i = registerReceiver(null, new IntentFilter("com.samsung.pen.INSERT"), null, null);

				if (i != null) {
					handlePenInsertEvent(i.getExtras(), false);
				}
			}

			if (hasStateProfiles(30)) {
				Intent i = registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"), null, null);

				if (i != null) {
					handleHeadsetChange(i.getExtras(), false);
				}
			}

			if (hasStateProfiles(50)) {
				updateKeyboardState(false);
			}

			if (hasStateProfiles(140) ||
					hasStateProfiles(141) ||
					hasStateProfiles(10)) {
				handleBatteryState((Bundle) null, false);
			}

			// Runs the general monitor checks after the individual states above have been
			// recorded.
			checkMatchStates(-1, scheduledTimeouts, ble);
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
			for (ProfileContext c : (List<ProfileContext>) l) {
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

				if (VariableStore.isReferenced(17)) {
					if (recordedCellId != null && recordedCellId.equals(newCellId)) {
						setLastCellId(recordedCellId);
					} else {
						setLastCellId(recordedCellId);
						recordedCellId = newCellId;
						changed = true;
						VariableStore.notifyBuiltInChanged(this, 17);
					}
				}

				// Set whether or not variable 17 is in use.
				currentCellId = newCellId;
				rememberRecentEvent(newCellId);
			}
		}

		checkTelephonyChange();

		return changed;
	}

	/**
	 * Every matching entry fires signalContextChange, not just the first. Returns true if any entry
	 * matched.
	 */
	private boolean checkAppMatches(String receivedPackage, String clsFromIntent) {
		boolean changed = false;

		for (Object o : appContexts.entrySet()) {
			Map.Entry<Integer, AppMatcher> pair = (Map.Entry<Integer, AppMatcher>) o;

			AppMatcher am = pair.getValue();

			if (am.update(this, receivedPackage, clsFromIntent, startedServices)) {
				changed = true;
				signalContextChange(pair.getKey(), am, "checkMatchApp");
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
		service.refreshMonitor(monitorIndex);
		return service.isMonitorReady(monitorIndex);
	}

	static boolean allStatesCheckedSince(MonitorService service, int monitorCode, long fromTime) {
		return service.allStatesChecked(monitorCode, fromTime);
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

	static boolean handleStateEventFor(MonitorService service, ActionArgs context, ExtraSource spec, Bundle extras) {
		return service.handleStateEvent(context, spec, extras);
	}

	static float sensorLowValue;
	static float sensorHighValue;

	private static Map profileBundles = new HashMap();

	static Map wifiScanResults = new HashMap();
	static Map cachedValues = new HashMap();

	static Map stateCache = new HashMap();

	private static final String[] neededFlagNames = {
		"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN", "APP-SERV", "APP-FORE", "MEDIA-HELD"
	};

	// ids of the currently active profiles
	private static LinkedList activeProfileIds = new LinkedList();

	private long lastRefreshServices;
	private int checkCount;

	long lastSensorUpdate;
	long scanStartTime;
	long scanEndTime;

	long lastBootTime;

	private long lastSensorEvent2 = -2L;

	int cellRetryCount = 0;

	private long burstMs = 0L;

	private BroadcastReceiver airplaneReceiver = null;

	private int[] monitorCodes = {5, 1, 2, 3, 20};

	private CalendarSource[] calendarSources = new CalendarSource[CalendarSource.getSourceCount()];

	long wifiScanStartTime = -1L;

	Handler alarmHandler = null;

	/**
	 * Decodes actions from keys "action1", "action2" and so on, stopping at the first missing
	 * number, so a gap ends the list. Returns false if "action1" is absent or any action fails a
	 * check. Actions already added to the task before a failing one stay added.
	 */
	private static boolean parseBroadcastActions(final Task task, final Bundle bunBundle) {
		final String logPrefix = "BroadcastDecode";

		final String nameActionId = "action";

		boolean decodeOk = false;

		String key = "action1";

		if (!bunBundle.containsKey(key)) {
			Logger.error(logPrefix, "no valid actions found");
		} else {
			int actionNum = 1;
			while(bunBundle.containsKey(key)) {
				final Bundle actionBundle = (Bundle) Utils.getBundleValue(logPrefix, bunBundle, key,
						Bundle.class, false);
				// An entry that is not a Bundle is skipped without failing, and the loop moves on
				// to the next number.
				if (actionBundle != null) {
					if (!actionBundle.containsKey(nameActionId)) {
						Logger.error(logPrefix, "no action name specified for action no " + actionNum);
						return false;
					} else {
						final int actionCode = actionBundle.getInt(nameActionId);
						// Codes of 1000 and above are refused before any other check.
						if (actionCode >= 1000) {
							Logger.error(logPrefix, "plugins barred from external calls: " + actionCode );
							return false;
						}
						if (!ActionRegistry.isKnownCode(actionCode)) {
							Logger.error(logPrefix, "unknown action code: " + actionCode);
							return false;
						}
						if ( ActionRegistry.isDeprecated(actionCode)) {
							Logger.error(logPrefix, "deprecated action code: " + actionCode);
							return false;
						}
						if ( !ActionRegistry.isExternalAllowed(actionCode)) {
							Logger.error(logPrefix, "action barred from external calls: " + actionCode);
							return false;
						}
						final String actionName = ActionRegistry.getActionName(actionCode);

						final TaskAction action = new TaskAction(actionCode);
						final int actionArity = action.getArgCount();
						// old format has no arg 5: shift args 3 and 4 up one place and clear arg 3
						if (actionCode == 547) {
							try {
								if (!actionBundle.containsKey("arg:" + Integer.toString(5))) {
									final boolean local = actionBundle.getBoolean("arg:" + Integer.toString(3));
									actionBundle.putBoolean("arg:" + Integer.toString(5),
											actionBundle.getBoolean("arg:" + Integer.toString(4)));
									actionBundle.putBoolean("arg:" + Integer.toString(4), local);
									actionBundle.putBoolean("arg:" + Integer.toString(3), new Boolean(false));
								}
							} catch (Exception e) {
								Logger.logException("M", "addActionsFromExternalCall: failed to adapt variable set action to new format", e );
							}
						}
						boolean argDecodeOk = true;
						// Bundle keys are 1-based ("arg:1" is the first argument), while the
						// action's argument indexes are 0-based, hence a - 1.
						for (int a = 1; a <= actionArity; a++) {
							final String keyArg = "arg:" + Integer.toString(a);
							if (actionBundle.containsKey(keyArg)) {
								final Object argObject = actionBundle.get(keyArg);
								if (argObject == null) {
									Logger.error(logPrefix, "null arg no " + keyArg + " for action " + actionName);
									argDecodeOk = false;
									break;
								} else {
									final int argType = ActionRegistry.getArgType(actionCode, a - 1);
									Class expectedClass = null;
									// Type 0 needs Integer, types 1, 2 and 4 need String, and type
									// 3 needs Boolean. The runtime class must match exactly.
									switch(argType) {
										case 0:
											expectedClass = Integer.class;
											break;
										case 1:
										case 2:
										case 4:
											expectedClass = String.class;
											break;
										case 3:
											expectedClass = Boolean.class;
											break;
									}

									final Class actualClass = argObject.getClass();

									final boolean typeOk = expectedClass.equals(actualClass);
									if (typeOk) {
										if (actualClass == String.class) {
											final String argString = (String) argObject;
											if (argString.startsWith("app:")) {
												// "app:" with nothing after it rejects the whole
												// decode rather than just this argument.
												if (argString.length() <= 4) {
													Logger.warn("M", "app arg: empty");
													return false;
												} else {
													// The text after "app:" is split at commas, and the
													// first two parts are passed on.
													final String[] argParts = argString.substring(4).split(",");
													action.setAppArg(a - 1, argParts[0], argParts.length > 1 ? argParts[1] : null, "-");
												}
											} else if (argString.startsWith("icn:")) {
												Logger.error("BroadcastDecode", "unhandled arg type: icon");
												argDecodeOk = false;
												break;
											} else {
												action.setArg(a - 1, argString);
											}
										} else if (actualClass == Integer.class) {
											action.setArg(a - 1, ((Integer) argObject).intValue());
										} else if (actualClass == Boolean.class) {
											action.setArg(a - 1, ((Boolean) argObject).booleanValue());
										} else {
											Logger.error("BroadcastDecode", "action: " +
													actionCode + " arg: " + keyArg + ": bad type: " +
													actualClass.getName());
											argDecodeOk = false;
											break;
										}
									} else {
										Logger.error("BroadcastDecode", "bad arg class for arg " + a + " (" + actualClass.getName() + ", expected " + expectedClass.getName() + ")");
										argDecodeOk = false;
										break;
									}
								}
							} else {
								Logger.error("BroadcastDecode", "missing arg no " + keyArg + " for action " + actionName);
								argDecodeOk = false;
								break;
							}
						}

						if (argDecodeOk) {
							task.addAction(action);
						} else {
							return false;
						}
					}
				}

				// Builds the next key from the same "action" prefix, e.g. after "action1" the next
				// key is "action2".
				key = nameActionId + Integer.toString(++actionNum);
			}
			decodeOk = true;
		}

		return decodeOk;
	}

	private boolean canActivate(final Profile checkProfile) {
		return
				checkProfile.isActive() && !checkProfile.isInstant() &&
						checkProfile.isEnabled() &&
						!isTimedOut(checkProfile) &&
						!containsProfile(checkProfile, activeProfiles);
	}

	/**
	 * Matches by profile id, not by object identity.
	 */
	private static boolean containsProfile(final Profile checkProfile, final List profiles) {
		final int checkId = checkProfile.getId();

		for (final Iterator i = profiles.iterator(); i.hasNext();) {
			final Profile profile = (Profile) i.next();
			if (profile.getId() == checkId) return true;
		}

		return false;
	}

	/**
	 * Fires the profile's enter tasks (kinds 0 then 1) without it staying active. Returns true
	 * only when the profile is active and not cooling down.
	 */
	private boolean activateInstant(final Profile profile,
									final ExtraSource extraSource,
									Bundle bundle) {
		boolean activated = false;

		if (!profile.isActive()) {
			Logger.log("M", "check instant activation id: " + profile.getId() + ": not active");
		} else if (isTimedOut(profile)) {
			Logger.log("M", "check instant activation id: " + profile.getId() + ": cooling down");
		} else {
			Logger.log("M", "check instant activation id: " + profile.getId() + ": active, not cooling down");

			final Bundle sourceBundle = (extraSource == null) ? null : extraSource.toBundle(getResources());

			// A caller-supplied bundle is modified in place: the source extras are added to it and
			// overwrite equal keys.
			if (bundle != null) {
				if (sourceBundle != null) {
					bundle.putAll(sourceBundle);
				}
			} else {
				if (sourceBundle != null) {
					bundle = sourceBundle;
				} else {
					bundle = null;
				}
			}

			fireProfileEnter(profile, 0, bundle);
			fireProfileEnter(profile, 1, bundle);
			RunLog.record(this, prefs, RunKind.Instant, profile);

			// Flags, variables and sensor use are refreshed only for profiles that need state
			// tracking.
			if (profile.tracksActivation()) {
				profileStore.markChanged(false);
				recordActiveProfilesVar();
				rescanVariables(true);
				updateFlags("checkInstantActivation");
				disableSensorServiceIfUnused();
				profile.setIntSetting(3, 0);
			}

			activated = true;
		}

		return activated;
	}

	/**
	 * Returns false and shuts the service down when the profile store cannot be loaded.
	 */
	private boolean initialize(final boolean isFirstInit) {
		boolean error = false;
		try {
			profileStore = ProfileStore.load(this);
		} catch (ConfigException ce) {
			Logger.error("M", "initialize data: " + ce);
		}
		if (profileStore != null) {
			Logger.log("M", "struct");
			timeContexts = new HashMap();
			appContexts = new HashMap();
			locationMonitors = new HashMap();
			dayContexts = new HashMap();
			btDeviceMatchers = new HashMap();
			// On restricted platforms this map is never created and stays null.
			if (!Utils.isRestrictedPlatform())
				classesByPackage = new HashMap();

			activeEventIds = new HashSet();
			fileSources = new ArrayList();
			accelMatchers = new HashMap();
			accelMaxMatchers = new HashMap();
			activeProfiles = new LinkedList();
			timedProfileIds = new HashSet();
			eventProfileIds = new HashMap();
			stateProfileIds = new HashMap();

			dynamicReceivers = new LinkedList();
			dynamicReceivers2 = new LinkedList();

			registeredActions = new HashSet();

			// These collections are created only on the first init, so later inits keep their
			// contents.
			if (isFirstInit) {
				savedSettings = new HashMap();
				savedSettingCounts = new HashMap();
				missedNumbers = new ArrayList();
				missedTexts = new ArrayList();
				missedTypes = new ArrayList();
				pendingIntents = new LinkedList();
			}

			Logger.log("M", "scan data");

			indexMonitors();

			lastRefreshServices = 0L;

			pruneLastFiredTimes();

			Logger.log("M", "done cals");

			activityManager = (ActivityManager) SystemServices.get(this, Context.ACTIVITY_SERVICE, "M", "init");
			// Matches a process-name suffix from the first colon to the end, e.g. ":remote" in
			// "pkg:remote".
			processNamePattern = Pattern.compile(":.+\\z");

			Logger.log("M", "rescan vars");

			rescanVariables(false);

			initCalendarSources();

			Logger.log("M", "recalc action set");

			profileStore.markChanged(false);

			Logger.log("M", "receivers");
			// A failure while toggling components or receivers is logged, and init carries on with
			// location and sensor setup.
			try {
				updateReceiverState(true);
				Utils.setComponentsEnabled(this, false);

				registerEventReceivers();
				updateDockActivities();
				updateUsbHandler(false);
				updateAssistHandler(false);

			} catch (Exception e) {
				Logger.error("M", "init: exception from component toggle: " + e.toString());
			}

			Logger.log("M", "loc setup");
			try {
				// The location manager is fetched only when at least one location monitor exists.
				if (locationMonitors.size() > 0) {
					locationManager = (LocationManager) SystemServices.get(this, Context.LOCATION_SERVICE, "M", "init");
					if (locationManager == null) {
						Logger.error("M", StringResources.getString(this, 1871, new Object[0]));
					} else {
						pruneLastLocations();
					}
					Logger.log("M", "got locs");
				}
			} catch (Exception e) {
				Logger.error("M", "init: exception from loc setup: " + e.toString());
			}

			Logger.log("M", "sensor");

			setupSensors();

			Logger.log("M", "pen var");

			recordActiveProfilesVar();
		} else {
			Logger.warn("M", "not starting due to failed config read");
			stopServiceSafely(this);
			error = true;
		}
		Logger.log("M", "done init: " + !error);
		return !error;
	}

	private void updateActiveIds() {
		// This static list is rebuilt while holding its own lock, so any reader that also holds it
		// never sees it half-filled.
		synchronized (activeProfileIds) {
			activeProfileIds.clear();
			for (int i = 0; i < activeProfiles.size(); i++) {
				activeProfileIds.add(((Profile) activeProfiles.get(i)).getId());
			}
		}
	}

	private String formatLastUpdate() {
		// Negative values are flags (initially -2) and are printed raw, not as a time.
		return lastSmsTime < 0L ? String.valueOf(lastSmsTime) : CalendarSource.formatTime(lastSmsTime);
	}

	private void initCalendarSources() {
		if (hasStateProfiles(5)) {
			for (int s = 0; s < CalendarSource.getSourceCount(); s++) {
				if (CalendarSource.isAvailable(getPackageManager(), s)) {
					calendarSources[s] = new CalendarSource(contentResolver, s);
					Logger.log("M", "have calendar source: " + CalendarSource.getName(s));
				} else {
					calendarSources[s] = null;
				}
			}
		}
	}

	private void clearCalendarSources() {
		for (int s = 0; s < calendarSources.length; s++) {
			calendarSources[s] = null;
		}
	}

	private long getWifiPollMillis() {
		// The preference is stored in seconds. The default of 120 gives 120000 ms.
		return prefs.getLong("wfpiod", 120L) * 1000L;
	}

	private long getBtPollMillis() {
		return prefs.getLong("btpiod", 120L) * 1000L;
	}

	final long getLocationFixMillis() {
		// The preference is stored in seconds. The default of 600 gives 600000 ms.
		return prefs.getLong("lfdd", 600L) * 1000L;
	}

	/**
	 * Stores the names of all named profiles, sorted and without duplicates, in list variable 67.
	 * Unnamed profiles are left out.
	 */
	private void recordActiveProfilesVar() {
		final List ids = new LinkedList();
		final List profiles = profileStore.getProfiles();
		Collections.sort(profiles, new ProfileSortComparator(this));
		for (Iterator<Profile> i = profiles.iterator(); i.hasNext(); ) {
			Profile p = i.next();
			if (p.hasName()) {
				if (!ids.contains(p.getName()))
					ids.add(p.getName());
			}
		}
		setCollectionVar(67, ids);
	}

	private void recordProfilesActive() {
		List ids = new LinkedList();
		for (Iterator<Profile> i = activeProfiles.iterator(); i.hasNext(); ) {
			Profile p = i.next();
			// Only profiles that are active and named are included, and each name is listed once.
			if (p.isActive() && p.hasName()) {
				if (!ids.contains(p.getName()))
					ids.add(p.getName());
			}
		}

		// Setting the variable can lead back into this method, so a stack overflow is caught and
		// logged instead of ending the service.
		try {
			setCollectionVar(66, ids);
		} catch (StackOverflowError soe) {
			Logger.warn("M", "recordProfilesActive: caught infinite recursion setting %PACTIVE");
		}

		try {
			setCollectionArray(28, ids, true);
		} catch (StackOverflowError soe) {
			Logger.warn("M", "recordProfilesActive: caught infinite recursion recording active profiles");
		}

	}

	private void registerBroadcastFilters() {
		final IntentFilter eventIntentFilter;
		eventIntentFilter = new IntentFilter();

		if (VariableStore.isReferenced(60)) {
			Logger.log("M", "need monitor playing track");
			if (IntentFactory.hasPackage(getPackageManager(), "mobi.beyondpod")) {
				Logger.log("M", "add beyondpod listener");
				eventIntentFilter.addAction("mobi.beyondpod.action.PLAYBACK_STATUS");
			}
			if (IntentFactory.hasPackage(getPackageManager(), "com.maxmpz.audioplayer")) {
				Logger.log("M", "add poweramp listener");
				eventIntentFilter.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
				eventIntentFilter.addAction("com.maxmpz.audioplayer.STATUS_CHANGED");
			}
			if (IntentFactory.hasPackage(getPackageManager(), PhantomConstants.PACKAGE_NAME)) {
				Logger.log("M", "add phantom listener");
				eventIntentFilter.addAction(PhantomConstants.ACTION_TRACK);
			}
			eventIntentFilter.addAction("com.android.music.metachanged");
			eventIntentFilter.addAction("com.android.music.playstatechanged");
			eventIntentFilter.addAction("com.android.music.playbackcomplete");
		}
		if (VariableStore.isReferenced(39)) {
			eventIntentFilter.addAction("android.location.PROVIDERS_CHANGED");
		}

		if (VariableStore.isReferenced(90)) {
			eventIntentFilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_ENTER_DESK_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_EXIT_DESK_MODE);
		}


		// Actions already in registeredActions are left out so they are not received twice.
		if (VariableStore.isReferenced(63) && !registeredActions.contains("net.ixletro.android.tasker.NNORUM")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.NNORUM");
		}

		// Besides its variable, this action is also wanted on restricted platforms when
		// neededFlags[7] (APP-FORE in neededFlagNames) is set.
		if ((VariableStore.isReferenced(103) ||
				(Utils.isRestrictedPlatform() && neededFlags[7])
		) && !registeredActions.contains("net.ixletro.android.tasker.NWINNY")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.NWINNY");
		}

		if (VariableStore.isSmsWanted() && !registeredActions.contains("net.ixletro.android.tasker.SMSUM")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.SMSUM");
			// The system SMS broadcast is added only from SDK 19 on and only with the RECEIVE_SMS
			// permission.
			if (Utils.getSdkVersion() >= 19) {
				if (Utils.hasPermission(this, Manifest.permission.RECEIVE_SMS, "MregisterIntent2")) {
					eventIntentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
				}
			}
		}
		eventIntentFilter.setPriority(999);

		registerDynamic(eventIntentFilter, false, -1);

	}

	private long getWifiScanDelay() {
		// The result is the smallest of fix period - 15 s, wifi poll - 15 s and 20 s. With
		// defaults, min(585000, 105000, 20000) = 20000 ms.
		return Math.min(Math.min(getLocationFixMillis() - 15L * 1000L, getWifiPollMillis() - 15000L), 20000L);
	}

	private long getBtScanDelay() {
		// This is like the wifi delay but capped at 45 s. With defaults, min(585000, 105000,
		// 45000) = 45000 ms.
		return Math.min(Math.min(getLocationFixMillis() - 15L * 1000L, getBtPollMillis() - 15000L), 45000L);
	}


	final void checkTelephonyChange() {
		if (VariableStore.isReferenced(78)) {
			final TelephonyManager tm = (TelephonyManager) SystemServices.get(this,
					Context.TELEPHONY_SERVICE, "M", "checkTelChange");
			if (tm != null) {
				final String operator = tm.getNetworkOperatorName();
				// The variable is written only when the operator name has changed.
				if (!operator.equals(VariableStore.getValue(this, 78))) {
					VariableStore.set(this, 78, operator);
				}
			}
		}
	}

	private void queryAllStatePlugins() {
		for (Integer n : (Set<Integer>) stateProfileIds.keySet()) {
			int e = n.intValue();
			if (ArgHelper.isPlugin(e)) {
				Logger.log("M", "queryAllStatePlugins: " + e + " / " +
						CodeNames.getName(CodeType.Condition, e));
				queryPluginsWithStateCode(e);
			}
		}
	}


	private void reportEnabledProfiles() {
		final Set enabledProfileIds = new HashSet();

		// Only enabled profiles that have conditions are passed on. Ids with no stored profile are
		// skipped.
		for (Iterator<Integer> pi = profileStore.getProfileIds().iterator(); pi.hasNext(); ) {
			final int pid = pi.next().intValue();
			final Profile profile = profileStore.getProfile(pid);
			if (profile != null) {
				if (profile.isEnabled() && profile.hasConditions()) {
					enabledProfileIds.add(pid);
				}
			}
		}

		applyProfileChanges(enabledProfileIds, null);
	}

	/**
	 * Creates the sensor manager lazily. A toast is shown every time it cannot be obtained.
	 */
	private boolean ensureSensorManager() {
		if (sensorManager == null) {
			Logger.log("M", "setup sensor manager");
			sensorManager = SensorHelper.init(this, "M");
		}
		if (sensorManager == null) {
			Utils.showMessage(this, 1169, new Object[0]);
		}

		return (sensorManager != null);
	}

	private void scheduleRefreshAlarm() {

		synchronized (alarmLock) {
			if (timeAlarmIntent != null) {
				// A zero time means there is no refresh to schedule. Nothing is scheduled either
				// while timeAlarmIntent is null.
				if (nextTimeAlarmTime == 0L) {
					Logger.log("M", "refresh next time: skipping, it's zero");
				} else {
					final String logPrefix = "M/refreshTime";
					Logger.log("M", "refresh next time: " + CalendarSource.formatTime(nextTimeAlarmTime));
					AlarmHelper.setAlarm(alarmManager,
							AlarmManager.RTC_WAKEUP,
							nextTimeAlarmTime,
							timeAlarmIntent,
							AlarmHelper.getAlarmMode(this, firstRun),
							logPrefix);
				}
			}
		}
	}

	private void cancelSensorMotion() {
		synchronized (absentLock) {
			if (SensorHelper.hasMotionSensor(this) && ensureSensorManager()) {
				Logger.log("M", "cancel SM listener");
				SensorHelper.cancelListener(sensorManager, SensorHelper.getMotionSensor(this));
			}
		}
	}

	private void cancelUserAbsentAlarm() {
		synchronized (absentLock) {
			if (absentIntent != null) {
				Logger.log("M", "AC cancel user-absent updates");
				alarmManager.cancel(absentIntent);
				absentIntent = null;
			}
		}
	}

	private void stopUserAbsentUpdates() {
		// absentLock is reentrant, so the nested methods can take it again.
		synchronized (absentLock) {
			cancelUserAbsentAlarm();
			cancelSensorMotion();
		}
	}

	private void startUserAbsentUpdates() {
		synchronized (absentLock) {
			// A non-null absentIntent means the alarm is already set, so no second one is started.
			if (absentIntent == null) {
				boolean needAlarm = needsUserAbsentAlarm(false);
				Logger.log("M", "startUAAA: need alarm: " + needAlarm);
				if (needAlarm) {
					lastBootTime = System.currentTimeMillis();
					boolean useSensor = false;
					boolean wantMotion = Settings.isSigMotion(this);
					// The motion sensor is preferred over the alarm when the setting allows it and
					// the device has one.
					if (wantMotion) {
						final boolean haveMotion = SensorHelper.hasMotionSensor(this);
						Logger.log("M", "wantMotionDetect: " + wantMotion + " have: " + haveMotion);
						if (haveMotion) {
							Logger.log("M", "start SM listener");
							useSensor = ensureSensorManager();
							if (useSensor) {
								final MotionListener mListener = new MotionListener(this);
								SensorHelper.registerListener(sensorManager, SensorHelper.getMotionSensor(this), mListener);
							}
						}
					}
					// no motion sensor listening: fall back to a periodic alarm
					if (!useSensor) {
						// The alarm repeats at the location fix period, 600000 ms by default.
						final long intervalMs = getLocationFixMillis();
						Logger.log("M", "not listening SM, set alarm for " + intervalMs);
						startUserAbsentAlarm(intervalMs, true);
					}
				}
			} else {
				Logger.log("M", "don't start user-absent updates alarm / SM listener, alarm already set");
			}
		}
	}

	private boolean isForegroundEnabled() {
		return prefs.getBoolean("mFn", true);
	}
	
	private void startForegroundNotification() {
		if (isForegroundEnabled())
			startForeground(Integer.MAX_VALUE, createPermNotification(true));
	}
	
	private Bundle getBatteryExtras() {
		Bundle resultBundle = null;
		// Registering with a null receiver only returns the sticky battery intent and registers
		// nothing.
		Intent batteryIntent = registerReceiver((BroadcastReceiver) null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
		if (batteryIntent != null) {
			resultBundle = batteryIntent.getExtras();
		}
		return resultBundle;
	}
	
	private boolean isCharging() {
		boolean result = false;
		
		Bundle bun = getBatteryExtras();
		if (bun != null) {
			final int plugged = getPluggedState(bun);
			// AC, USB and wireless all count as charging, and any other plugged value does not.
			result = (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
							plugged == BatteryManager.BATTERY_PLUGGED_USB ||
							plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
		}
		return result;
	}

	private void unregisterScreenReceiver() {
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			// Nulled after unregistering, so a second call does nothing.
			screenReceiver = null;
		}
	}

	private void unregisterPowerReceiver() {
	    if (airplaneReceiver != null) {
	    	unregisterReceiver(airplaneReceiver);
	    	airplaneReceiver = null;
	    }
	}

	private void applyBatteryPolicy() {
		if (!userPresent) {
			if (!isEnabled()) {
				// Timer 8 replaces timer 4 only if timer 4 was running, and only while the user is
				// absent and the screen is not interactive.
				if (stopTimer(4)) {
					startTimer(8);
				}
			}
		}
	}

    static float lastSensorValue;
    static float previousSensorValue;

    private static volatile Boolean btDisablePending = false;

    static Map btDevices = new HashMap();

	/**
	 * Indexed by the sbl preference, with valid indexes 0..9.
	 */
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

    long lastWifiResultTime;

    private long lastClipTime = 0L;

    private PendingIntent cooldownAlarmIntent = null;

private void disableWifiIfNeeded() {
    synchronized (alarmsRegistered) {
        if (alarmsRegistered) {
            if (wifiManager != null) {
                int wifiState = wifiManager.getWifiState();
                // WIFI_STATE_UNKNOWN: the supplicant ping is skipped, but the disable below is
                // still attempted.
                if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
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
            // Cleared whatever the outcome, as for BT, so each enable by the monitor gets one
            // disable attempt.
            alarmsRegistered = false;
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
		boolean enableBT = neededFlags[1];
		BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
		if (ba == null) {
			Logger.error("M", StringResources.getString(this, 535, new Object[0]));
		} else if (bluetoothScanState != 0) {
			Logger.debug("M", "start BT scan: already scanning");
		} else {
			clearCheckTimes(4);
			boolean turnedOn = false;
			int btState = ba.getState();
			if (enableBT) {
				if (btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_TURNING_ON) {
					boolean turningOn = (btState == BluetoothAdapter.STATE_TURNING_ON);
					turnedOn = (turningOn || ba.enable());
					if (turnedOn) {
						// bluetoothScanState 1 means waiting for the adapter to come on. Discovery is
						// deferred (see the check below), and 2 means a scan or pings are running.
						bluetoothScanState = 1;
						// turningOn: assume already turned on by something else
						if (!turningOn) {
							// if its the monitor that's turning it on
							synchronized (btDisablePending) {
								btDisablePending = true;
							}
						}
						btEnableStartTime = System.currentTimeMillis();
						btEnabledTime = 0L;
						startTimer(12);
					} else {
						Logger.warn("M", "failed to start BT enable process");
					}
				} else {
					Logger.debug("M", "skip BT enable, not currently OFF or TURNING ON");
				}
			}
			// While enabling, discovery is started later, not here. Otherwise bluetoothScanState is
			// still 0 at this point.
			if (bluetoothScanState != 1) {
				startBluetoothDiscovery();
			}
		}
		// True while either the enable or the scan is in progress. When false, the caller
		// evaluates the BT match state at once.
		return (bluetoothScanState != 0);
	}

	private void startBluetoothDiscovery() {
		BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
		int btState = ba.getState();
		if (btState != BluetoothAdapter.STATE_ON) {
			Logger.debug("M", "start BT scan II: BT not enabled");
		} else {
			if (neededFlags[4]) {
				Logger.debug("M", "start standard BT scan");
				if (ba.startDiscovery()) {
					bluetoothScanState = 2;
				} else {
					Logger.warn("M", "btScan: adapter reports failed to start scan");
				}
			} else {
				if (tryBluetoothPings()) {
					bluetoothScanState = 2;
				}
			}
		}
		if (bluetoothScanState == 2) {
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
				for (ActionArgs ce : (LinkedList<ActionArgs>) btDeviceMatchers.get(4)) {
					if (ce.matchesDevice(this, d)) {
						Logger.debug("M", "device matches");
						match = true;
						break;
					}
				}
				if (!match) {
					continue;
				}

				// not LE, or non capable Android
				if (!BluetoothHelper.hasBluetoothLe(getPackageManager()) || !ActiveTimer.isLeDevice(d.getType()) || !DeviceTypeHelper.supportsGatt() || !neededFlags[3]) {
					if (neededFlags[2]) {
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
						Object bgc = new GattCallback(this);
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
			if (neededFlags[5]) {
				if (BluetoothHelper.startLeScan(this, this.timeoutHandler)) {
					Logger.debug("M", "started LE scan");
					result = true;
				} else {
					Logger.debug("M", "failed to start BT LE scan");
				}
			}

		return result;
	}

	private void doWifiScan() {
        // Scanning is allowed with wifi off when the platform reports scan-always-available.
        boolean wifiEnabled = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ||
                              (TetherState.canReadScanAlways() && TetherState.isScanAlwaysAvailable(wifiManager));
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
				wifiScanStartTime = System.currentTimeMillis();
				// -1 marks "no scan result yet"; handleWifiScanEnd reads it to decide whether to
				// lengthen the timeout.
				lastWifiResultTime = -1L;
				Logger.debug("M", "started scan at " + wifiScanStartTime);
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
			currentClass = null;
			currentPackage = "";
			retryCount = 0;
			appSetByAccessibility = false;
			foregroundPackages = null;
		}
	}

	private void acquireSensorWakeLock() {
		if (!CellMonitorHelper.isHeld("Sensor")) {
			CellMonitorHelper.acquire(this, "Sensor", false, true);
		}
	}

	// releases the sensor wakelock unless a running monitor still wants it while off
	private void disableSensorServiceIfUnused() {
		boolean needed = false;
		if (CellMonitorHelper.isHeld("Sensor")) {
			for (int index = 0; index < 10; index++) {
				int monitorId = offMonitorIds[index];
				// Mode 2 is the when-off setting that keeps the sensor wakelock.
				if (monitorActive[monitorId] && readPrefLevel(offMonitorPrefKeys[index], offMonitorTypes[index], false) == 2) {
					needed = true;
					break;
				}
			}
			if (!needed) {
				CellMonitorHelper.release(this, "Sensor");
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
				if (!monitorStarted[monitorId]) {
					if (userPresent) {
						startMonitor(monitorId);
					} else {
						int index = Utils.indexOf(monitorId, offMonitorIds);
						if (index != -1) {
							if (readPrefLevel(offMonitorPrefKeys[index], offMonitorTypes[index], isCharging()) > 0) {
								startMonitor(monitorId);
							}
						} else if (Utils.indexOf(monitorId, nonAsNeededMonitors) == -1) {
							startMonitor(monitorId);
						}
					}
				}
			} else if (monitorStarted[monitorId]) {
				stopMonitor(monitorId, "asNeeded");
			}
		}
	}

	private void handleBtTimer() {
		clearTimeout("btchecktimeout");
		// A scan still running when the next timer fires is stopped first, so two scans never
		// overlap.
		if (bluetoothScanState != 0) {
			Logger.warn("M", "previous scan not finished (state " + bluetoothScanState + "), stopping now");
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
		// quarter of that gap. If no result came (lastWifiResultTime still -1), 2000 ms is added
		// instead.
		long max = getWifiScanDelay();
		Logger.debug("M", "adjustWifiTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (lastWifiResultTime == -1L) {
			Logger.debug("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - lastWifiResultTime;
			if (sinceResult > 300L) {
				adjust = 0L - sinceResult / 4L;
				Logger.debug("M", "had result " + sinceResult + "ms ago, adjust by " + adjust + "ms");
			} else {
				Logger.debug("M", "had result " + sinceResult + "ms ago, close enough, no change");
			}
		}
		alarmIntervals[7] = adjust + alarmIntervals[7];
		// Clamp to [wip seconds * 1000 (default 10000 ms), getWifiScanDelay()]. The min test runs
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
		long max = getBtScanDelay();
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
		// Clamp to [bttp seconds * 1000 (default 15000 ms), getBtScanDelay()], testing min first.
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
		if (!monitorStarted[monitorId]) {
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
					setAccelMonitoring(true);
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
					if (!startWifiScan(neededFlags[0])) {
						checkMatchStates(170, true);
					}
					break;
				case 4:
					handleTimeAlarm("monitorStart");
					break;
				case 5:
					if (!Utils.keepsAppContext()) {
						resetAppState();
					}
					startTimer(0);
					break;
				case 6:
					toggleCalendars(true);
					break;
				case 7:
					// Turned off before the list is rebuilt so the file watchers restart from the fresh
					// list.
					setFileWatching(false);
					fileSources.clear();
					collectFileSources();
					setFileWatching(true);
					break;
				case 8:
					Utils.setListening(this, true, false);
					break;
				case 9:
					setCallLogMonitor(true);
					break;
				case 10:
					setPhoneMonitor(true);
					break;
				case 11:
					MyAccessibilityService.applyFlags(accessFlags);
					break;
				case 12:
					setProximityMonitoring(true);
					break;
				case 13:
					setLightMonitoring(true);
					break;
				case 14:
					// -2 means never fetched. It becomes -1 first, so only the first resume
					// triggers this update.
					if (lastSmsTime == -2L) {
						lastSmsTime = -1L;
						checkMonitors(false, "monitorResume");
					}
					setSmsObserver(true);
					break;
				case 15:
					setShakeMonitoring(true);
					break;
				case 16:
					setPressureMonitoring(true);
					break;
				case 17:
					setMagnetMonitoring(true);
					break;
				case 18:
					setClipMonitor(true);
					break;
				case 19:
					setTemperatureMonitoring(true);
					break;
				case 20:
					startTimer(11);
					if (!startBluetoothScan()) {
						checkMatchStates(4, true);
					}
					break;
				case 21:
					setHumidityMonitoring(true);
					break;
				case 22:
					setStepMonitoring(true);
					break;
				case 23:
					setSyncStatusListener(true);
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
				if (Utils.receiversHandledInProcess()) {
					if (className.equals(ReceiverStaticPhoneState.class.getName())) {
						ReceiverStaticPhoneState.setEnabled(enabled);
					} else if (className.equals(ReceiverStaticNotification.class.getName())) {
						ReceiverStaticNotification.setEnabled(enabled);
					}
				} else {
					IntentFactory.setComponentEnabled(this, className, enabled);
				}
			}
		}
	}

	public static void requestUpdate(Context context) {
		startMonitorService(context, new Intent(context, MonitorService.class).putExtra("eventType", 9983));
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
		startMonitorService(context, serviceIntent);
	}

	public static void notifyPrefChanged(Context context, String key) {
		// Changes to clock_alarm never reach the service.
		if (!"clock_alarm".equals(key)) {
			Intent intent = new Intent("net.ixletro.android.tasker.PREFUM");
			intent.putExtra("title", key);
			intent.setComponent(new ComponentName(context, MonitorService.class.getName()));
			startMonitorService(context, intent);
		}
	}

	public static void requestReload(Context context, boolean onlyIfRunning) {
		// With onlyIfRunning set, a stopped service is not started by this call.
		if (!onlyIfRunning || Utils.isServiceRunning(context, MonitorService.class.getName())) {
			Intent intent = new Intent(context, MonitorService.class);
			intent.putExtra("eventType", 9987);
			startMonitorService(context, intent);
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
					checkStartStop(offMonitorIds[index], key, type, isCharging());
				}
				// Holding or releasing the sensor wakelock follows the changed pref at once.
				if (readPrefLevel(key, type, false) == 2) {
					acquireSensorWakeLock();
				} else {
					disableSensorServiceIfUnused();
				}
				handled = true;
			}
		}
		if (!handled) {
			if (key.equals("mFn")) {
				if (isForegroundEnabled()) {
					startForegroundNotification();
				} else {
					stopForeground(true);
				}
			} else if (key.equals("lfdd")) {
				synchronized (absentLock) {
					// Reschedule only when an absent alarm is pending and its wakelock is not
					// currently held.
					if (absentIntent != null && !CellMonitorHelper.isHeld("Tasker.UserAbsentWakelock")) {
						cancelUserAbsentAlarm();
						startUserAbsentUpdates();
					}
				}
				// the scan timeouts depend on it too
				updateTimeouts(true, true);
			} else {
				// The first flag is true for wifi scan keys, the second for BT scan keys.
				updateTimeouts(key.equals("wfpiod") || key.equals("wip") || key.equals("lfdd"),
						key.equals("btpiod") || key.equals("bttp") || key.equals("lfdd"));
			}
		}
	}

	private static long lastTimestamp;

	long timestamp;

	/**
	 * Both arrays have one slot per monitor number, 0..24.
	 * Indexed by monitor id 0-24, matching the cases in resumeMonitor.
	 * Indexes 0 to 24 are written by updateFlags.
	 * stopMonitor is called for every index from 0 to 24, so every id in offMonitorIds must stay
	 * below 25.
	 * Sized to cover every monitor index, including the largest value in sensorMonitorIndices.
	 */
	final boolean[] monitorActive = new boolean[25];
	final boolean[] monitorStarted = new boolean[25];

	private void handleExternalCall(Bundle b)
	{
		if (b != null)
		{
			String name = (String)Utils.getBundleValue("BroadcastDecode", b, "task_name", String.class, true);
			if (name != null)
			{
				Logger.log("M", "external call, task name " + name);

				// With external access off, the failure is reported and nothing runs, even for a
				// stored task.
				if (!Settings.isAllowExternal(this)) {
					Utils.showMessage(this, 391, 1138, 1);
					ExecuteService.reportTaskFailure(this, name, null, false);	
				    Logger.error("BroadcastDecode", "external access not enabled");

				    return;
				}

				Task task = profileStore.getTask(name);
				if (task == null)
				{
					Logger.log("M", "task " + name + " doesn't exist, read actions from intent");
					task = ProfileStore.newTask();
					
					// A task is built from the bundle only when no stored task has this name. If
					// no actions can be read, the call fails.
					if (parseBroadcastActions(task, b))
					{
						task.setName(name);
						
						Integer taskPriority = (Integer)Utils.getBundleValue(
							"BroadcastDecode", b, "task_priority", Integer.class, false);
						if (taskPriority != null)
						{
							// An out-of-range priority is ignored and the task keeps its default.
							if (TaskerIntent.isValidPriority(taskPriority))
								task.setPriority(taskPriority.intValue());
							else 
								Logger.warn("BroadcastDecode", "task priority out of range, ignoring");
						}
					}
                    else task = null;
				}

				if (task == null)
				{
					Utils.showMessage(this, 375, 1837, 0);
					ExecuteService.reportTaskFailure(this, name, null, false);
				}
				else
				{
					ArrayList params = (ArrayList)Utils.getBundleValue(
						"BroadcastDecode", b, "params", ArrayList.class, false);

					Bundle localVars = null;
					if (params != null) {
						if (params.size() == 0)
							Logger.warn("BroadcastDecode", "ignoring empty param list");
						else {
							localVars = new Bundle();
							for (int i = 0; i < params.size(); i++) {
								String value = (String)params.get(i);
								if (value == null) {
									Logger.warn("BroadcastDecode", "ignoring null param value index " + i);
									continue;
								}

								// Parameter names follow the list position plus one, so a skipped
								// null entry leaves a gap instead of shifting later values down.
								String key = Task.getParamVarName(i + 1);
								if (!VariableStore.isValidName(key))
									Logger.warn("BroadcastDecode", "param: " + key + ": invalid variable name");
								else if (!VariableStore.isLocalName(key))
									Logger.warn("BroadcastDecode", "param: " + key + ": not a local variable name");
								else
									localVars.putString(key, value);
							}
						}
					}

					ArrayList<String> names =
						(ArrayList<String>)Utils.getBundleValue(
							"BroadcastDecode", b, "varNames", ArrayList.class, false);
					if (names != null)
					{
						if (names.size() == 0)
							Logger.warn("BroadcastDecode", "ignoring empty names list");
						else {
							ArrayList<String> values =
								(ArrayList<String>)Utils.getBundleValue(
									"BroadcastDecode", b, "varValues", ArrayList.class, true);

							if (values != null) {
								// Names and values are paired by index, so a size mismatch drops
								// the whole variable list rather than guessing the pairing.
								if (values.size() != names.size())
									Logger.warn("BroadcastDecode", "ignoring inconsistent var names and values lists");
								else {
									if (localVars == null)
										localVars = new Bundle();

									for (int i = 0; i < names.size(); i++) {
										String key = names.get(i);
										if (key == null) {
											Logger.warn("BroadcastDecode", "ignoring null var name index " + i);
											continue;
										}

										String value = values.get(i);
										if (value == null) {
											Logger.warn("BroadcastDecode", "ignoring null var value index " + i);
											continue;
										}

										if (!VariableStore.isValidName(key))
											Logger.warn("BroadcastDecode", "var: " + key + ": invalid name");
										else if (!VariableStore.isLocalName(key))
											Logger.warn("BroadcastDecode", "var: " + key + ": not a local variable name");
										else
											localVars.putString(key, value);
									}
								}
							}
						}

					}

					// Local variables stay null when neither params nor variables produced a valid
					// entry.
					ExecuteService.startTask(
						this, task, 2, -1, -1, null, null, "external", localVars);
				}
			}
		}
		else
		   Logger.error("BroadcastDecode", "error no intent extras");
	}

	private void handleHeadsetChange(Bundle b, boolean mirror) {
		// A missing state reads as -1 and is handled like plugged in. Plugging in sets only one
		// condition and leaves the other unchanged.
		int state = b.getInt("state", -1);
		int mic = b.getInt("microphone");
		Logger.log("M", "HEADSET: state: " + state + " mic: " + mic);
		if (state == 0) {
			setBoolVar(3, false, mirror);
			setBoolVar(2, false, mirror);
		} else if (mic == 1)
			setBoolVar(3, true, mirror);
		else
			setBoolVar(2, true, mirror);
	}

	private static void addAlarmNameEvent(String action, Bundle b, List to) {
		for (int i = 0; i < ClockAlarmIntents.ACTIONS.length; i++)
			if (action.equals(ClockAlarmIntents.ACTIONS[i])) {
				ExtraSource es = new ExtraSource(428);
				es.setArg(0, i);
				es.setArg(1,
					b.containsKey("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") ?
						b.getString("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") : "");
				to.add(es);
				break;
			}
	}

	private void setCurrentTask(String pkg, String cls, boolean fromAccessibility) {
		synchronized (MonitorService.stateLock) {
			// The shared pair must take the component being left before currentClass and currentPackage are
			// overwritten; swapping these steps would publish the new component as the previous
			// one. A null currentClass is stored as "".
			MonitorService.componentClass = currentClass == null ? "" : currentClass;
			MonitorService.componentPackage = currentPackage;
		}

		currentClass = cls;
		currentPackage = pkg;

		retryCount = 0;
		appSetByAccessibility = fromAccessibility;
	}

	private void applyMonitorChanges(Set changedSet, List changedIDs)
	{
		Logger.log("M", "handle monitor changes");

		boolean profilesChanged = false;
		// Snapshot taken before recalculation so the later checks can tell which monitors were
		// switched on or off.
		boolean[] monitorActivePrev = Utils.copy(monitorActive);
		int profileCountPrev = accessFlags;

		updateFlags("handleMonitorChanges");		

		setupSensors();

		// Monitor 11 is stopped only when the access flags changed from a nonzero value.
		if ((profileCountPrev != accessFlags) && (profileCountPrev > 0))
			stopMonitor(11, "handleMonChanges");


		if (monitorActive[3])
		{
			// Each receiver is registered once and kept until its monitor flag goes false.
			if (screenReceiver == null) {
				screenReceiver = new WifiScanReceiver(this); 
				registerReceiver(screenReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, null);
			}
		}
		else unregisterScreenReceiver();

		if (monitorActive[20])
		{
			if (airplaneReceiver == null) {
				airplaneReceiver = new BluetoothEventReceiver(this);
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.setPriority(-999);
				registerReceiver(airplaneReceiver, filter, null, null);
			}

			// The scan handler exists only while Bluetooth event 3 or 5 is active.
			if (neededFlags[3] || neededFlags[5]) {
				if (timeoutHandler == null) {
					timeoutHandler = new BluetoothScanHandler(this);
				}
			}
			else timeoutHandler = null;
		} else {
			unregisterPowerReceiver();
			timeoutHandler = null;
		}

		Logger.log("M", "user present: " + userPresent);
		startStopMonitors();

		if (!userPresent)
			startUserAbsentUpdates();

		if (monitorActivePrev[4] != monitorActive[4])
		{
			if (monitorActive[4]) {
				checkTimeMatches();
				// Profile changes are applied only for time monitoring that was just switched on
				// and only when a change set was given.
				if (changedSet != null)
					profilesChanged = true;
			}
		}

		// Monitor 6 is refreshed when it turns either on or off.
		if (monitorActivePrev[6] != monitorActive[6])
			checkMatchStates(5, true);

		if (profilesChanged)
			applyProfileChanges(changedSet, changedIDs);
	}

    private void refreshProfiles(ProfileStore freshProfiles) {
        Iterator iter = freshProfiles.getProfileIds().iterator();
        while (iter.hasNext()) {
            int id = (Integer)iter.next();
            // Only profiles already in this store are updated; IDs present only in the fresh store
            // are ignored.
            if (!profileStore.hasProfile(id)) continue;
            Profile freshProfile = freshProfiles.getProfile(id);
            Profile myProfile = profileStore.getProfile(id);
            myProfile.updateFrom(freshProfile); 
        }       
    }


	private void checkMonitors(boolean isBoot, String src)
	{
		Logger.log("M", "----------- " + src + ": CHECK MS (UPD: "+isBoot+") ------------- ");

		// The lists are cleared first so a repeated check does not pile up entries from the
		// previous run.
		missedNumbers.clear();
		missedTexts.clear();
		missedTypes.clear();

		checkSMS(isBoot);

		checkMMS(isBoot);

		if (isBoot)
			checkMatchStates(147, isBoot);

		Logger.log("M", "check MS done");
	}

	public static final boolean isEnabled()
	{
		return firstRun;
	}

	private static boolean isTimedOut(Profile p)
	{
		int id = p.getId();
		// A profile that has never fired is never timed out.
		return ((lastFiredTimes.containsKey(id)) &&
				p.checkCooldown(((Long)lastFiredTimes.get(id)).longValue()));
	}

	private static int getPluggedState(Bundle b) {
		// The raw plugged value is returned, or -1 if the key is missing; charge_type is only
		// logged.
		int ps = b.getInt("plugged", -1);
		if (b.containsKey("charge_type") && (Utils.getSdkVersion() < 19)) {
			Logger.log("M", "bbtp: have charge_type key, pre KK SDK");
			if (ps > 0) {
				int t = b.getInt("charge_type", -1);
				Logger.log("M", "bbtp: charge_type: " + t);
			}
		}

		return ps;
	}

	private boolean updateUserAbsentWakelock(boolean absent)
	{
		boolean aOk = true;
		if (absent)
		{
			// No lock is taken unless timer 4 starts; that case is the only one that returns
			// false.
			if (startTimer(4)) {
				// A full lock is used only with the wakeForLoc preference and either monitor 2 or
				// the repeat flag; otherwise a partial lock is used.
				if (prefs.getBoolean("wakeForLoc", false) && (monitorActive[2] || hasRepeatFlag())) {
					clipRegistered = true;
					CellMonitorHelper.acquire(this, "Tasker.UserAbsentWakelock", true, false);
				} else
					CellMonitorHelper.acquire(this, "Tasker.UserAbsentWakelock", false, false);
			}
			else {
				Logger.warn("M", "couldn't start " + alarmNames[4] + ", not acquiring lock");
				aOk = false;
			}
		} else {
			if (CellMonitorHelper.isHeld("Tasker.UserAbsentWakelock")) {
				if (CellMonitorHelper.isFull("Tasker.UserAbsentWakelock")) {
					// Releasing a full lock leaves a pending alarm refresh.
					alarmRefreshPending = true;
				}
				CellMonitorHelper.release(this, "Tasker.UserAbsentWakelock");
			}

			// Timer 4 is stopped even when no lock was held.
			stopTimer(4);
		}
		return aOk;
	}


	public static long getMillisSinceWifiDisable()
	{
		long d;
		synchronized (alarmsRegistered) {
			d = System.currentTimeMillis() - lastSampleTime;
			Logger.log("M", "lastWifiDisableAgoMS: " + d);
		}
		return d;
	}

	private Notification createPermNotification(boolean isBoot) {
		Notification notification = null;
		if (isForegroundEnabled()) {
			int customTextColor = prefs.getInt("sbl", 0);
			boolean doCustomNotification = customTextColor != 0;
			boolean canCustomize = FeatureCheck.supportsPriority();

			String text = "";
			if (!isBoot) {
				int activeCount = activeProfiles.size();
				if (activeCount > 0) {
					int repeatCount = 0;
					for (int p = 0; p < activeProfiles.size(); p++) {
						Profile profile = (Profile)activeProfiles.get(p);
						if (profile.isRepeating())
							repeatCount++;
						else {
							// Names of non-repeating profiles are joined with "|" and the
							// repeating ones are counted. For example, A and B plus two repeating
							// profiles give "A|B|+2".
							if (text.length() > 0) text = text + "|";
							text = text + profile.getDisplayName(this);
						}
					}
					if (repeatCount > 0 && text.length() > 0)
						text += "|+"+repeatCount;

					// The count string replaces the names when only repeating profiles are active,
					// or when the plain layout's text would run past 35 characters.
					if (text.length() == 0 && repeatCount > 0 || !doCustomNotification && text.length() > 35)
						text = Utils.format(getString(activeCount == 1 ? R.string.active_profile_count_one : R.string.active_profile_count_several), new Object[]{activeCount});
				}
			}

			if (TextUtils.isEmpty(text))
				text = getString(R.string.no_active_profiles);

			int icon = getNotificationIconId();
			long when = System.currentTimeMillis();
			// notification priority
			int priority = -1;
			int viewIcon;
			
			if (icon == R.drawable.cust_transparent)
			{
				// With the transparent icon on a device without priority support, the time is set
				// to -1.
				if (!canCustomize)
					when = -1;
				if (!canCustomize && !doCustomNotification)
					viewIcon = icon;
				else if (Kid.isKid(this)) {
					String iconResName = ProfileStore.getInstance(this).getTaskAt(0).getIcon().getResourceName();
					viewIcon = getResources().getIdentifier(iconResName, "drawable", getPackageName());
				}
				else
					viewIcon = R.drawable.cust_notification;
				priority = -2;
			}
			else
				viewIcon = icon;

			Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(IntentFactory.getAppLabel(this));
			if (android.os.Build.VERSION.SDK_INT >= 26)
				builder.setChannelId(NotificationHelper.getChannel(this));
			if (isBoot)
				builder.setTicker(StringResources.getString(this, 144, new Object[0]));
			builder.setWhen(when);
			if (canCustomize)
				FeatureCheck.setPriority(builder, priority);
			if (doCustomNotification) {
				if (icon != 0)
					builder.setSmallIcon(icon);
				builder.setContentText(text);
				RemoteViews contentView = new RemoteViews(
					getPackageName(),
					Utils.getSdkVersion() >= 16 ? R.layout.status_bar_pulldown_jb : R.layout.status_bar_pulldown_ics);
				contentView.setImageViewResource(R.id.icon, viewIcon);
				// The sbl preference must be 0..9 to index the palette. Zero selects the plain
				// notification instead of the custom layout.
				final int textColor = colorPalette[customTextColor];
				// For palette index 9, only the title is forced to black; the info line keeps the
				// palette color.
				contentView.setTextColor(R.id.title, customTextColor == 9 ? Color.BLACK : textColor);
				contentView.setTextColor(R.id.info, textColor);
				contentView.setTextViewText(R.id.title, IntentFactory.getAppLabel(this));
				contentView.setTextViewText(R.id.info, text);
				contentView.setTextViewText(R.id.time,
					DateFormat.getTimeFormat(this).format(CalendarSource.now().getTime()));
				builder.setContent(contentView);
			} else {
				if (viewIcon == 0) viewIcon = IntentFactory.getAppIconId(this);
				if (viewIcon != 0)
					builder.setSmallIcon(viewIcon);
				builder.setContentText(text);
			}
			Intent is = new Intent(Intent.ACTION_MAIN);
			is.addCategory(Intent.CATEGORY_LAUNCHER);
			is.setComponent(new ComponentName(getPackageName(), Tasker.class.getName()));
			is.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, is, PendingIntent.FLAG_IMMUTABLE));
			builder.setOnlyAlertOnce(true).setOngoing(true);

			addNotificationActions(builder);
			if (FeatureCheck.supportsCategory())
				FeatureCheck.setCategory(builder, "service");

			if ((notification = FeatureCheck.build(builder)) == null)
				Logger.warn("M", "failed to create perm notification");
			else {
				notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
				notification.flags |= Notification.FLAG_NO_CLEAR;

				// At boot the notification is only returned, not posted here.
				if (!isBoot) {
					final NotificationManager nm = (NotificationManager) SystemServices.get(this, Context.NOTIFICATION_SERVICE, "M", "umn");
					if (nm != null) {
						try {
							// If posting fails, one retry is made with the warning icon under the
							// same ID, so a second failure is only logged.
							nm.notify(Integer.MAX_VALUE, notification);
						} catch (Exception e) {
							Logger.log("M", "notify1", e);
							notification.icon = R.drawable.cust_warning;
							try {
								nm.notify(Integer.MAX_VALUE, notification);
							} catch (Exception e2) {
								Logger.log("M", "notify2", e2);
							}
						}
					}
				}
			}
		}

		return notification;
	}
	public static String getNotificationIconName(Context context)
	{
		return Kid.isKid(context) ? ProfileStore.getInstance(context).getTaskAt(0).getIcon().getResourceName() : "cust_notification";
	}

	private String getTopActivityClass(String topPackage)
	{
		String topClass = "";

		// Only the three most recent tasks are searched; an empty string means the package was not
		// found among them.
		List<ActivityManager.RunningTaskInfo> icicles = activityManager.getRunningTasks(3);
		if (icicles != null) {
			for (ActivityManager.RunningTaskInfo task : icicles)
			{
				ComponentName cn = task.topActivity;
				if (cn == null) {
					Logger.warn("M", "no top activity");
					continue;
				}

				if (cn.getPackageName().equals(topPackage)) {
					topClass = cn.getClassName();
					break;
				}
			}
		}
		return topClass;
	}

	
   private void stopMonitor(int mon, String reason)
	{
		// Stopping an already stopped monitor does nothing. The flag is cleared only after the
		// switch, and mon must be 0..24 because the array lookup runs before the switch.
		if (monitorStarted[mon])
		{
			Logger.log("M", monitorNames[mon] +  ": " + reason + ": monitor stop");
			switch (mon)
			{
			case 0:
				setAccelMonitoring(false);
				break;

			case 1:
				stopLocationUpdates(LocationManager.GPS_PROVIDER);
				stopTimer(1);
				break;

			case 2:
				stopTimer(2);
				stopLocationUpdates(LocationManager.NETWORK_PROVIDER);
			    break;

			case 3:
				stopTimer(3);
				stopWifiScan(true);
				break;

			case 4:
				cancelTimeAlarm();
				break;

			case 5:
				stopTimer(0);
				break;

			case 6:
				toggleCalendars(false);
				break;

			case 7:
				setFileWatching(false);
				fileSources.clear();
				break;

			case 8:
			    Utils.setListening(this, false, false);
				break;

			case 9:
				setCallLogMonitor(false);
				break;

			case 10:
				setPhoneMonitor(false);
				break;

			case 11:
				MyAccessibilityService.configure(0);
				break;

			case 12:
				setProximityMonitoring(false);
				break;

			case 13:
				setLightMonitoring(false);
				break;

			case 14:
				setSmsObserver(false);
				break;

			case 15:
				setShakeMonitoring(false);
				break;

			case 16:
				setPressureMonitoring(false);
				break;

			case 17:
				setMagnetMonitoring(false);
				break;

			case 18:
				setClipMonitor(false);
				break;

			case 19:
				setTemperatureMonitoring(false);
				break;

			case 20:
				stopTimer(11);
				stopBtScan(true);
				break;

			case 21:
				setHumidityMonitoring(false);
				break;

			case 22:
				setStepMonitoring(false);
				break;

			case 23:
				setSyncStatusListener(false);
				break;

			case 24:
				setHeartRateMonitor(false);
				break;

            default:
				Logger.error("M", "bad monitor: " + mon);
				break;
			}

			monitorStarted[mon] = false;
		}
	}


	public static void requestMonitorRefresh(Context context, boolean displayMessage) {
		// Disabling comes before the refresh broadcast, and setPackage keeps the broadcast inside
		// this app.
		setEnabled(context, false);

		Utils.prepareMonitorRefresh(context);

		Intent i = new Intent("net.ixletro.android.tasker.MSC");
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);

		if (displayMessage)
			Utils.showMessage(context, R.string.blank, 983, 1);
	}

	private void handleSystemEvent(Intent intent) {
		try {
			Bundle b = intent.getExtras();
			Bundle eventExtras = b.getBundle("eventExt");

			String action = b.getString("eventAct");
			String dataType = b.getString("eventDt");
			String origIntentName = b.getString("eventOrigIntent");
			int profileID = b.getInt("eventConID", -1);

			List events = parseSystemEvent(action, dataType, eventExtras, profileID, origIntentName);
			Logger.log("M", "occurred event count: " + events.size());

			for (Object eo : events)
			{
				ExtraSource esFilter;
				ExtraSource es = (ExtraSource)eo;
				int eventCode = es.getCode();

				List pIDs = null;

				// An event ID of -1 sends the event to every profile registered for its code in
				// eventProfileIds; otherwise only the named profile is checked.
				if (profileID == -1)
				{
                    if (hasEventProfiles(eventCode))
                        pIDs = (List)eventProfileIds.get(eventCode);
                    else if (eventCode == 201) {
                        Utils.showMessage(this, 1456, 207, 1);
                    }
					else if ((eventCode != 453) &&
							(eventCode != 450) &&
							(eventCode != 451) &&
							(eventCode != 450) &&
							(eventCode != 411) &&
							(eventCode != 6) &&
							(eventCode != 4) &&
							(eventCode != 2) &&
							(eventCode != 210) &&
							(eventCode != 1000) &&
							(eventCode != 208) &&
							(eventCode != 134) &&
							(eventCode != 3050) &&
							(eventCode != 3060) &&
							(eventCode != 2005) &&
							(eventCode != 2010) &&
							(eventCode != 413) &&
							(eventCode != 463) &&
							(eventCode != 7) &&
							(eventCode != 461) &&
                            (eventCode != 464))
						Logger.error("M", "got system event (" + eventCode + ") with no relevant conIDs");
				}
				else
				{
                    pIDs = new ArrayList();
                    pIDs.add(Integer.valueOf(profileID));
				}

				if (pIDs == null)
					Logger.log("M", "handleSystemEvent: no profiles");
				else for (int p=0; p<pIDs.size(); p++)
				{
					Integer iID = (Integer)pIDs.get(p);
					int pID = iID.intValue();

					if (!profileStore.hasProfile(pID)) {
						Logger.warn("M", "handleSystemEvent: unknown profile ID " + pID + " from event pid " + profileID + ", code" + eventCode);
						continue;
					}

					Profile profile = profileStore.getProfile(pID);
					if (profile.isActive())
					{
						esFilter = (ExtraSource)profile.getContext(7);
						if (esFilter != null)
						{
							ContentResolver resolver = contentResolver;
							if (esFilter.matches(es, this)) {
								// The last fired time is recorded only when activation succeeds,
								// but the filter is marked as matched either way.
								if (activateInstant(profile, es, null))
									lastFiredTimes.put(pID, System.currentTimeMillis());
                                esFilter.markMatched();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in one event, such as missing extras, ends handling for the whole
			// intent.
			Logger.error("M", "handleSystemEvent", e);
		}
	}

    private static long lastEventTime;

    private static String lastCalendarSignature = "";

    private static volatile String lastCellId = null;

    private int phoneStateFlags;

    private int accessFlags;

    private long cooldownAlarmTimeMs;

    private List taskQueue;

    private long lastInboxTime = 0L;

    // monitors stopped while the user is absent
    private int[] nonAsNeededMonitors = {5, 1, 2, 3, 20};

	/**
	 * One pending intent and one refresh time per source, both indexed by the source number passed
	 * to refreshCalendarAlarm.
	 * One slot per calendar source, kept in step with calendarAlarmTimes under calendarLock.
	 */
    private PendingIntent[] calendarIntents = new PendingIntent[CalendarSource.getSourceCount()];

    private Object calendarLock = new Object();

    private long[] calendarAlarmTimes = new long[CalendarSource.getSourceCount()];

    /**
     * Rebuilds which monitors, flags (indexed like neededFlagNames), phone-state flags and
     * access flags the enabled profiles need, then arms one alarm for the shortest remaining
     * cooldown. Inside each profile the blocks run in a fixed order. A context that does not allow
     * other monitors clears everything requested before it, but blocks after it still add their
     * own requests, so moving a block changes which monitors survive.
     */
    private void updateFlags(final String caller) {
        Logger.log("M", "update flags (" + caller + ")");

        final boolean
                monitorsNeeded[] = new boolean[monitorActive.length],
                flagsNeeded[] = new boolean[neededFlagNames.length];

        final Iterator it = profileStore.getProfileIds().iterator();

        // The loop below only ever sets entries in monitorActive, neededFlags and the two flag fields
        // and never clears them, so they must be reset before it starts.
        clearFlags("updateFlags");

        long minCooldown = Long.MAX_VALUE;

        while (it.hasNext()) {
            final int pdbkey = (Integer) it.next();
            final Profile profile = profileStore.getProfile(pdbkey);

            // A timed-out profile that is not active is skipped entirely and contributes only its
            // remaining cooldown to the alarm below. A timed-out profile that is still active is
            // processed as usual.
            if (isTimedOut(profile)) {
                if (!profile.isActive()) {
                    final Long ltime = (Long) lastFiredTimes.get(Integer.valueOf(pdbkey));
                    long time = profile.getCooldownRemaining(ltime);
                    if (time < minCooldown)
                        minCooldown = time;
                    continue;
                }
            }

            if (profile.isEnabled()) {
                // These are per-profile scratch arrays; they are merged into the service-wide
                // state only at the end of this iteration.
                Arrays.fill(monitorsNeeded, false);
                Arrays.fill(flagsNeeded, false);

                int pstate = 0, access = 0;

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                            if (taskData.getCode() == 105 && taskData.getBoolArg(2).isOn())
                                monitorsNeeded[8] = true;
                    }
                }

                // An already active time context requests monitor 4 here, early, so a later
                // exclusive context can still clear it. An inactive one requests it in the block
                // on context 1 further down, after most of the clears.
                if (profile.hasContext(1) &&
                        ((AlarmHelper) profile.getContext(1)).isActive())
                    monitorsNeeded[4] = true;

                for (int ti = 4; ti <= 6; ti++) {
                    final int monIdOrder[] = new int[]{14, 19, 21, 12, 16, 24, 17, 13, 0};

                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                        int typeWatched;
                        final int typeCode = taskData.getCode();

                        if (typeCode == 125)
                            typeWatched = 12;
                        else if (typeCode == 103)
                            typeWatched = 13;
                        else if (typeCode == 180)
                            typeWatched = 19;
                        else if (typeCode == 185)
                            typeWatched = 21;
                        else if (typeCode == 104)
                            typeWatched = 16;
                        else if (typeCode == 182)
                            typeWatched = 24;
                        else if (typeCode == 106)
                            typeWatched = 17;
                        else if (typeCode == 147)
                            typeWatched = 14;
                        else if (typeCode == 120)
                            typeWatched = 0;
                        else
                            typeWatched = -1;

                        if (typeWatched != -1) {
                            monitorsNeeded[typeWatched] = true;
                            // monitors after this one in the order are not needed
                            if (!taskData.allowsOtherMonitors()) {
                                boolean laterMonDone = false;

                                // Only entries after typeWatched in monIdOrder are cleared. For
                                // example, with 12 watched, 16, 24, 17, 13 and 0 are cleared,
                                // while 14, 19 and 21 stay.
                                for (final int mid : monIdOrder) {
                                    if (mid == typeWatched)
                                        laterMonDone = true;
                                    else if (laterMonDone)
                                        monitorsNeeded[mid] = false;
                                }
                            }
                        }

                    }
                }

                if (profile.hasContext(7)) {
                    final ExtraSource event = (ExtraSource) profile.getContext(7);

                    int evCode = event.getCode();

                    if (evCode == 309) {
                        monitorsNeeded[22] = true;
                        // A value of Integer.MIN_VALUE in setting 3 is rewritten to 0 whenever
                        // event 309 is present.
                        if (profile.hasSettings() && profile.getIntSetting(3) == Integer.MIN_VALUE)
                            profile.setIntSetting(3, 0);
                    } else if (evCode == 3000) {
                        monitorsNeeded[0] = true;
                        if (accelMatchers.containsKey(pdbkey)) ((AccelMatcher) accelMatchers.get(pdbkey)).setEnabled(true);
                    } else if (evCode == 3001) {
                        monitorsNeeded[15] = true;
                        ((AccelMaxMatcher) accelMaxMatchers.get(pdbkey)).setEnabled(true);
                    } else if (ButtonTypes.getCategory(evCode) == 30)
                        monitorsNeeded[7] = true;
                    else if (evCode == 2003)
                        monitorsNeeded[9] = true;
                    else if (evCode == 7)
                        monitorsNeeded[14] = true;
                    else access |= ButtonTypes.getAccessFlags(event);
                }

                if (profile.hasContext(3)) {
                    final LatLongUtil ld = (LatLongUtil) profile.getContext(3);

                    if (ld.usesGps()) {
                        // GPS exclusivity clears only the monitors, not the Bluetooth, phone-state
                        // or access flags. Monitor 1 is set after the clear, so it survives.
                        if (!ld.allowsOtherMonitors())
                            Arrays.fill(monitorsNeeded, false);
                        monitorsNeeded[1] = true;
                    }
                }

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                        if (taskData.getCode() == 170) {
                            if (!taskData.allowsOtherMonitors()) {
                                Arrays.fill(monitorsNeeded, false);
                            }

                            if (taskData.getBoolArg(5).isOn())
                                flagsNeeded[0] = true;
                            monitorsNeeded[3] = true;
                        }
                    }
                }

                if (profile.hasContext(3)) {
                    final LatLongUtil ld = (LatLongUtil) profile.getContext(3);

                    if (ld.usesNet()) {
                        // The clear is skipped when GPS is also used, so it does not undo the GPS
                        // request above. Network monitor 2 is requested when GPS is not used, or
                        // alongside GPS only while monitor 1 survived the blocks in between.
                        if (!ld.allowsOtherMonitors() &&
                                !ld.usesGps()) {
                            Arrays.fill(monitorsNeeded, false);
                            Arrays.fill(flagsNeeded, false);
                        }

                        if (!ld.usesGps() ||
                                monitorsNeeded[1])
                            monitorsNeeded[2] = true;
                    }
                }

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                        if (taskData.getCode() == 4) {
                            if (!taskData.allowsOtherMonitors()) {
                                Arrays.fill(monitorsNeeded, false);
                                Arrays.fill(flagsNeeded, false);
                            }

                            if (taskData.getBoolArg(6).isOn())
                                flagsNeeded[1] = true;

                            boolean wantPaired = taskData.getBoolArg(3).isOn(),
                                    wantLe = taskData.getBoolArg(4).isOn();

                            if (wantPaired)
                                flagsNeeded[2] = true;
                            if (wantLe)
                                flagsNeeded[3] = true;

                            // Arg 5 adds the unknown-device variant only for the kinds already
                            // chosen: paired adds BT-UNKNOWN and LE adds BT-LE-UNKNOWN. With
                            // neither chosen, it adds nothing.
                            if (taskData.getBoolArg(5).isOn()) {
                                if (wantPaired)
                                    flagsNeeded[4] = true;
                                if (wantLe)
                                    flagsNeeded[5] = true;
                            }

                            monitorsNeeded[20] = true;
                        }
                    }
                }

                if (profile.hasContext(0)) {
                    final AppMatcher ad = (AppMatcher) profile.getContext(0);

                    if (!ad.allowsOtherMonitors()) {
                        Arrays.fill(monitorsNeeded, false);
                        Arrays.fill(flagsNeeded, false);
                    }

                    // Plain assignment is enough here, because the scratch array was reset for
                    // this profile and the clear just above has already run.
                    flagsNeeded[6] = ad.wantsServices();
                    flagsNeeded[7] = ad.wantsForeground();

                    // On the new API, foreground apps are watched through access flag 0x20, and
                    // monitor 5 is used only for services. Otherwise monitor 5 covers both.
                    if (Utils.isNewApi()) {
                        if (ad.wantsForeground())
                            access |= 0x20;

                        if (ad.wantsServices())
                            monitorsNeeded[5] = true;
                    } else {
                        monitorsNeeded[5] = true;
                    }
                }

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                        if (taskData.getCode() == 7) {
                            if (!taskData.allowsOtherMonitors()) {
                                Arrays.fill(monitorsNeeded, false);
                                Arrays.fill(flagsNeeded, false);
                            }

                            pstate |= 1;

                            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this))
                                pstate |= 0x400;
                            else pstate |= 0x10;
                        }
                    }
                }

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);
                        final int stateCode = taskData.getCode();

                        if (stateCode == 5) {
                            // From this block on, an exclusive context also drops the phone-state
                            // and access flags gathered so far; the earlier clears keep them.
                            if (!taskData.allowsOtherMonitors()) {
                                Arrays.fill(monitorsNeeded, false);
                                Arrays.fill(flagsNeeded, false);
                                pstate = 0;
                                access = 0;
                            }
                            monitorsNeeded[6] = true;
                        }
                    }
                }

                if (profile.hasContext(1)) {
                    final AlarmHelper td = (AlarmHelper) profile.getContext(1);

                    if (!td.isActive()) {
                        if (!td.allowsOtherMonitors()) {
                            Arrays.fill(monitorsNeeded, false);
                            Arrays.fill(flagsNeeded, false);
                            pstate = 0;
                            access = 0;
                        }
                        monitorsNeeded[4] = true;
                    }
                }

                if (profile.hasContext(2)) {
                    if (!((ConditionTimer) profile.getContext(2)).allowsOtherMonitors()) {
                        Arrays.fill(monitorsNeeded, false);
                        Arrays.fill(flagsNeeded, false);
                        pstate = 0;
                        access = 0;
                    }
                    monitorsNeeded[4] = true;
                }

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);
                        final int typeCode = taskData.getCode();

                        // state codes already handled above
                        final int[] idList = new int[]{170, 4, 5, 105, 7, 120, 125, 103, 104, 180, 182, 185, 106, 147};

                        boolean wanted = false;
                        for (int id : idList) {
                            if (typeCode == id) {
                                wanted = true;
                                break;
                            }
                        }

                        // Only codes not in idList clear here. So codes 107, 145 and 135 with
                        // exclusivity clear first and then add their own request in the same pass.
                        if (!wanted && !taskData.allowsOtherMonitors()) {
                            Arrays.fill(monitorsNeeded, false);
                            Arrays.fill(flagsNeeded, false);
                            pstate = 0;
                            access = 0;
                        }

                        if (typeCode == 105 && taskData.getBoolArg(1).isOn())
                            flagsNeeded[8] = true;

                        if (typeCode == 107)
                            monitorsNeeded[9] = true;
                        else if (typeCode == 145)
                            pstate = pstate | 0x100 | 1;
                        else if (typeCode == 135)
                            monitorsNeeded[23] = true;
                    }
                }

                // This only ever sets entries, so a monitor needed by any one profile stays on.
                for (int tid = 0; tid < monitorActive.length; tid++) {
                    if (monitorsNeeded[tid]) {
                        monitorActive[tid] = true;
                    }
                }

                if (monitorsNeeded[20])
                    indexProfileEvent(profile, 4);

                if (monitorsNeeded[3])
                    indexProfileEvent(profile, 170);

                // A matcher enabled above is switched off again if a later exclusive context
                // cleared its monitor.
                if (!monitorsNeeded[0] &&
                        accelMatchers.containsKey(pdbkey))
                    ((AccelMatcher) accelMatchers.get(pdbkey)).setEnabled(false);

                if (!monitorsNeeded[15] &&
                        accelMaxMatchers.containsKey(pdbkey))
                    ((AccelMaxMatcher) accelMaxMatchers.get(pdbkey)).setEnabled(false);

                for (int bid = 0; bid < neededFlags.length; bid++)
                    neededFlags[bid] = neededFlags[bid] || flagsNeeded[bid];

                // This runs after each profile's merge, so the LE entries never survive on
                // hardware without LE support.
                if (!BluetoothHelper.hasBluetoothLe(getPackageManager())) {
                    neededFlags[3] = false;
                    neededFlags[5] = false;
                }

                phoneStateFlags |= pstate;

                accessFlags |= access;
            }
        }

        // Variable references enable monitors and flags even when no profile is enabled.
        if (VariableStore.isReferenced(48) ||
                profileStore.containsCode(22))
            monitorActive[5] = true;

        if (VariableStore.isReferenced(103))
            accessFlags |= 0x20;
        if (VariableStore.isReferenced(63))
            accessFlags |= 0x40;

        if (VariableStore.needsCallLogMonitor())
            monitorActive[9] = true;

        if (VariableStore.needsClipboardMonitor())
            monitorActive[18] = true;

        if (VariableStore.isSmsWanted())
            monitorActive[14] = true;

        if (VariableStore.isReferenced(18)) {
            phoneStateFlags |= 0x100;
            phoneStateFlags |= 1;
        }
        if (VariableStore.isReferenced(17) || VariableStore.isReferenced(78)) {
            phoneStateFlags |= 1;
            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this)) {
                phoneStateFlags |= 0x400;
            } else phoneStateFlags |= 0x10;
        }

        if (VariableStore.isReferenced(19))
            phoneStateFlags |= 1;

        if (VariableStore.isReferenced(50)) monitorActive[13] = true;
        if (VariableStore.isReferenced(85)) monitorActive[19] = true;
        if (VariableStore.isReferenced(40)) monitorActive[24] = true;
        if (VariableStore.isReferenced(65)) monitorActive[16] = true;
        if (VariableStore.isReferenced(44)) monitorActive[21] = true;
        if (VariableStore.isReferenced(59)) monitorActive[17] = true;

        if (accessFlags > 0) monitorActive[11] = true;

        if (phoneStateFlags > 0) {
            monitorActive[10] = true;
        }

        logNeededMonitors("enableDisable updateFlags/" + caller);

        // A minimum of zero or less sets no alarm. The extra 100 ms makes the alarm fire just
        // after the cooldown ends: 2500 ms remaining gives an alarm 2600 ms from now.
        if (minCooldown < Long.MAX_VALUE && minCooldown > 0) {
            minCooldown += 100;

            // This runs before the field below is overwritten, while it still refers to the
            // earlier intent.
            cancelCooldownAlarm();

            Logger.log("M", "set cooldown alarm for " + minCooldown + "ms");

            final Intent i = new Intent(MonitorService.this, ReceiverStaticInternal.class);
            i.setAction("net.ixletro.android.tasker.COOLORUM");
            // FLAG_CANCEL_CURRENT invalidates any earlier matching PendingIntent for this action
            // before the new one is created.
            cooldownAlarmIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Stored as an absolute time, so refreshCooldownAlarm can re-arm the same moment later
            // without recomputing it.
            cooldownAlarmTimeMs = minCooldown + System.currentTimeMillis();
            refreshCooldownAlarm("set");
        }

        btListening = true;
    }

    /**
     * The argument works inverted. The component is enabled only when this is called with false, a
     * 105 profile is enabled, and MEDIA-HELD (neededFlags[8]) is needed; calling with true always
     * disables it. Nothing happens at all unless a 105 monitor exists and Utils.isNewApi() holds.
     */
    private void setWebSearchEnabled(boolean active) {
        if (hasStateProfiles(105) && Utils.isNewApi()) {
            active = !active && hasActiveMonitor(105) &&
                neededFlags[8];
            IntentFactory.setComponentEnabled(this, WebSearchHandler.class.getName(), active);
        }
    }

    /**
     * Returns whether timer id was pending; its messages are removed only in that case.
     */
    private boolean stopTimer(int id) {
        final boolean r = hasTimerMessage(id);

        if (r) {
            Logger.log("M", "stop timer: " + alarmNames[id]);
            timerHandler.removeMessages(id);
        }

        return r;
    }

    /**
     * Handles queued intents one at a time until the queue is empty or timer 10 is pending. Both
     * gaps of up to 200 ms between items and processing time count toward burstMs, so it measures
     * the wall time of continuous work. For example, back-to-back items taking 90 ms each pass
     * 8000 ms after about 89 items.
     */
    private void processInbox(final int startId) {
        while (!hasTimerMessage(10) && pendingIntents.size() > 0) {
            final long sinceLastMs = System.currentTimeMillis() - lastInboxTime;
            if (sinceLastMs > 200)
                burstMs = 0;
            else
                burstMs += sinceLastMs;

            // a burst is limited to 8 seconds of processing, then continued from the timer
            if (burstMs > 8000) {
                startTimer(10);
                // burstMs is not reset here. The loop test ends the loop once timer 10 is pending,
                // and the count restarts only after a gap of more than 200 ms.
                continue;
            }

            final long lptime = System.currentTimeMillis();

            final Intent intent = (Intent) pendingIntents.poll();
            final int eventType = intent.getIntExtra("eventType", -1);

            if (Logger.isEnabled()) {
                Logger.logFlagged("M", "process inbox, size " + pendingIntents.size() +
                        " startID: " + startId + " ecode " + eventType, true);
                // Intents of type 9997 get only the summary line above, not a full dump.
                if (eventType != 9997)
                    Logger.logIntent("pi", intent);
            }

            switch (eventType) {
                case 9982:
                    queryPluginsForClass(
                            intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"),
                            LocalePluginHelper.retrievePassThroughData(intent, "net.ixletro.android.tasker.extras.PASS_THROUGH_DATA",
                                    Bundle.class, "retrievePassThroughData"));
                    break;

                case 9983:
                    rescanVariables(true);
                    profileStore.reload(false);
                    applyMonitorChanges((Set) null, (List) null);
                    break;

                case 9984:
                    reportEnabledProfiles();
                    break;

                case 9986:
                    handleProfileToggle(intent.getStringExtra("pfname"), intent.getIntExtra("pfttp", 2));
                    break;

                case 9987:
                    onBoot(this);
                    break;

                case 9988: {
                    final int calendarSource = intent.getIntExtra("csrc", -1);
                    if (calendarSource == -1) {
                        Logger.warn("M", "received calendar alarm intent without source spec");
                        break;
                    }
                    Logger.log("M", "cal alarm ding: " + CalendarSource.getName(calendarSource));
                    handleCalendarAlarm(calendarSource);
                    break;
                }

                case 9989:
                    if (!matchesAnyEvent((Intent) intent.getExtras().getParcelable("TaskerIntentIntentExtra"))) {
                        handleExternalCall(intent.getBundleExtra("eventExt"));
                    }
                    break;

                case 9990: {
                    final String signature = CalendarSource.getSignature();
                    // An empty signature always counts as a change. Either way, the new signature
                    // is stored.
                    if (signature.length() == 0 || !lastCalendarSignature.equals(signature)) {
                        handleChronChange();
                    }
                    lastCalendarSignature = signature;
                    break;
                }

                case 9991:
                    pruneLastFiredTimes();
                    handleChronChange();
                    break;

                case 9992:
                    pruneLastFiredTimes();
                    handleChronChange();
                    break;

                case 9995:
                    // Skipped for the first start command.
                    if (startId > 1)
                        restart();
                    break;

                case 9996:
                    handleSystemEvent(intent);
                    break;

                case 9997: {
                    final String act = intent.getStringExtra("cls");

                    // App-context profiles are re-evaluated only when checkAppMatches reports a
                    // change.
                    if (checkAppMatches(intent.getStringExtra("pkg"), act))
                        applyProfileChanges(appContexts.keySet(), null);

                    break;
                }

                case 9998:
                    handleTimeAlarm("alarm");
                    break;

                case 9999: {
                    final boolean repeating = intent.getBooleanExtra("repeating", true);

                    Logger.log("M", "alarm ding: user-absent update (period " +
                            getLocationFixMillis() + "ms) repeating: " + repeating);
                    handleUserAbsentAlarm(repeating);
                    break;
                }

                default:
                    Logger.warn("M", "unknown event type: " + eventType);
                    break;
            }

            lastInboxTime = System.currentTimeMillis();
            burstMs += lastInboxTime - lptime;
        }
    }

    /**
     * monitorNames needs at least monitorActive.length entries. neededFlags and neededFlagNames have the
     * same length by construction.
     */
    private void logNeededMonitors(final String tag) {
        String neededMonitors = "";
        for (int monit = 0; monit < monitorActive.length; monit++)
            if (monitorActive[monit])
                neededMonitors += monitorNames[monit] + " ";
        Logger.log("M", tag + ": needed monitors: " +
                (neededMonitors.length() > 0 ? neededMonitors : "none"));

        final StringBuilder neededFlagsBuilder = new StringBuilder();
        neededFlagsBuilder.append("needed flags:");
        for (int flag = 0; flag < neededFlags.length; flag++)
            if (neededFlags[flag])
                neededFlagsBuilder.append(' ').append(neededFlagNames[flag]);
        Logger.log("M", neededFlagsBuilder.toString());

        Logger.log("M", "needed pstate-types: " + phoneStateFlags + " access-types: " + accessFlags);
    }

    /**
     * Does nothing when the value is unchanged. The static flag changes before the lock is taken
     * and before any call below runs.
     */
    private void setUserPresent(final boolean up)  {
        if (up != userPresent) {
            userPresent = up;

            synchronized (absentLock) {
                if (userPresent) {
                    Logger.log("M", "+++ user present +++");
                    stopUserAbsentUpdates();

                    updateUserAbsentWakelock(false);

                    // The GPS request time is reset to 0 only while GPS is an active provider, and
                    // the check is made under the activeProviders lock.
                    synchronized (activeProviders) {
                        if (activeProviders.containsKey(LocationManager.GPS_PROVIDER))
                            gpsRequestTimeMs = 0;
                    }

                    cancelSensorMotion();

                    stopUserAbsentChecks();

                    scaleAlarmTimes();
                    scaleSyncTimes();

                    checkMatchStates(-1, new int[]{170, 5, 3, 107, 120, 4}, true);

                    // Runs last, after alarm and sync times are rescaled and conditions refreshed.
                    startStopMonitors();
                } else {
                    Logger.log("M", "+++ user not present +++");
                    ExecuteService.userAbsent();

                    for (final int id : nonAsNeededMonitors)
                        stopMonitor(id, "userPresChange");

                    scaleAlarmTimes();
                    scaleSyncTimes();

                    startUserAbsentUpdates();
                }
            }
        }
    }

    private void handleCalendarAlarm(final int source) {
        Logger.log("M", "handle cal alarm: " + CalendarSource.getName(source));

        checkMatchStates(5, true);

        // The next alarm for this source is set only after the monitor update.
        setCalendarAlarm(source);
    }

    private void refreshCooldownAlarm(final String context) {
        Logger.log("M", "AC refresh cooldown alarm: " + context);

        if (cooldownAlarmIntent != null) {
            AlarmHelper.setAlarm(alarmManager, 0, cooldownAlarmTimeMs, cooldownAlarmIntent, AlarmHelper.getAlarmMode(this, firstRun), "M/cooldown/" + context);
        }
    }

    private void setShakeMonitoring(final boolean up) {
        startStopSensor(2, up, 1, new ShakeListener(this));
    }

    private void checkLocationMatches(final int onlyProfileId) {
        if (locationManager != null) {
            final Iterator it = lastLocations.entrySet().iterator();

            while (it.hasNext()) {
                final Map.Entry me = (Map.Entry) it.next();
                final Location lastLoc = (Location) me.getValue();
                final int profileId = (Integer) me.getKey();

                // A key of -1 checks every stored location; any other value checks only that
                // profile's location.
                if (onlyProfileId == -1 ||
                        onlyProfileId == profileId) {

                    // Assumes every key in lastLocations also has an entry in locationMonitors.
                    final LatLongUtil ldata =
                            (LatLongUtil) locationMonitors.get(profileId);
                    final double lat = lastLoc.getLatitude();
                    final double lon = lastLoc.getLongitude();
                    final float acc = lastLoc.getAccuracy();
                    final String provider = lastLoc.getProvider();

                    if (ldata.update(lat, lon, acc, provider, LatLongUtil.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER))) {
                        signalContextChange(profileId, ldata, "checkMatchLocs");
                    }
                }
            }
        }
    }

    private static void setLastCellId(final String newId) {
        Logger.log("M", "set lastCellID: " + newId);
        lastCellId = newId;
    }

    private void setAccelMonitoring(final boolean up) {
        startStopSensor(1, up, 3, new AccelListener(this));
    }

    /**
     * cs must be below CalendarSource.getSourceCount(). A cleared slot also has its stored time
     * reset to 0.
     */
    private void cancelCalendarAlarm(final int cs) {
        synchronized (calendarLock) {
            if (calendarIntents[cs] != null) {
                Logger.log("M", "AC cancel cal alarm: " + CalendarSource.getName(cs));
                alarmManager.cancel(calendarIntents[cs]);
                calendarIntents[cs] = null;
                calendarAlarmTimes[cs] = 0;
            }
        }
    }

    /**
     * Keeps at most one entry per event, keyed by the time it was stored. Keys are collected first
     * and removed afterwards, because removing from the map while iterating it throws
     * ConcurrentModificationException. Two events stored in the same millisecond share a key, and
     * the later one replaces the earlier.
     */
    private static void rememberRecentEvent(final String event) {
        synchronized (logEntries) {
         long logEntryTime;
            final long now = System.currentTimeMillis();
            String entryEvent;

            // drop earlier entries for this event and entries older than six hours
            final List keysToRemove = new ArrayList();
            final Iterator it = logEntries.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry me = (Map.Entry) it.next();

                logEntryTime = (Long) me.getKey();
                entryEvent = (String) me.getValue();

                if (entryEvent.equals(event) ||
                        (now - logEntryTime > 21600000L)) {
                    keysToRemove.add(logEntryTime);
                }
            }

            Iterator itr = keysToRemove.iterator();
            while (itr.hasNext())
            {
                long lkey = (Long) itr.next();
                logEntries.remove(lkey);
            }

            logEntries.put(System.currentTimeMillis(), event);
        }
    }

    private void setProximityMonitoring(final boolean up) {
        startStopSensor(3, up, 3, new ProximityListener(this));
    }

    private void setStepMonitoring(final boolean up) {
        startStopSensor(0, up, 3, new StepListener(this));
    }

    /**
     * True if any profile listed for the type is enabled; false when no list exists for the type.
     */
    private boolean hasActiveMonitor(final int typeCode) {
        boolean found = false;

        if (hasStateProfiles(typeCode)) {
            final Iterator it = ((List) stateProfileIds.get(typeCode)).iterator();
            while (it.hasNext()) {
                final Integer profileId = (Integer) it.next();
                if (profileStore.getProfile(profileId).isEnabled()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Stops at the first condition that references key, so handleTimeAlarm runs at most once per
     * call.
     */
    private boolean onVariableChanged(final String key) {
        boolean changed = false;

        final Iterator it = timeContexts.values().iterator();
        while (it.hasNext()) {
            final AlarmHelper h = (AlarmHelper) it.next();

            if (h.referencesVariable(key)) {
                changed = true;
                break;
            }
        }

        if (changed) handleTimeAlarm("varchange");

        return changed;
    }

    private void setLightMonitoring(final boolean up) {
        startStopSensor(4, up, 3, new LightListener(this));
    }

    private boolean hasEventProfiles(int id) {
        return eventProfileIds != null &&
                eventProfileIds.containsKey(id);
    }

    private void setTemperatureMonitoring(final boolean up) {
        startStopSensor(6, up, 3, new TemperatureListener(this));
    }

    private boolean hasStateProfiles(final int typeCode) {
        return stateProfileIds != null &&
                stateProfileIds.containsKey(typeCode);
    }

    /**
     * Without the BODY_SENSORS permission, the sensor is neither started nor stopped.
     */
    private void setHeartRateMonitor(final boolean up) {
        if (Utils.hasPermission(this, "android.permission.BODY_SENSORS", "MheartRateStartStop"))
            startStopSensor(7, up, 3, new HeartRateListener(this));
    }

    /**
     * monitorId must be below 50, the size of stateVars.
     */
    private static boolean hasStateVar(int monitorId) {
        return stateVars[monitorId] != null;
    }

    private static long wifiEnableStartTime;
    private static long btEnableStartTime;
    private static long btEnabledTime;
    private static Map staticValues = new HashMap<>();
    private static String instanceId = "";
    static volatile int currentCode = -1;
    static volatile int previousCode = -1;
    private static volatile Map pendingMap = new HashMap<>();
    static Map locationMonitorMap = new HashMap<>();
    private static String previousLocationProvider = null;
    private static boolean cutHack = false;
    private static final long[] timerTimes = new long[MonitorService.alarmNames.length];
    long lastUserCheckTime;
    private List stateQueue;
    private List monitorListeners = new ArrayList<>();
    private long startMarker = -2L;
    private long stopMarker = -2L;
    private boolean initialised = false;
    private Set previousIds = null;
    private Set currentIds = null;
    private int pendingCount = 0;
    private long waitTime = 0L;
    private Object lockObject = null;
    private BroadcastReceiver receiver = null;
    private Map appMap = null;

    private void setHumidityMonitoring(boolean on) {
        startStopSensor(8, on, 3, new HumidityListener(this));
    }

    private boolean isMonitorStarted(int monitor) {
        return monitorStarted[monitor];
    }

    /**
     * Tears down all monitoring, reloads profile data and carries plugin state across. The old
     * active list and store are held first because initialize replaces both fields.
     */
    private void restart() {
        Logger.debug("M", "RESTART");
        RunLog.log(this, prefs, RunLogType.Restart);
        tidyUp();
        resetState(true, true);
        timerHandler = new MonitorHandler(this);
        LinkedList oldActiveProfiles = this.activeProfiles;
        ProfileStore oldStore = this.profileStore;
        locationManager = null;
        // Nothing below runs if the reload fails; only the notification is refreshed.
        if (initialize(false)) {
            // carry plugin state activation over from the old profile data
            for (Integer codeKey : (Set<Integer>) stateProfileIds.keySet()) {
                int code = codeKey;
                if (ArgHelper.isPlugin(code)) {
                    for (Integer profileKey : (List<Integer>) stateProfileIds.get(code)) {
                        int profileId = profileKey;
                        if (oldStore.hasProfile(profileId)) {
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
                                        if (ArgHelper.isPlugin(newCode) && oldCode == newCode) {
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
            checkOffMonitors(false, null);
            applyProfileChanges(this.profileStore.getProfileIds(), oldActiveProfiles);
        }
        createPermNotification(false);
        Logger.debug("M", "RESTART DONE");
    }

    /**
     * Starts a monitor only if it is needed and not already started. The started flag is set
     * before the first poll.
     */
    private void startMonitor(int monitor) {
        if (monitorStarted[monitor]) {
            Logger.warn("M", monitorNames[monitor] + ": monitor start: already started");
        } else if (!monitorActive[monitor]) {
            Logger.warn("M", monitorNames[monitor] + ": monitor start: ignore, not needed");
        } else {
            monitorStarted[monitor] = true;
            // The app monitor (5) gets a separate start step only when usage stats are available.
            if (monitor == 5 && Utils.hasUsageStats()) {
                startAppMonitor();
            }
            resumeMonitor(monitor, "startMon");
        }
    }

    private void setPressureMonitoring(boolean on) {
        startStopSensor(5, on, 3, new PressureListener(this));
    }

    private void setMagnetMonitoring(boolean on) {
        startStopSensor(9, on, 3, new MagnetListener(this));
    }

    /**
     * Times out every waiting timer whose age is strictly greater than maxAge. With maxAge 5, an
     * age of 5 is kept and 6 is expired. Returns whether anything was timed out.
     */
    private static boolean expireBtConnections(int maxAge) {
        boolean somethingWasTimedOut = false;
        for (ActiveTimer timer : (Collection<ActiveTimer>) btConnections.values()) {
            if (timer.isConnected()) {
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
        } else if (!ArgHelper.isPlugin(code)) {
            Logger.warn("M", "queryPluginsWithStateCode: ignoring none-plugin code: " + code);
        } else if (stateProfileIds.containsKey(code)) {
            Logger.debug("M", "queryPluginsWithStateCode: " + code + " / " + CodeNames.getName(CodeType.Condition, code));
            for (Integer profileKey : (List<Integer>) stateProfileIds.get(code)) {
                int profileId = profileKey;
                Profile profile = profileStore.getProfile(profileId);
                // A listed profile id may no longer exist in the store; it is skipped.
                if (profile == null) {
                    Logger.warn("M", "qpwcs: state code " + code + " profile: " + profileId + " doesn't exist");
                    continue;
                }
                if (profile.isEnabled()) {
                    for (int slot = 4; slot <= 6; slot++) {
                        if (profile.hasContext(slot)) {
                            ActionArgs args = (ActionArgs) profile.getContext(slot);
                            if (args.getCode() == code) {
                                Logger.debug("M", "queryPluginsWith: pid " + profileId);
                                queryPluginState(profileId, args);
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
        if (btDeviceMatchers.containsKey(code)) {
            for (ActionArgs args : (LinkedList<ActionArgs>) btDeviceMatchers.get(code)) {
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
            if (hasStateProfiles(110)) {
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
                setIntVar(1, netType, check);
            }
            if (hasStateProfiles(161)) {
                setBoolVar(39, isEthernet, check);
            }
            if (hasStateProfiles(160)) {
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
                        list.add(Utils.formatIp(connectionInfo.getIpAddress()));
                    }
                } else {
                    list = null;
                }
                setCollectionArray(12, list, check);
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
            setBoolVar(8, false, check);
        } else if (configuration.hardKeyboardHidden == 1) {
            setBoolVar(8, true, check);
        }
    }

    private static String[] getCachedArgs(int index) {
        return stateVars[index];
    }

    /**
     * The flag snapshot is taken after stopMonitors. Whatever startMonitors leaves in neededFlags
     * is replaced by that snapshot.
     */
    private void refreshMonitorsKeepingFlags() {
        stopMonitors("setWifiEnableFlag");
        boolean[] savedFlags = Arrays.copyOf(neededFlags, neededFlags.length);
        startMonitors("setWifiEnableFlag");
        neededFlags = Arrays.copyOf(savedFlags, savedFlags.length);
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
        if (hasEventProfiles(307)) {
            for (Integer profileKey : (List<Integer>) eventProfileIds.get(307)) {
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
        bluetoothScanState = 0;
        if (BluetoothHelper.isDiscovering()) {
            BluetoothHelper.cancelDiscovery(this);
        }
        if (turnOffBt) {
            disableBluetoothIfNeeded();
        }
        applyBatteryPolicy();
    }

    /**
     * Event and state plugins are queried before matches are recalculated. Failures in
     * recalculation or the app check are logged and do not stop the remaining checks.
     */
    private void runMatchChecks() {
        for (Integer codeKey : (Set<Integer>) eventProfileIds.keySet()) {
            int code = codeKey;
            if (ButtonTypes.isPlugin(code)) {
                Logger.debug("M", "queryAllEventPlugins: " + code + " / " + CodeNames.getName(CodeType.Event, code));
                queryPluginsForEvent(code, (Bundle) null);
            }
        }
        Logger.debug("M", "query event plugins done");
        queryAllStatePlugins();
        Logger.debug("M", "query state plugins done");
        try {
            checkMatchStates(-1, (int[]) null, false);
        } catch (Exception e) {
            Logger.error("M", "dimc/rms", e);
        }
        Logger.debug("M", "recmatch done");
        checkLocationMatches(-1);
        Logger.debug("M", "checkMatchLocs: done");
        try {
            checkAppMatches(currentPackage, currentClass);
        } catch (Exception e) {
            Logger.error("M", "dimc/cma", e);
        }
        Logger.debug("M", "checkMatchApp: done");
        createPermNotification(false);
    }

    /**
     * Returns true only when a scan or a wait for wifi to come up is in progress after the call. A
     * missing wifi manager or an unknown wifi state (4) gives false with nothing started.
     */
    private boolean startWifiScan(boolean enableWifi) {
        boolean result = true;
        if (wifiManager == null) {
            Logger.error("M", StringResources.getString(this, 512, new Object[0]));
        } else if (wifiScanState != 0) {
            Logger.debug("M", "start wifi scan: already scanning");
        } else {
            clearCheckTimes(170);
            int wifiState = wifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                Logger.debug("M", "startWifiScan: wifi state unknown, continuing anyway");
            } else {
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "Tasker.MonitorService");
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
                if (enableWifi && wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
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
                    if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
                        alreadyEnabling = 1;
                    } else {
                        alreadyEnabling = 0;
                    }
                    if ((alreadyEnabling == 0 && !wifiManager.setWifiEnabled(true) ? 0 : 1) != 0) {
                        // State 1 means waiting for wifi to come up. Timer 5 polls it, using
                        // wifiEnableStartTime as the wait start and wifiEnabledTime as when wifi was
                        // seen enabled (0 = not yet).
                        wifiScanState = 1;
                        if (alreadyEnabling == 0) {
                            setNeedDisable(true, "startWifiScan");
                        }
                        wifiEnableStartTime = System.currentTimeMillis();
                        wifiEnabledTime = 0L;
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
    public final void removeMonitorListener(ContextListener listener) {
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
            Logger.debug("M", "!!! timer ding: " + alarmNames[timer]);
        }
        switch (timer) {
            case 0:
                try {
                    checkForegroundApp();
                    if (monitorActive[5]) {
                        resumeMonitor(5, "handleTimerApp");
                    }
                    break;
                } catch (NullPointerException e) {
                    Logger.error("M", "handleMessage:app:", e);
                    break;
                }
            case 1:
                stopLocationUpdates("gps");
                resumeMonitor(1, "handleTimerGPS");
                break;
            case 2:
                stopLocationUpdates("network");
                resumeMonitor(2, "handleTimerNet");
                break;
            case 3:
                handleWifiTimer();
                break;
            case 4:
                {
                    // The user-absent wakelock is released when timer 8 fires.
                    stopUserAbsentChecks();
                    startTimer(8);
                    break;
                }
            case 5:
                {
                    // waiting for wifi to come up: give up after 15s, scan once it has been on for 3s
                    long now = System.currentTimeMillis();
                    if (now - wifiEnableStartTime > 15000L) {
                        doWifiScan();
                        break;
                    }
                    if (wifiEnabledTime == 0L) {
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            wifiEnabledTime = now;
                        }
                        startTimer(5);
                        break;
                    }
                    if (now - wifiEnabledTime >= 3000L) {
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
                handleWifiScanEnd();
                break;
            case 8:
                CellMonitorHelper.release(this, "Tasker.UserAbsentWakelock");
                break;
            case 9:
                stopCellCheck();
                break;
            case 10:
                waitTime = 0L;
                processInbox(-1);
                // The wakelock is kept if processInbox restarted timer 10.
                if (!hasTimerMessage(10)) {
                    CellMonitorHelper.release(this, "M");
                }
                break;
            case 11:
                handleBtTimer();
                break;
            case 12:
                {
                    // waiting for bluetooth to come up: give up after 15s, scan once it has been on for 3s
                    long now = System.currentTimeMillis();
                    if (now - btEnableStartTime > 15000L) {
                        startBluetoothDiscovery();
                        break;
                    }
                    if (btEnabledTime == 0L) {
                        if (BluetoothHelper.getAdapter(this).getState() == BluetoothAdapter.STATE_ON) {
                            btEnabledTime = now;
                        }
                        startTimer(12);
                        break;
                    }
                    if (now - btEnabledTime >= 3000L) {
                        startBluetoothDiscovery();
                        break;
                    }
                    startTimer(12);
                    break;
                }
            case 13:
                handleBtScanEnd();
                break;
            default:
                break;
        }
    }

    public final void addMonitorListener(ContextListener listener) {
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
            List profiles = profileStore.getProfiles();
            for (int index = 0; index < profiles.size(); index++) {
                boolean hasMore = index < profiles.size() - 1;
                Profile profile = (Profile) profiles.get(index);
                for (int condition = 0; condition < profile.getContextCount(); condition++) {
                    signalContextChange(profile.getId(), profile.getUsedContext(condition), "queryState");
                }
                notifyProfileChange(profile, hasMore, "queryState");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (hasStateProfiles(122)) {
            setIntVar(26, configuration.orientation, true);
        }
        OverlayScenes.refreshLayout(this);
    }

    /**
     * Without a config file the service shuts itself down, except in the kid app. The start
     * failure is logged after the shutdown.
     */
    @Override
    public void onCreate() {
        RunLog.log(this, Utils.getPrefs(this), RunLogType.Start);
        super.onCreate();
        if (!Kid.isKid(this) && !Utils.hasFile(this, "autobackup.xml")) {
            Log.d("M", "not starting, no config");
            stopServiceSafely(this);
            RunLog.log(this, Utils.getPrefs(this), RunLogType.StartFail);
        } else {
            ExceptionHandler.install(this, "MonCreate");
            ThreadNames.set("M");
            prefs = getSharedPreferences(PrefNames.SETTINGS, 0);
            Settings.migrateIpn(prefs, getSharedPreferences(PrefNames.LOCAL_PREFS, 0));
            LocaleHelper.apply(getBaseContext());
            resources = getResources();
            // the stored plugin states and events are queried from the plugins installed now
            CodeNames.refresh(getPackageManager());
            // States 13 to 18 are zeroed before the rest of the state is reset.
            for (int code = 13; code <= 18; code++) {
                setIntVar(code, 0, false);
            }
            resetState(true, true);
            timerHandler = new MonitorHandler(this);
            instanceId = Identity.newId();
            resetTimers();
            initSettings();
            setEnabledState(((PowerManager) SystemServices.get(this, "power", "M", "initSS")).isScreenOn());
            // User checks are enabled only on the first run and only when the keyguard is not
            // locked.
            userPresent = firstRun && !KeyguardState.isLocked(this);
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
            if (managersOk != 0 && initialize(true)) {
                Arrays.fill(monitorStarted, false);
                expireBtConnections(5);
                // restore saved locations of profiles that still monitor location, drop the rest
                SharedPreferences sharedPreferences = getSharedPreferences(PrefNames.LOCATIONS, 0);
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
                checkOffMonitors(false, null);
                queryTimedProfiles();
                Logger.debug("M", "onCreate: handleProfileChanges");
                applyProfileChanges(profileStore.getProfileIds(), null);
                Logger.debug("M", "reshow overlay scenes");
                OverlayScenes.reshow(this);
                Logger.debug("M", "created");
                if (Utils.needsDelayedStart()) {
                    // On devices that need it, a second start step runs 12 seconds later.
                    new Handler().postDelayed(new DelayedStart(this), 12000L);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("M", "onDestroy");
        RunLog.log(this, Utils.getPrefs(this), RunLogType.Stop);
        // Profiles are torn down only when pendingIntents is set. Each active profile is deactivated
        // before runProfiles runs.
        if (pendingIntents != null) {
            tidyUp();
            for (Profile profile : (LinkedList<Profile>) activeProfiles) {
                profile.deactivate();
            }
            runProfiles(profileStore, activeProfiles, true, false);
        }
        unregisterReceivers();
        resetTimers();
        monitorListeners.clear();
        stopForeground(true);
        super.onDestroy();
        // Wakelocks still held are released after super.onDestroy.
        if (CellMonitorHelper.isHeld("Sensor")) {
            CellMonitorHelper.release(this, "Sensor");
        }
        if (CellMonitorHelper.isHeld("M")) {
            CellMonitorHelper.release(this, "M");
        }
        Logger.debug("M", "onDestroy done");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.warn("M", "low memory reported");
    }

    /**
     * The legacy onStart and onStartCommand both route to handleStartIntent.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleStartIntent(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handleStartIntent(intent, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        int sdkVersion = Utils.getSdkVersion();
        // Only SDK 16 to 19 gets the dummy activity start.
        if (sdkVersion >= 16 && sdkVersion < 20) {
            mo_workaround:
            {
                Logger.debug("M", "task removed, send dummy activity intent");
                try {
                    Intent dummyIntent = new Intent(this, DummyActivity.class);
                    // required when a service starts an activity
                    dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dummyIntent);
                } catch (Exception e) {
                    Logger.error("M", "onTaskRemoved: JB workaround", e);
                }
            }
        }
    }

	// --- timers (MonitorHandler runs handleTimer for each)

	// the timer's message is pending
	private boolean hasTimerMessage(int id)
	{
		return timerHandler != null && timerHandler.hasMessages(id);
	}

	// (re)starts timer id for its interval; false when there is no handler for it
	private boolean startTimer(int id)
	{
		if (timerHandler == null)
			return false;
		timerHandler.removeMessages(id);
		Logger.log("M", "start timer: " + alarmNames[id] + " " + alarmIntervals[id] + "ms");
		return timerHandler.sendEmptyMessageDelayed(id, alarmIntervals[id]);
	}

	private void resetTimers()
	{
		if (timerHandler != null)
			for (int id = 0; id < alarmNames.length; id++)
				timerHandler.removeMessages(id);
	}

	// the timer intervals from the settings
	private void initSettings()
	{
		updateTimeouts(true, true);
	}

	// the periodic check of a radio fired: a scan timeout left from its last round is void
	private void clearTimeout(String name)
	{
		Logger.debug("M", "clear timeout " + name);
		stopTimer(name.startsWith("bt") ? 13 : 7);
	}

	// --- the monitor's own state

	/**
	 * Forgets what the monitor knew: with flags, which monitors run and are wanted (none yet); with
	 * scans, the scans and checks under way and the current app.
	 */
	private void resetState(boolean flags, boolean scans)
	{
		if (flags) {
			Arrays.fill(monitorActive, false);
			Arrays.fill(monitorStarted, false);
			clearFlags("resetState");
			btListening = false;
		}
		if (scans) {
			wifiScanState = 0;
			bluetoothScanState = 0;
			btResultCount = 0;
			wifiResultCount = 0;
			cellCheckRunning = false;
			resetAppState();
		}
	}

	// the monitors and flags the profiles want, before updateFlags works them out again
	private void clearFlags(String caller)
	{
		Logger.debug("M", "clear flags: " + caller);
		Arrays.fill(monitorActive, false);
		Arrays.fill(neededFlags, false);
		phoneStateFlags = 0;
		accessFlags = 0;
	}

	// the screen is on (see isEnabled)
	private void setEnabledState(boolean screenOn)
	{
		firstRun = screenOn;
	}

	// the "enabled" setting (see isServiceEnabled)
	public static void setEnabled(Context context, boolean enabled)
	{
		Utils.getPrefs(context).edit().putBoolean("enabled", enabled).commit();
	}

	private void stopMonitors(String tag)
	{
		for (int i = 0; i < monitorActive.length; i++)
			stopMonitor(i, tag);
	}

	// works out which monitors the profiles want, sets up the sensors they need and starts those
	private void startMonitors(String tag)
	{
		updateFlags(tag);
		setupSensors();
		startStopMonitors();
		if (monitorStarted[10] && hasOverrideFlag())
			scheduleCellTimeout();
	}

	private void unregisterReceivers()
	{
		unregisterScreenReceiver();
		unregisterPowerReceiver();
		if (usbReceiver != null) {
			unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
		for (LinkedList list : new LinkedList[] { dynamicReceivers, dynamicReceivers2 })
			if (list != null) {
				for (Object r : list)
					unregisterReceiver((BroadcastReceiver) r);
				list.clear();
			}
	}

	// the call state receiver passes on what it gets while the monitor wants it; the notification
	// receiver stays off, as the monitor receives the broadcasts of the notification events (461,
	// 464) itself (registerEventReceivers) and a second receiver would raise each of them twice
	private void updateReceiverState(boolean on)
	{
		ReceiverStaticPhoneState.setEnabled(on && hasStateProfiles(40));
		ReceiverStaticNotification.setEnabled(false);
	}

	private BroadcastReceiver usbReceiver = null;
	private BroadcastReceiver assistReceiver = null;

	// the USB attach and detach broadcasts (state code 150), while a profile wants them; off takes them away
	private void updateUsbHandler(boolean off)
	{
		if (usbReceiver != null) {
			unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
		if (!off && hasStateProfiles(150)) {
			IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
			filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
			filter.addAction("android.intent.action.UMS_CONNECTED");
			filter.addAction("android.intent.action.UMS_DISCONNECTED");
			usbReceiver = new ReceiverDynamic(false, null);
			registerReceiver(usbReceiver, filter);
		}
	}

	// the assistant's broadcast (event 201), while a profile wants it; off takes it away
	private void updateAssistHandler(boolean off)
	{
		if (assistReceiver != null) {
			unregisterReceiver(assistReceiver);
			assistReceiver = null;
		}
		if (!off && hasEventProfiles(201)) {
			assistReceiver = new ReceiverDynamic(false, null);
			registerReceiver(assistReceiver, new IntentFilter(Intent.ACTION_ASSIST));
		}
	}

	// --- time and calendar contexts

	// the time alarm went off (or the time, date or a time variable changed): time and day contexts checked, next alarm set
	private void handleTimeAlarm(String why)
	{
		Logger.debug("M", "time alarm: " + why);
		checkTimeMatches();
		applyProfileChanges(new HashSet(timedProfileIds), null);
		if (monitorStarted[4])
			scheduleNextAlarm();
	}

	// the calendar alarms set again (their mode follows the screen state)
	private void restartCalendars(String ref)
	{
		if (monitorStarted[6])
			for (int i = 0; i < calendarSources.length; i++)
				if (calendarSources[i] != null)
					refreshCalendarAlarm(i, ref);
	}

	// an alarm at the next moment an event of the calendar source starts or ends (ReceiverStaticInternal's CALORUM: eventType 9988)
	private void setCalendarAlarm(int source)
	{
		cancelCalendarAlarm(source);
		if (calendarSources[source] == null)
			return;
		long next = calendarSources[source].getNextChange(this);
		if (next <= 0)
			return;
		Intent intent = new Intent(this, ReceiverStaticInternal.class);
		intent.setAction("net.ixletro.android.tasker.CALORUM");
		intent.putExtra("csrc", source);
		synchronized (calendarLock) {
			calendarIntents[source] = PendingIntent.getBroadcast(this, source, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			calendarAlarmTimes[source] = next;
		}
		refreshCalendarAlarm(source, "set");
	}

	// --- states from broadcasts

	/**
	 * Reads the battery broadcast's extras (the last battery broadcast when null) into the power
	 * states (code 10: plugged, source), battery level (140) and temperature (141); returns the
	 * level in per cent, Integer.MIN_VALUE when unknown.
	 */
	private int handleBatteryState(Bundle b, boolean check)
	{
		if (b == null)
			b = getBatteryExtras();
		if (b == null)
			return Integer.MIN_VALUE;
		int plugged = getPluggedState(b);
		setIntVar(10, plugged, check);
		setBoolVar(9, plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
			|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS, check);
		if (b.containsKey(BatteryManager.EXTRA_TEMPERATURE))
			setIntVar(46, b.getInt(BatteryManager.EXTRA_TEMPERATURE) / 10, check);
		int level = b.getInt(BatteryManager.EXTRA_LEVEL, -1);
		int scale = b.getInt(BatteryManager.EXTRA_SCALE, 100);
		if (level < 0 || scale <= 0)
			return Integer.MIN_VALUE;
		int percent = level * 100 / scale;
		setIntVar(11, percent, check);
		return percent;
	}

	// the dock state into the dock states (code 80): desk, car, other docks
	private void handleDockEvent(Bundle b, boolean check)
	{
		int dock = b == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED : b.getInt(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
		Logger.debug("M", "dock state " + dock);
		setBoolVar(7, dock == Intent.EXTRA_DOCK_STATE_CAR, check);
		setBoolVar(36, dock == Intent.EXTRA_DOCK_STATE_LE_DESK || dock == Intent.EXTRA_DOCK_STATE_HE_DESK, check);
		setBoolVar(6, dock == Intent.EXTRA_DOCK_STATE_DESK, check);
	}

	// the phone's call state (PhoneHandler, PHONE_STATE broadcasts) into the call states (code 40)
	void onCallState(int state, String number)
	{
		if (state == TelephonyManager.CALL_STATE_RINGING)
			setStringVar(20, TextUtils.isEmpty(number) ? "x" : number, true);
		else if (state == TelephonyManager.CALL_STATE_IDLE) {
			// each checked: either may be the one that changed
			setStringVar(30, "", true);
			setStringVar(20, "", true);
		}
	}

	// the cell changed: cell near contexts checked
	void checkCellStates()
	{
		checkMatchStates(7, true);
	}

	// --- the parts of parseSystemEvent

	// actions of PluginClassTable: event 447
	private void parseAppEvents(String action, Bundle extras, List events)
	{
		addClassExtras(action, extras == null ? new Bundle() : extras, events);
	}

	// the Wi-Fi connection changed (the network may stay the same): the connection states
	private void parseConnectionEvents(String action, Bundle extras, List events)
	{
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			handleConnectivityChange(true);
	}

	// the phone's call state
	private void parseCallEvents(String action, Bundle extras, List events)
	{
		if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) && extras != null) {
			String state = extras.getString(TelephonyManager.EXTRA_STATE);
			onCallState(TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
				: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE,
				extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
		}
	}

	// the step counter's count (STEPUM, from its listener): event 309, arg 0 the steps counted
	private void parseSensorEvents(String action, Bundle extras, List events)
	{
		if (action.equals(STEP_ACTION) && extras != null) {
			ExtraSource es = new ExtraSource(309);
			es.setArg(0, extras.getInt("steps"));
			events.add(es);
		}
	}

	// alarm clocks' alarms: event 428
	private void parseMiscEvents(String action, Bundle extras, List events)
	{
		addAlarmNameEvent(action, extras == null ? new Bundle() : extras, events);
	}

	// a button's broadcast: the events whose actions (ButtonTypes) it is, arg 0 the key code when there is a key
	private void parseButtonEvent(String action, Bundle extras, List events)
	{
		KeyEvent key = extras == null ? null : (KeyEvent) extras.getParcelable(Intent.EXTRA_KEY_EVENT);
		for (Integer code : (Set<Integer>) eventProfileIds.keySet())
			for (Integer pid : (List<Integer>) eventProfileIds.get(code)) {
				boolean found = false;
				for (String a : ButtonTypes.getActions((ExtraSource) profileStore.getProfile(pid).getContext(7)))
					found = found || action.equals(a);
				if (found) {
					ExtraSource es = new ExtraSource(code);
					if (key != null)
						es.setArg(0, key.getKeyCode());
					events.add(es);
					break;
				}
			}
	}

	static final String STEP_ACTION = "net.ixletro.android.tasker.STEPUM";

	// --- other apps' requests

	// eventType 9987 (requestReload): a disabled monitor stops, an enabled one reads everything again
	private static void onBoot(MonitorService service)
	{
		if (isServiceEnabled(service))
			service.restart();
		else {
			Logger.debug("M", "reload: not enabled, stop");
			stopServiceSafely(service);
		}
	}

	/**
	 * An external task call (9989) that a profile's intent event (599) waits for goes to that
	 * profile instead of running a task; true when one took it.
	 */
	private boolean matchesAnyEvent(Intent call)
	{
		boolean taken = false;
		if (call != null && hasEventProfiles(599))
			for (Integer pid : (List<Integer>) eventProfileIds.get(599)) {
				IntentFilter filter = buildUserIntentFilter((ExtraSource) profileStore.getProfile(pid).getContext(7));
				if (filter.match(getContentResolver(), call, false, "M") >= 0) {
					handleIntentEvent(new Intent(call).putExtra("UserIntentPIDExtra", pid.intValue()));
					taken = true;
				}
			}
		return taken;
	}

	// --- profiles

	// the profile data written back (profile toggles), or only when its run data changed
	private void saveProfiles(boolean always)
	{
		if (always || profileStore.isChanged()) {
			profileStore.save(this);
			profileStore.markChanged(false);
		}
	}

	// the notification shows the profiles as they are now
	private void refreshStatus()
	{
		createPermNotification(false);
	}

	// the states read again (applied at once with apply)
	private void refreshStateMonitors(boolean apply)
	{
		checkOffMonitors(apply, null);
	}

	// the monitors the profiles now want started, the others stopped
	private void refreshEventMonitors(boolean withReceivers)
	{
		updateFlags("refreshEventMonitors");
		startStopMonitors();
		if (withReceivers)
			registerEventReceivers();
	}

	// the sensors the profiles now want set up, and the sensor wakelock let go when none needs it
	private void refreshSensorMonitors(boolean releaseLock)
	{
		setupSensors();
		if (releaseLock)
			disableSensorServiceIfUnused();
	}

	// a profile enabled again: its contexts are checked now
	private void onProfileEnabled(Profile p)
	{
		if (p.hasContext(1) || p.hasContext(2))
			checkTimeMatches();
		if (p.hasContext(0))
			checkAppMatches(currentPackage, currentClass);
		if (p.hasContext(3))
			checkLocationMatches(p.getId());
		for (int slot = 4; slot <= 6; slot++)
			if (p.hasContext(slot))
				checkMatchStates(((ActionArgs) p.getContext(slot)).getCode(), false);
	}

	// a profile disabled: no cooldown of it is pending any more, and the profile list variable follows
	private void onProfileDisabled()
	{
		pruneLastFiredTimes();
		recordActiveProfilesVar();
	}

	// the run data (settings) of the old store's profiles taken over by the same profiles of the new one
	private void disposeStore(ProfileStore old)
	{
		for (Integer id : profileStore.getProfileIds())
			if (old.hasProfile(id)) {
				Profile before = old.getProfile(id), now = profileStore.getProfile(id);
				for (int i = 0; i < Profile.SETTING_COUNT; i++)
					if (before.getIntSetting(i) != Integer.MIN_VALUE)
						now.setIntSetting(i, before.getIntSetting(i));
			}
		old.markChanged(false);
	}

	/**
	 * After a restart: the profiles that were active and still hold stay active (their new data
	 * taken, no enter task); the others run their exit tasks from the old data.
	 */
	private void restoreActiveProfiles(LinkedList oldActive, ProfileStore oldStore)
	{
		List gone = new LinkedList();
		for (Profile old : (List<Profile>) oldActive) {
			Profile now = profileStore.getProfile(old.getId());
			if (now != null && now.isActive() && now.isEnabled() && !now.isInstant())
				activeProfiles.add(now);
			else {
				old.deactivate();
				gone.add(old);
			}
		}
		runProfiles(oldStore, gone, false, false);
		updateActiveIds();
	}

	// --- the settings a profile restores

	/**
	 * The task that restores the device settings saved for profiles that have gone (their use count
	 * fell to 0; all of them with all, as when the monitor stops); those are then forgotten. Null
	 * when there are none.
	 */
	private Task collectPendingEvents(boolean all)
	{
		Task restore = null;
		for (Iterator it = savedSettingCounts.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (all || (Integer) entry.getValue() <= 0) {
				if (restore == null) {
					restore = ProfileStore.newTask();
					restore.setPriority(1500);
				}
				restore.addAction((TaskAction) savedSettings.remove(entry.getKey()));
				it.remove();
			}
		}
		return restore;
	}

	// forgets the saved settings without restoring them
	private void clearPending()
	{
		savedSettings.clear();
		savedSettingCounts.clear();
	}

	private int subtaskDepth = 0;

	// the settings a task run by the action (Perform Task) changes are saved too (tasks calling each other in a loop stop at 10 deep)
	private void snapshotSubtaskSettings(TaskAction act)
	{
		Task called = profileStore.getTask(act.getStringArg(0).getValue() == null ? "" : act.getStringArg(0).getValue());
		if (called == null || subtaskDepth >= 10)
			return;
		subtaskDepth++;
		try {
			snapshotSystemSettings(called);
		}
		finally {
			subtaskDepth--;
		}
	}

	// --- location

	// location updates from the provider, while a location monitor runs (a GPS one times out, timer 6, while the user is away)
	private void startLocationUpdates(String provider)
	{
		LocationManager lm = getLocationManager();
		if (lm == null || !LatLongUtil.isProviderEnabled(lm, provider)) {
			Logger.debug("M", "no location updates from " + provider);
			return;
		}
		synchronized (activeProviders) {
			if (activeProviders.containsKey(provider))
				return;
			LocationWatcher watcher = new LocationWatcher(this);
			try {
				lm.requestLocationUpdates(provider, 0L, 0f, watcher, android.os.Looper.getMainLooper());
				activeProviders.put(provider, watcher);
				if (LocationManager.GPS_PROVIDER.equals(provider)) {
					gpsRequestTimeMs = System.currentTimeMillis();
					if (!userPresent)
						startTimer(6);
				}
			}
			catch (SecurityException e) {
				Logger.warn("M", "location updates " + provider + ": " + e);
			}
		}
	}

	private void stopLocationUpdates(String provider)
	{
		synchronized (activeProviders) {
			LocationWatcher watcher = (LocationWatcher) activeProviders.remove(provider);
			LocationManager lm = locationManager;
			if (watcher != null && lm != null)
				lm.removeUpdates(watcher);
		}
		if (LocationManager.GPS_PROVIDER.equals(provider))
			stopTimer(6);
	}

	// a fix: every location context is checked against it and the profiles that changed are applied
	private void handleLocationFix(Location location)
	{
		Logger.debug("M", "fix from " + location.getProvider() + " acc " + location.getAccuracy());
		for (Integer pid : (Set<Integer>) locationMonitors.keySet()) {
			lastLocations.put(pid, location);
			storeLocation(this, pid, location);
		}
		checkLocationMatches(-1);
		applyProfileChanges(new HashSet(locationMonitors.keySet()), null);
	}

	// --- cells

	// the phone reports its cells (the cell info API needs the location permission)
	private boolean cellInfoAvailable()
	{
		return Utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, "McellInfo");
	}

	// reads the current cell; true when its id changed
	private static boolean updateCellInfo(MonitorService service, boolean report)
	{
		boolean changed = service.recordCellLocation(CellInfoHelper.getCellLocation(service));
		if (report && changed)
			service.checkCellStates();
		return changed;
	}

	private final Runnable cellTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			handleCellTimeout();
		}
	};

	// the cell checked again in a while, as long as the phone state monitor runs with the cell info API (which reports no changes itself)
	private void scheduleCellTimeout()
	{
		timerHandler.removeCallbacks(cellTimeout);
		if (monitorStarted[10] && hasOverrideFlag())
			timerHandler.postDelayed(cellTimeout, 15 * alarmIntervals[9]);
	}

	// --- apps

	// the app in the foreground now, as app usage tells it
	private void startAppMonitor()
	{
		android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm == null)
			return;
		long now = System.currentTimeMillis();
		android.app.usage.UsageEvents events = usm.queryEvents(now - 60000L, now);
		android.app.usage.UsageEvents.Event event = new android.app.usage.UsageEvents.Event();
		String pkg = null, cls = null;
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND) {
				pkg = event.getPackageName();
				cls = event.getClassName();
			}
		}
		if (pkg != null) {
			setCurrentTask(pkg, cls, false);
			queueAppEvent(pkg, cls, false);
		}
	}

	// --- plugins and accessors for the listeners

	// a condition plugin answered (StateResultReceiver): the profile's plugin states take the answer
	private void handlePluginUpdate(int profileId, PluginInfo plugin, String source)
	{
		logPluginMessage(this, this, "state " + plugin.result, source, plugin);
		Profile p = profileStore.getProfile(profileId);
		if (p == null)
			return;
		boolean changed = false;
		for (int slot = 4; slot <= 6; slot++)
			if (p.hasContext(slot) && ArgHelper.isPlugin(((ActionArgs) p.getContext(slot)).getCode())) {
				ActionArgs state = (ActionArgs) p.getContext(slot);
				if (plugin.result != PluginInfo.RESULT_SATISFIED && plugin.result != PluginInfo.RESULT_UNSATISFIED)
					continue;
				boolean holds = (plugin.result == PluginInfo.RESULT_SATISFIED) != state.isInverted();
				state.setStateValue(plugin.result);
				state.setPluginVariables(plugin.variables);
				changed = changed || holds != state.isActive();
				state.setActive(holds);
				signalContextChange(profileId, state, source);
			}
		if (changed) {
			Set ids = new HashSet();
			ids.add(profileId);
			applyProfileChanges(ids, null);
		}
	}

	// an action a listener reports, as a broadcast would be
	private void handleAction(String action)
	{
		queueEvent(this, action, -1);
	}

	// an event a listener reports with its extras, as a broadcast would be
	private void handleEvent(String event, Bundle extras)
	{
		Intent intent = new Intent(event);
		if (extras != null)
			intent.putExtras(extras);
		forwardBroadcast(this, intent, -1);
	}

	// the states checked again at the time (applied with apply)
	private void scheduleCheck(long time, final boolean apply)
	{
		timerHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				checkMatchStates(-1, (int[]) null, apply);
			}
		}, Math.max(0, time - System.currentTimeMillis()));
	}

	// a running monitor does its work again; a stopped one that is wanted starts
	private void refreshMonitor(int monitor)
	{
		if (monitorStarted[monitor])
			resumeMonitor(monitor, "refresh");
		else
			startMonitor(monitor);
	}

	private boolean isMonitorReady(int monitor)
	{
		return monitorStarted[monitor];
	}

	// an event that a state context hears of: the state is checked now; true when it holds
	private boolean handleStateEvent(ActionArgs state, ExtraSource event, Bundle extras)
	{
		Logger.debug("M", "state event " + event.getCode() + " for state " + state.getCode());
		checkMatchStates(state.getCode(), true);
		return state.isActive();
	}

	// --- for other classes

	// the cells the phone was in during the last six hours, newest first: "<hh:mm> <cell id>"
	public static List<String> getCellHistory()
	{
		List<String> history = new ArrayList<>();
		synchronized (logEntries) {
			List<Long> times = new ArrayList<>((Set<Long>) logEntries.keySet());
			Collections.sort(times, Collections.reverseOrder());
			java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("HH:mm");
			for (Long time : times)
				history.add(clock.format(new java.util.Date(time)) + " " + logEntries.get(time));
		}
		return history;
	}

	// --- nested helpers

	// runs handleTimer for each timer message, on the main thread
	static class MonitorHandler extends Handler
	{
		private final MonitorService service;

		MonitorHandler(MonitorService service)
		{
			super(android.os.Looper.getMainLooper());
			this.service = service;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			service.handleTimer(msg.what);
		}
	}

	// watches a content provider; runs the callback once changes have stopped for delayMs
	static class DelayedContentObserver extends android.database.ContentObserver
	{
		private final String name;
		private final long delayMs;
		private final Runnable callback;
		private final Handler handler;

		DelayedContentObserver(Context context, String name, long delayMs, Runnable callback)
		{
			super(new Handler(context.getMainLooper()));
			this.handler = new Handler(context.getMainLooper());
			this.name = name;
			this.delayMs = delayMs;
			this.callback = callback;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			Logger.debug("M", name + ": change");
			handler.removeCallbacks(callback);
			handler.postDelayed(callback, delayMs);
		}

		void cancel()
		{
			handler.removeCallbacks(callback);
		}
	}

	// the SMS/MMS provider changed: the unread texts read again
	static class SmsObserverCallback implements Runnable
	{
		private final MonitorService service;

		SmsObserverCallback(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void run()
		{
			service.checkMonitors(true, "smsObserver");
		}
	}

	// the call log changed: the missed calls read again
	static class CallLogListener implements Runnable
	{
		private final MonitorService service;

		CallLogListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void run()
		{
			service.recordMissedCalls(true);
		}
	}

	// the clipboard changed: %CLIP takes its text
	static class ClipListener implements ClipboardManager.OnPrimaryClipChangedListener
	{
		private final MonitorService service;

		ClipListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onPrimaryClipChanged()
		{
			ClipboardManager cm = ClipboardHelper.get(service);
			android.content.ClipData clip = cm == null ? null : cm.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0)
				VariableStore.set(service, 9, String.valueOf(clip.getItemAt(0).coerceToText(service)));
		}
	}

	// a location provider's fixes
	static class LocationWatcher implements android.location.LocationListener
	{
		private final MonitorService service;

		LocationWatcher(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			service.handleLocationFix(location);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			Logger.debug("M", provider + " off");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	// the proximity sensor's change, taken after it has settled (half a second)
	static class ProximityHandler extends Handler
	{
		private final MonitorService service;

		ProximityHandler(MonitorService service)
		{
			super(android.os.Looper.getMainLooper());
			this.service = service;
		}

		void report(boolean near)
		{
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0, near ? 1 : 0, 0), 500);
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			dispatchBooleanState(service, 23, msg.arg1 == 1, true);
		}
	}

	// the USB states read a while after a USB change
	static class MatchHandler extends Handler
	{
		private final MonitorService service;
		private final Set codes;
		private final boolean check;

		MatchHandler(MonitorService service, Set codes, boolean check)
		{
			super(android.os.Looper.getMainLooper());
			this.service = service;
			this.codes = codes;
			this.check = check;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			codes.clear();
			if (active)
				codes.add(8);
			USBHandler.addConnectedCodes(service, codes);
			service.setCollectionArray(4, codes, check);
		}
	}

	// a plugin app was replaced: its conditions and events (codes) are asked again
	static class DelayedEventHandler extends Handler
	{
		private final MonitorService service;
		private final List conditions;
		private final String packageName;
		private final List events;

		DelayedEventHandler(MonitorService service, List conditions, String packageName, List events)
		{
			super(android.os.Looper.getMainLooper());
			this.service = service;
			this.conditions = conditions;
			this.packageName = packageName;
			this.events = events;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			Logger.debug("M", "plugin " + packageName + " replaced, query again");
			if (conditions != null)
				for (Object code : conditions)
					service.queryPluginsWithStateCode((Integer) code);
			if (events != null)
				for (Object code : events)
					service.queryPluginsForEvent((Integer) code, null);
		}
	}

	// a second look at the states a little after start, once the device's services are all up
	static class DelayedStart implements Runnable
	{
		private final MonitorService service;

		DelayedStart(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void run()
		{
			service.runMatchChecks();
			service.checkOffMonitors(true, null);
		}
	}

	// devices a Bluetooth LE scan (BluetoothHelper.startLeScan) finds, as msg.obj
	static class BluetoothScanHandler extends Handler
	{
		private final MonitorService service;

		BluetoothScanHandler(MonitorService service)
		{
			super(android.os.Looper.getMainLooper());
			this.service = service;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (msg.obj instanceof BluetoothDevice)
				handleScanResult(service, (BluetoothDevice) msg.obj, BluetoothDevice.DEVICE_TYPE_LE, "le");
		}
	}

	// the results of a Wi-Fi scan: kept with their time, the Wi-Fi near contexts checked
	static class WifiScanReceiver extends BroadcastReceiver
	{
		private final MonitorService service;

		WifiScanReceiver(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			long now = System.currentTimeMillis();
			List<ScanResult> results;
			try {
				results = service.wifiManager.getScanResults();
			}
			catch (SecurityException e) {
				Logger.warn("M", "scan results: " + e);
				return;
			}
			if (results != null)
				for (ScanResult r : results) {
					wifiScanResults.put(r.BSSID, r);
					wifiSeenTimes.put(r.BSSID, now);
				}
			service.wifiResultCount++;
			service.lastWifiResultTime = now;
			service.checkMatchStates(170, true);
			if (service.wifiScanState == 2 && service.allStatesChecked(170, service.wifiScanStartTime))
				service.handleWifiScanEnd();
		}
	}

	// Bluetooth discovery: devices found (and connected, which are near too), discovery done
	static class BluetoothEventReceiver extends BroadcastReceiver
	{
		private final MonitorService service;

		BluetoothEventReceiver(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				if (device != null)
					handleScanResult(service, device, BluetoothDevice.DEVICE_TYPE_CLASSIC, action);
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && service.bluetoothScanState == 2)
				service.handleBtScanEnd();
		}
	}

	// the devices connected through a Bluetooth profile (headset, A2DP, health) when the monitor starts
	static class ServiceProxyListener implements BluetoothProfile.ServiceListener
	{
		private final MonitorService service;

		ServiceProxyListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			try {
				for (BluetoothDevice device : proxy.getConnectedDevices())
					service.handleBtConnect(device, true, "proxy " + profile);
				BluetoothHelper.getAdapter(service).closeProfileProxy(profile, proxy);
			}
			catch (SecurityException e) {
				Logger.warn("M", "BT proxy: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(int profile)
		{
			Logger.debug("M", "BT proxy " + profile + " gone");
		}
	}

	// the sync settings changed: the auto-sync state read again
	static class SyncObserver implements android.content.SyncStatusObserver
	{
		private final MonitorService service;

		SyncObserver(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onStatusChanged(int which)
		{
			service.timerHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.recordMasterSyncState(true);
				}
			});
		}
	}

	// the user moved (significant motion): the checks of a user-absent round run now
	static class MotionListener extends android.hardware.TriggerEventListener
	{
		private final MonitorService service;

		MotionListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onTrigger(android.hardware.TriggerEvent event)
		{
			service.handleUserAbsentAlarm(false);
		}
	}

	// base of the receivers of plugins' answers: one answer is handled at a time
	abstract static class PluginReceiver extends BroadcastReceiver
	{
		private boolean handling = false;

		void setHandling(boolean handling)
		{
			this.handling = handling;
		}

		void finishHandling()
		{
			handling = false;
		}

		boolean isHandling()
		{
			return handling;
		}
	}

	// an event plugin's answer for a profile: satisfied fires it, with the plugin's variables
	static class EventResultReceiver extends PluginReceiver
	{
		private final MonitorService service;
		private final String trigger;
		private final ExtraSource event;
		private final int profileId;

		EventResultReceiver(MonitorService service, String trigger, ExtraSource event, int profileId)
		{
			this.service = service;
			this.trigger = trigger;
			this.event = event;
			this.profileId = profileId;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.debug("M", trigger + ": event plugin answer " + getResultCode() + " for code " + event.getCode());
			if (!isHandling() && getResultCode() == PluginInfo.RESULT_SATISFIED)
				handlePluginEvent(service, profileId, this, getResultExtras(true));
		}
	}

	// a condition plugin's answer for a profile
	static class StateResultReceiver extends PluginReceiver
	{
		private final MonitorService service;
		private final int profileId;
		private final String description;
		private final ActionArgs state;

		StateResultReceiver(MonitorService service, int profileId, String description, ActionArgs state)
		{
			this.service = service;
			this.profileId = profileId;
			this.description = description;
			this.state = state;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isHandling())
				return;
			setHandling(true);
			Logger.debug("M", description + ": condition plugin answer " + getResultCode() + " for state " + state.getCode());
			dispatchPluginUpdate(service, profileId, new PluginInfo(intent.getComponent(), getResultCode(), getResultExtras(false)), description);
			finishHandling();
		}
	}

	// tasks in priority order (lowest first), so that of two tasks setting the same thing the higher-priority one stays
	static class GroupComparator implements java.util.Comparator<Task>
	{
		@Override
		public int compare(Task a, Task b)
		{
			return Integer.compare(a.getPriority(), b.getPriority());
		}
	}

	// profiles in the order they activate: higher priority first, then by id
	static class ProfileComparator implements java.util.Comparator<Profile>
	{
		ProfileComparator(MonitorService service)
		{
		}

		@Override
		public int compare(Profile a, Profile b)
		{
			return a.getPriority() != b.getPriority() ? Integer.compare(b.getPriority(), a.getPriority()) : Integer.compare(a.getId(), b.getId());
		}
	}

	// profiles by name, as the user sees them
	static class ProfileSortComparator implements java.util.Comparator<Profile>
	{
		private final MonitorService service;

		ProfileSortComparator(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public int compare(Profile a, Profile b)
		{
			return a.getDisplayName(service).compareToIgnoreCase(b.getDisplayName(service));
		}
	}

	// a broadcast the monitor registered for, passed to it (for one profile, or for all)
	static class ReceiverDynamic extends BroadcastReceiver
	{
		private final boolean exclusive;
		private final Profile profile;
		private boolean stickyRead = false;

		ReceiverDynamic(boolean exclusive, Profile profile)
		{
			this.exclusive = exclusive;
			this.profile = profile;
		}

		// the state the sticky broadcast tells of was read when it was registered: its first delivery is no news
		void onStickyIntent()
		{
			stickyRead = true;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (stickyRead && isInitialStickyBroadcast())
				return;
			forwardBroadcast(context, intent, profile == null ? -1 : profile.getId());
			if (exclusive && isOrderedBroadcast())
				abortBroadcast();
		}
	}

	// an intent a profile's intent event (599) waits for
	static class ReceiverDynamicUser extends BroadcastReceiver
	{
		private final String key;
		private final Profile profile;

		ReceiverDynamicUser(String key, Profile profile)
		{
			this.key = key;
			this.profile = profile;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.debug("M", "user intent " + key + " for profile " + profile.getId());
			startMonitorServiceWithPid(context, intent, profile.getId());
		}
	}

	// a file or folder a profile's file event watches: a change is the event (FCHANGUM)
	static class FileWatcher extends android.os.FileObserver
	{
		private final MonitorService service;
		private final String path;
		private final int code;
		private final int profileId;

		FileWatcher(MonitorService service, String path, int code, int mask, int profileId)
		{
			super(path, mask);
			this.service = service;
			this.path = path;
			this.code = code;
			this.profileId = profileId;
		}

		// a file: its content written or it goes; a folder: anything in it made, changed, moved or deleted
		static int getWatchMask(int code, boolean isDirectory)
		{
			return isDirectory ? CREATE | MODIFY | CLOSE_WRITE | DELETE | MOVED_FROM | MOVED_TO
				: MODIFY | CLOSE_WRITE | DELETE_SELF | MOVE_SELF;
		}

		@Override
		public void onEvent(int event, String name)
		{
			String changed = name == null ? path : new File(path, name).getPath();
			forwardBroadcast(service, new Intent("net.ixletro.android.tasker.FCHANGUM").setData(Uri.parse(changed))
				.putExtra("sEventType", code), profileId);
		}
	}

	// a sensor's values into its state (and its variable, when referred to), rounded, told only when changed
	abstract static class ValueListener implements SensorEventListener
	{
		final MonitorService service;
		private final int sensor;
		private final int state;
		private final int variable;

		ValueListener(MonitorService service, int sensor, int state, int variable)
		{
			this.service = service;
			this.sensor = sensor;
			this.state = state;
			this.variable = variable;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!isValidSensorEvent(service, event, sensor, 1))
				return;
			String value = String.valueOf(Math.round(event.values[0]));
			service.setStringVarIfChanged(state, value, true, false);
			if (variable != -1 && VariableStore.isReferenced(variable) && !value.equals(VariableStore.getValue(service, variable)))
				VariableStore.set(service, variable, value);
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}
	}

	// sensor 4: light (state 24, code 103; %LIGHT)
	static class LightListener extends ValueListener
	{
		LightListener(MonitorService service)
		{
			super(service, 4, 24, 50);
		}
	}

	// sensor 5: air pressure (state 25, code 104; %PRESSURE)
	static class PressureListener extends ValueListener
	{
		PressureListener(MonitorService service)
		{
			super(service, 5, 25, 65);
		}
	}

	// sensor 6: temperature (state 35, code 180; %TEMP)
	static class TemperatureListener extends ValueListener
	{
		TemperatureListener(MonitorService service)
		{
			super(service, 6, 35, 85);
		}
	}

	// sensor 7: heart rate (state 45, code 182; %HEART)
	static class HeartRateListener extends ValueListener
	{
		HeartRateListener(MonitorService service)
		{
			super(service, 7, 45, 40);
		}
	}

	// sensor 8: humidity (state 38, code 185; %HUMIDITY)
	static class HumidityListener extends ValueListener
	{
		HumidityListener(MonitorService service)
		{
			super(service, 8, 38, 44);
		}
	}

	// sensor 9: magnetic field, its three axes (state 31, code 106) and strength (%MFIELD)
	static class MagnetListener extends ValueListener
	{
		MagnetListener(MonitorService service)
		{
			super(service, 9, 31, 59);
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!isValidSensorEvent(service, event, 9, 3))
				return;
			float[] rounded = new float[3];
			for (int i = 0; i < 3; i++)
				rounded[i] = Math.round(event.values[i]);
			String[] current = getCachedArgs(31);
			if (current == null || current.length != 3 || !current[0].equals(String.valueOf(rounded[0]))
					|| !current[1].equals(String.valueOf(rounded[1])) || !current[2].equals(String.valueOf(rounded[2])))
				dispatchSensorValues(service, 31, rounded, true);
			if (VariableStore.isReferenced(59)) {
				String strength = String.valueOf(Math.round(Math.sqrt(rounded[0] * rounded[0] + rounded[1] * rounded[1] + rounded[2] * rounded[2])));
				if (!strength.equals(VariableStore.getValue(service, 59)))
					VariableStore.set(service, 59, strength);
			}
		}
	}

	// sensor 3: proximity (state 23, code 125), near when under the sensor's range
	static class ProximityListener implements SensorEventListener
	{
		private final MonitorService service;

		ProximityListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (isValidSensorEvent(service, event, 3, 1) && service.proxHandler != null)
				((ProximityHandler) service.proxHandler).report(event.values[0] < event.sensor.getMaximumRange());
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}
	}

	// sensor 0: step counter, its count as the step event (309)
	static class StepListener implements SensorEventListener
	{
		private final MonitorService service;
		private int lastCount = -1;

		StepListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!isValidSensorEvent(service, event, 0, 1) || (int) event.values[0] == lastCount)
				return;
			lastCount = (int) event.values[0];
			forwardBroadcast(service, new Intent(STEP_ACTION).putExtra("steps", lastCount), -1);
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}
	}

	// sensor 1: accelerometer, sampled every acMSr ms: the orientation (state 19, code 120) and the gestures (event 3000)
	static class AccelListener implements SensorEventListener
	{
		private final MonitorService service;

		AccelListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!isValidSensorEvent(service, event, 1, 3) || event.timestamp - service.accelTimestamp < service.accelSampleNanos)
				return;
			service.accelTimestamp = event.timestamp;
			float x = event.values[0], y = event.values[1], z = event.values[2];
			int orientation = getOrientation(service, x, y, z, service.prefs.getFloat("accMR", 3.5f));
			if (orientation != -1)
				dispatchTypeState(service, 19, orientation, true, false);
			for (Object matcher : service.accelMatchers.values())
				((AccelMatcher) matcher).onSample(x, y, z, event.timestamp);
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}
	}

	// sensor 2: accelerometer at full rate, for the shakes (event 3001)
	static class ShakeListener implements SensorEventListener
	{
		private final MonitorService service;

		ShakeListener(MonitorService service)
		{
			this.service = service;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!isValidSensorEvent(service, event, 2, 3))
				return;
			for (Object matcher : service.accelMaxMatchers.values())
				((AccelMaxMatcher) matcher).onSample(event.values[0], event.values[1], event.values[2], event.timestamp);
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}
	}
}
