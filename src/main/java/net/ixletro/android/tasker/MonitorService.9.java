package net.ixletro.android.tasker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MonitorService extends MyService {

	static float sensorLowValue;
	static float sensorHighValue;

	private static long btEnableStart;
	private static long btEnableDuration;

	private static Map profileBundles = new HashMap();

	private static String currentProfileName = "";
	static volatile int lastState = -1;
	private static volatile Map logEntries = new HashMap();

	static Map btTriggers = new HashMap();
	static Map cachedStates = new HashMap();
	static Map cachedValues = new HashMap();
	private static final int[] colorPalette = {
		0, -16777216, -10066330, -5592406, -1,
		-3407872, -30720, -10053376, -16737844, -8947849,
	};

	static Map stateCache = new HashMap();

	private static final String[] btEventNames = {
		"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN", "APP-SERV", "APP-FORE", "MEDIA-HELD"
	};

	private static final Object activeLock = new Object();

	/**
	 * offMonitorIds, offMonitorPrefKeys, offMonitorTypes and sensorNames are parallel arrays of 10
	 * entries. Keep their order and length in step with each other and with sensors and
	 * sensorListeners.
	 */
	private static final int[] offMonitorIds = new int[]{
		22, 0, 15, 12, 13, 16, 19, 24, 21, 17
	};

	private static final String[] offMonitorPrefKeys = new String[]{
		"stepsWhenOff", "accelWhenOff", "accelWhenOff",
		"proxWhenOff", "lightWhenOff",
		"pressureWhenOff", "tempWhenOff",
		"heartWhenOff", "humidityWhenOff", "magnetWhenOff"
	};
	private static final int[] offMonitorTypes = new int[]{
		2, 1, 1, 1, 1, 1, 2, 2, 2, 2
	};

	static final String[] sensorNames = new String[]{
		"STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY", "MAGNET"
	};

	// ids of the currently active profiles
	private static LinkedList activeProfileIds = new LinkedList();

	private static boolean firstRun = true;

	static boolean userPresent = true;

	private static Pattern processNamePattern = null;

	private long lastRefreshServices;
	private int checkCount;
	private Handler timerHandler;

	long lastSensorUpdate;
	long scanStartTime;
	long scanEndTime;

	private Map dockIdsByType;
	private List fileSources;
	private LinkedList activeProfiles;
	private Map classesByPackage;
	private HashMap btDeviceMatchers;
	private LinkedList dynamicReceivers;
	private LinkedList dynamicReceivers2;
	private Set activeEventSet;

	LinkedList pendingIntents;

	SharedPreferences prefs;

	private Set enabledSensorSet;
	private Map conditionStates;
	private Map coolDownTimes;
	private Map intentCounts;

	Map locationMonitors;
	Map accelMatchers;
	Map accelMaxMatchers;
	Map eventCodes2;

	private List calListeners;
	private List activeEvents;
	private List alarmQueue;

	long lastBootTime;

	private List listeners = new ArrayList();

	private long lastAlarmMs = -2L;
	private long lastSensorEvent2 = -2L;

	private String appName = null;

	Location lastLocation = null;
	int cellRetryCount = 0;

	private long burstMs = 0L;

	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private boolean clipRegistered = false;

	private boolean alarmRefreshPending = false;

	private BroadcastReceiver screenReceiver = null;

	private int wifiScanState = 0;

	private BroadcastReceiver airplaneReceiver = null;

	private int[] monitorCodes = {5, 1, 2, 3, 20};

	final boolean[] monitorWanted = new boolean[25];
	final boolean[] monitorActive = new boolean[25];

	/**
	 * Sized from btEventNames, so each state index matches its name's index.
	 */
	private boolean[] btEventStates = new boolean[MonitorService.btEventNames.length];
	private CalendarSource[] calendarSources = new CalendarSource[CalendarSource.getSourceCount()];
	private SensorEventListener[] sensorListeners = new SensorEventListener[10];
	Sensor[] sensors = new Sensor[10];

	long lastAccelTime = -1L;

	Handler alarmHandler = null;

	SensorManager sensorManager = null;

	private ActivityManager activityManager = null;
	private AlarmManager alarmManager = null;
	ContentResolver contentResolver = null;
	LocationManager locationManager = null;
	ProfileStore profileStore = null;

	private Set activeEventIds = null;

	private PendingIntent pendingAlarmIntent = null;
	private long nextRefreshTime = 0L;
	private Object alarmLock = new Object();

	private PendingIntent absentIntent = null;
	private Object absentLock = new Object();

	private Map callMap = null;
	private Map pendingEventFlags = null;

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
				final Bundle actionBundle = (Bundle) Utils.getBundleItem(logPrefix, bunBundle, key,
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
						if (!ActionArgs2.isKnownCode(actionCode)) {
							Logger.error(logPrefix, "unknown action code: " + actionCode);
							return false;
						}
						if ( ActionArgs2.isDeprecated(actionCode)) {
							Logger.error(logPrefix, "deprecated action code: " + actionCode);
							return false;
						}
						if ( !ActionArgs2.isExternalAllowed(actionCode)) {
							Logger.error(logPrefix, "action barred from external calls: " + actionCode);
							return false;
						}
						final String actionName = ActionArgs2.getName(actionCode);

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
									final int argType = ActionArgs2.getArgType(actionCode, a - 1);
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
													action.setAppArg(a - 1, argParts[0], argParts[1], "-");
												}
											} else if (argString.startsWith("icn:")) {
												Logger.error("BroadcastDecode", "unhandled arg type: icon");
												argDecodeOk = false;
												break;
											} else {
												action.setStringArg(a - 1, argString);
											}
										} else if (actualClass == Integer.class) {
											action.setIntArg(a - 1, (Integer) argObject);
										} else if (actualClass == Boolean.class) {
											action.setBoolArg(a - 1, (Boolean) argObject);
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
				checkProfile.isActive() &&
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
			RunLog.logProfileRun(this, prefs, RunKind.Instant, profile);

			// Flags, variables and sensor use are refreshed only for profiles that need state
			// tracking.
			if (profile.needsStateTracking()) {
				profileStore.markChanged(false);
				recordActiveProfilesVar();
				rescanVariables(true);
				updateFlags("checkInstantActivation");
				disableSensorServiceIfUnused();
				profile.updateStatus(3, 0);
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
			conditionStates = new HashMap();
			intentCounts = new HashMap();
			locationMonitors = new HashMap();
			coolDownTimes = new HashMap();
			btDeviceMatchers = new HashMap();
			// On restricted platforms this map is never created and stays null.
			if (!Utils.isRestrictedPlatform())
				classesByPackage = new HashMap();

			activeEventIds = new HashSet();
			fileSources = new ArrayList();
			accelMatchers = new HashMap();
			accelMaxMatchers = new HashMap();
			activeProfiles = new LinkedList();
			enabledSensorSet = new HashSet();
			eventCodes2 = new HashMap();
			dockIdsByType = new HashMap();

			dynamicReceivers = new LinkedList();
			dynamicReceivers2 = new LinkedList();

			activeEventSet = new HashSet();

			// These collections are created only on the first init, so later inits keep their
			// contents.
			if (isFirstInit) {
				callMap = new HashMap();
				pendingEventFlags = new HashMap();
				calListeners = new ArrayList();
				activeEvents = new ArrayList();
				alarmQueue = new ArrayList();
				pendingIntents = new LinkedList();
			}

			Logger.log("M", "scan data");

			indexMonitors();

			lastRefreshServices = 0L;

			pruneLastActive();

			Logger.log("M", "done cals");

			activityManager = (ActivityManager) SystemServices.getService(this, Context.ACTIVITY_SERVICE, "M", "init");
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

				registerReceivers();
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
					locationManager = (LocationManager) SystemServices.getService(this, Context.LOCATION_SERVICE, "M", "init");
					if (locationManager == null) {
						Logger.error("M", StringLookup.getString(this, 1871, new Object[0]));
					} else {
						pruneInactiveTasks();
					}
					Logger.log("M", "got locs");
				}
			} catch (Exception e) {
				Logger.error("M", "init: exception from loc setup: " + e.toString());
			}

			Logger.log("M", "sensor");

			setupAccelSensors();

			Logger.log("M", "pen var");

			recordActiveProfilesVar();
		} else {
			Logger.warn("M", "not starting due to failed config read");
			shutdown(this);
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
		return lastAlarmMs < 0L ? String.valueOf(lastAlarmMs) : CalendarSource.formatTime(lastAlarmMs);
	}

	private void initCalendarSources() {
		if (hasMonitorType(5)) {
			for (int s = 0; s < CalendarSource.getSourceCount(); s++) {
				if (CalendarSource.isAvailable(getPackageManager(), s)) {
					calendarSources[s] = new CalendarSource(contentResolver, s);
					Logger.log("M", "have calendar source: " + CalendarSource.getSourceName(s));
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
		setListVariable(67, ids);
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
			setListVariable(66, ids);
		} catch (StackOverflowError soe) {
			Logger.warn("M", "recordProfilesActive: caught infinite recursion setting %PACTIVE");
		}

		try {
			recordListVariable(28, ids, true);
		} catch (StackOverflowError soe) {
			Logger.warn("M", "recordProfilesActive: caught infinite recursion recording active profiles");
		}

	}

	private void registerBroadcastFilters() {
		final IntentFilter eventIntentFilter;
		eventIntentFilter = new IntentFilter();

		if (VariableStore.isAllowed(60)) {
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
			if (IntentFactory.hasAction(getPackageManager(), PhantomConstants.PACKAGE_NAME)) {
				Logger.log("M", "add phantom listener");
				eventIntentFilter.addAction(PhantomConstants.ACTION_NAME);
			}
			eventIntentFilter.addAction("com.android.music.metachanged");
			eventIntentFilter.addAction("com.android.music.playstatechanged");
			eventIntentFilter.addAction("com.android.music.playbackcomplete");
		}
		if (VariableStore.isAllowed(39)) {
			eventIntentFilter.addAction("android.location.PROVIDERS_CHANGED");
		}

		if (VariableStore.isAllowed(90)) {
			eventIntentFilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_ENTER_DESK_MODE);
			eventIntentFilter.addAction(UiModeManager.ACTION_EXIT_DESK_MODE);
		}


		// Actions already in activeEventSet are left out so they are not received twice.
		if (VariableStore.isAllowed(63) && !activeEventSet.contains("net.ixletro.android.tasker.NNORUM")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.NNORUM");
		}

		// Besides its variable, this action is also wanted on restricted platforms when
		// btEventStates[7] (APP-FORE in btEventNames) is set.
		if ((VariableStore.isAllowed(103) ||
				(Utils.isRestrictedPlatform() && btEventStates[7])
		) && !activeEventSet.contains("net.ixletro.android.tasker.NWINNY")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.NWINNY");
		}

		if (VariableStore.isSmsWanted() && !activeEventSet.contains("net.ixletro.android.tasker.SMSUM")) {
			eventIntentFilter.addAction("net.ixletro.android.tasker.SMSUM");
			// The system SMS broadcast is added only from SDK 19 on and only with the RECEIVE_SMS
			// permission.
			if (Utils.getSdkInt() >= 19) {
				if (Utils.hasPermission(this, Manifest.permission.RECEIVE_SMS, "MregisterIntent2")) {
					eventIntentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
				}
			}
		}
		eventIntentFilter.setPriority(999);

		registerFilter(eventIntentFilter, false, -1);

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
		if (VariableStore.isAllowed(78)) {
			final TelephonyManager tm = (TelephonyManager) SystemServices.getService(this,
					Context.TELEPHONY_SERVICE, "M", "checkTelChange");
			if (tm != null) {
				final String operator = tm.getNetworkOperatorName();
				// The variable is written only when the operator name has changed.
				if (!operator.equals(VariableStore.getValue(this, 78))) {
					VariableStore.setValue(this, 78, operator);
				}
			}
		}
	}

	private void queryAllStatePlugins() {
		for (Integer n : (Set<Integer>) dockIdsByType.keySet()) {
			int e = n.intValue();
			if (ArgHelper.isStatePlugin(e)) {
				Logger.log("M", "queryAllStatePlugins: " + e + " / " +
						ActionFilter.getLabel(ActionFilterType.Condition, e));
				queryStatePlugin(e);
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
			Utils.showToast(this, 1169, new Object[0]);
		}

		return (sensorManager != null);
	}

	private void scheduleRefreshAlarm() {

		synchronized (alarmLock) {
			if (pendingAlarmIntent != null) {
				// A zero time means there is no refresh to schedule. Nothing is scheduled either
				// while pendingAlarmIntent is null.
				if (nextRefreshTime == 0L) {
					Logger.log("M", "refresh next time: skipping, it's zero");
				} else {
					final String logPrefix = "M/refreshTime";
					Logger.log("M", "refresh next time: " + CalendarSource.formatTime(nextRefreshTime));
					AlarmHelper.schedule(alarmManager,
							AlarmManager.RTC_WAKEUP,
							nextRefreshTime,
							pendingAlarmIntent,
							AlarmHelper.buildIntent(this, firstRun),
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
					boolean wantMotion = Settings.isMotionDetectEnabled(this);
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
						setUserAbsentAlarm(intervalMs, true);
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
			if (!isInteractive()) {
				// Timer 8 replaces timer 4 only if timer 4 was running, and only while the user is
				// absent and the screen is not interactive.
				if (stopTimer(4)) {
					startTimer(8);
				}
			}
		}
	}
}
