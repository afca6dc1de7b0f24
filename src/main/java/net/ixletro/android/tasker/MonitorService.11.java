package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
	static float accelY;
	private static long lastTimestamp;
	private static Map alarmMap = new HashMap();
	private static String currentProfileName = "";
	private static long lastAlarmId = -1;
	static boolean active = false;

	static volatile int currentState = -1, lastState = -1;
	private static volatile String lastBtState = null;
	private static String currentName = "";
	
	private static volatile Map logEntries = new HashMap();
	private static final Object stateLock = new Object();
	private static volatile String componentClass = "", componentPackage = "";

	static Map lastLocations = new HashMap();

	private static Map activeProviders = new HashMap();
	private        Set activeProviders2 = null;

	private static volatile Boolean alarmsRegistered = false;
	private static volatile long lastSampleTime = 0;

	static Map btTriggers = new HashMap();
	private long gpsRequestTimeMs;
	long timestamp;

	/**
	 * Indexed by the sbl preference, with valid indexes 0..9.
	 */
	private static final int[] colorPalette = 
		new int[] {0, -16777216, -10066330, -5592406, -1, -3407872, -30720, -10053376, -16737844, -8947849};

	static String[][] monitorPrefs = new String[50][];

	static Map lastFiredTimes = new HashMap();

	private static boolean firstRun = true;

	private int profileCount;

	private List alarmQueue;

	private List calListeners;
	private List activeEvents;

	private List fileSources;

    private LinkedList activeProfiles;

    SharedPreferences prefs;
    Map eventCodes2;

	private List listeners = new ArrayList();

	private long lastAlarmMs = -2;
	private boolean bluetoothWatch = false;

	private String appName = null, appLabel = "";
	private int retryCount = 0;

	Location lastLocation = null;
	int cellRetryCount = 0;

	private long lastClipTime = 0;

	private ScanHelper activeSensor = null;
	private Object lastSensorEvent = null;

	private boolean cellCheckRunning = false;

	private boolean clipRegistered = false;

	private boolean alarmRefreshPending = false;

	private BroadcastReceiver screenReceiver = null;
	private BroadcastReceiver airplaneReceiver = null;
	private Handler timeoutHandler = null;

	/**
	 * Both arrays have one slot per monitor number, 0..24.
	 */
	final boolean[] monitorActive = new boolean[25];
	final boolean[] alarmEnabledB = new boolean[25];

	static boolean userPresent = true;

	private boolean[] btActive = new boolean[MonitorService.btEventNames.length];

	private ActivityManager activityManager = null;
	ContentResolver contentResolver = null;
	ProfileStore profileStore = null;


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
				if (!Settings.isExternalAccessEnabled(this)) {
					Utils.showMessage(this, 391, 1138, 1);
					ExecuteService.reportTaskFailure(this, name, null, false);	
				    Logger.error("BroadcastDecode", "external access not enabled");

				    return;
				}

				Task task = profileStore.getTask(name);
				if (task == null)
				{
					Logger.log("M", "task " + name + " doesn't exist, read actions from intent");
					task = ProfileStore.createTask();
					
					// A task is built from the bundle only when no stored task has this name. If
					// no actions can be read, the call fails.
					if (addActionsFromBundle(task, b))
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
										String key = (String)names.get(i);
										if (key == null) {
											Logger.warn("BroadcastDecode", "ignoring null var name index " + i);
											continue;
										}

										String value = (String)values.get(i);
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
			setConditionState(3, false, mirror);
			setConditionState(2, false, mirror);
		} else if (mic == 1)
			setConditionState(3, true, mirror);
		else
			setConditionState(2, true, mirror);
	}

	private static void addAlarmNameEvent(String action, Bundle b, List to) {
		for (int i = 0; i < ClockAlarmIntents.ACTIONS.length; i++)
			if (action.equals(ClockAlarmIntents.ACTIONS[i])) {
				ExtraSource es = new ExtraSource(428);
				es.setInt(0, i);
				es.setString(1,
					b.containsKey("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") ?
						b.getString("org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME") : "");
				to.add(es);
				break;
			}
	}

	private void setCurrentTask(String pkg, String cls, boolean from_accessibility) {
		synchronized (MonitorService.stateLock) {
			// The shared pair must take the component being left before appName and appLabel are
			// overwritten; swapping these steps would publish the new component as the previous
			// one. A null appName is stored as "".
			MonitorService.componentClass = appName == null ? "" : appName;
			MonitorService.componentPackage = appLabel;
		}

		appName = cls;
		appLabel = pkg;

		retryCount = 0;
		bluetoothWatch = from_accessibility;
	}

	private void applyMonitorChanges(Set changedSet, List changedIDs)
	{
		Logger.log("M", "handle monitor changes");

		boolean profilesChanged = false;
		// Snapshot taken before recalculation so the later checks can tell which monitors were
		// switched on or off.
		boolean[] monitorActivePrev = Utils.copy(monitorActive);
		int profileCountPrev = profileCount;

		recalculateMonitors("handleMonitorChanges");		

		setupAccelSensors();

		// Monitor 11 is stopped only when the profile count changed from a nonzero value.
		if ((profileCountPrev != profileCount) && (profileCountPrev > 0))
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
			if (btActive[3] || btActive[5]) {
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
		updateMonitors();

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
			refreshState(5, true);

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
		calListeners.clear();
		activeEvents.clear();
		alarmQueue.clear();

		checkSms(isBoot);

		checkMms(isBoot);

		if (isBoot)
			refreshState(147, isBoot);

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
		if (b.containsKey("charge_type") && (Utils.sdkVersion() < 19)) {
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
					CellMonitorHelper.acquireFull(this, "Tasker.UserAbsentWakelock");
				} else
					CellMonitorHelper.acquirePartial(this, "Tasker.UserAbsentWakelock");
			}
			else {
				Logger.warn("M", "couldn't start " + eventNames[4] + ", not acquiring lock");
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
					String iconResName = ProfileStore.getInstance(this).getItem(0).getIcon().getName();
					viewIcon = getResources().getIdentifier(iconResName, "drawable", null);
				}
				else
					viewIcon = R.drawable.cust_notification;
				priority = -2;
			}
			else
				viewIcon = icon;

			Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(IntentFactory.getAppLabel(this));
			if (isBoot)
				builder.setTicker(StringLookup.get(this, 144, new Object[0]));
			builder.setWhen(when);
			if (canCustomize)
				FeatureCheck.setPriority(builder, priority);
			if (doCustomNotification) {
				if (icon != 0)
					builder.setSmallIcon(icon);
				builder.setContentText(text);
				RemoteViews contentView = new RemoteViews(
					getPackageName(),
					Utils.sdkVersion() >= 16 ? R.layout.status_bar_pulldown_jb : R.layout.status_bar_pulldown_ics);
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
			builder.setContentIntent(PendingIntent.getActivity(this, 0, is, 0));
			builder.setOnlyAlertOnce(true).setOngoing(true);

			customiseNotification(builder);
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
		return Kid.isKid(context) ? ProfileStore.getInstance(context).getItem(0).getIcon().getName() : "cust_notification";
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
		if (alarmEnabledB[mon])
		{
			Logger.log("M", channelNames[mon] +  ": " + reason + ": monitor stop");
			switch (mon)
			{
			case 0:
				setMonitorZero(false);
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
				setMonitorSix(false);
				break;

			case 7:
				setProfileWatchers(false);
				fileSources.clear();
				break;

			case 8:
			    Utils.setListening(this, false, false);
				break;

			case 9:
				setMonitorNine(false);
				break;

			case 10:
				setMonitorTen(false);
				break;

			case 11:
				MyAccessibilityService.configure(0);
				break;

			case 12:
				setMonitorTwelve(false);
				break;

			case 13:
				setMonitorThirteen(false);
				break;

			case 14:
				setMonitorFourteen(false);
				break;

			case 15:
				setMonitorFifteen(false);
				break;

			case 16:
				setMonitorSixteen(false);
				break;

			case 17:
				setMonitorSeventeen(false);
				break;

			case 18:
				setMonitorEighteen(false);
				break;

			case 19:
				setMonitorNineteen(false);
				break;

			case 20:
				stopTimer(11);
				stopBtScan(true);
				break;

			case 21:
				setMonitorTwentyOne(false);
				break;

			case 22:
				setMonitorTwentyTwo(false);
				break;

			case 23:
				setMonitorTwentyThree(false);
				break;

			case 24:
				setMonitorTwentyFour(false);
				break;

            default:
				Logger.error("M", "bad monitor: " + mon);
				break;
			}

			alarmEnabledB[mon] = false;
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
			Bundle b2 = b.getBundle("eventExt");

			String action = b.getString("eventAct");
			String dataType = b.getString("eventDt");
			String origIntentName = b.getString("eventOrigIntent");
			int profileID = b.getInt("eventConID", -1);

			List events = parseSystemEvents(action, dataType, b2, profileID, origIntentName);
			Logger.log("M", "occurred event count: " + events.size());

			for (Object eo : events)
			{
				ExtraSource esFilter;
				ExtraSource es = (ExtraSource)eo;
				int eventCode = es.getCode();

				List pIDs = null;

				// An event ID of -1 sends the event to every profile registered for its code in
				// eventCodes2; otherwise only the named profile is checked.
				if (profileID == -1)
				{
                    if (hasStateMonitor(eventCode))
                        pIDs = (List)eventCodes2.get(eventCode);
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
}
