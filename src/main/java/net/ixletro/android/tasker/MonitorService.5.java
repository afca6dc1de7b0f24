package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import java.util.ArrayList;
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

// Background service that watches device events and activates or deactivates profiles.
public class MonitorService extends MyService
{
	private static final String MONITOR_LOG_TAG = "M";

	private static long staticTimestamp;

	private static Map alarmMap = new HashMap();
	static private String currentProfileName = "";
	private static long lastAlarmId = -1;

	private static volatile String lastBtState = null;

	static volatile int lastState = -1;

	private static volatile Map logEntries = new HashMap();

	private static final Object stateLock = new Object();

	private static volatile String componentPackage = "";

	private static Map activeTimers = new HashMap();

	private static final int[] colorValues = { 0, -16777216, -10066330, -5592406, -1, -3407872, -30720, -10053376, -16737844,
			-8947849 };

	// master list of watched variables
	static String[][] monitorPrefs = new String[50][];

	static Map lastFiredTimes = new HashMap();

	private static final Object activeLock = new Object();

	// per sensor: monitor index, 'when off' preference key, its default, and name
	private static final int[] sensorMonitorIndices = { 22, 0, 15, 12, 13, 16, 19, 24, 21, 17 };
	/**
	 * The sensor arrays are indexed in step by sensor index and hold ten entries each, matching
	 * sensorListeners and sensors; indices 1 and 2 share the accelerometer 'when off' key.
	 */
	private static final String[] sensorWhenOffKeys = { "stepsWhenOff", "accelWhenOff", "accelWhenOff", "proxWhenOff", "lightWhenOff",
			"pressureWhenOff", "tempWhenOff", "heartWhenOff", "humidityWhenOff", "magnetWhenOff" };
	private static final int[] sensorWhenOffDefaults = { 2, 1, 1, 1, 1, 1, 2, 2, 2, 2 };
	static final String[] sensorNames = { "STEP", "ACCEL", "SHAKE", "PROX", "LIGHT", "PRESSURE", "TEMP", "HEART", "HUMIDITY",
			"MAGNET" };

	static private boolean firstRun = true;

	long accelStartTimestamp;

	private Map dockIdsByType;

	private LinkedList activeProfiles;

	private Resources resources;

	SharedPreferences prefs;

	private long lastNetTime;

	Map eventCodes2;

	private List calListeners;
	private List activeEvents;
	private List alarmQueue;

	private List listeners = new ArrayList();

	String appName = null;

	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

	private BluetoothProfile.ServiceListener bluetoothListener = null;

	/**
	 * Sized to cover every monitor index, including the largest value in sensorMonitorIndices.
	 */
	final boolean[] needMonitor = new boolean[25];
	final boolean[] monitorRunning = new boolean[25];

	/**
	 * One flag per entry in btEventNames.
	 */
	private boolean btActive[] = new boolean[MonitorService.btEventNames.length];

	private SensorEventListener[] sensorListeners = new SensorEventListener[10];
	Sensor[] sensors = new Sensor[10];
	long accelTimestamp = -1;
	Handler proxHandler = null;
	SensorManager sensorManager = null;

	private AlarmManager alarmManager = null;

	ProfileStore profileStore = null;

	/**
	 * One pending intent and one refresh time per source, both indexed by the source number passed
	 * to refreshCalendarAlarm.
	 */
	private PendingIntent[] calRefreshIntents = new PendingIntent[DeviceIds.getSourceCount()];
	private Object calAlarmLock = new Object();
	private long[] calRefreshTimes = new long[DeviceIds.getSourceCount()];

	private PendingIntent absentIntent = null;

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

				for(TaskAction act : (List<TaskAction>)task.getActions())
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
					enterTask.setLabel(p.getTaskLabel("enter"));

					enterTasks.add(enterTask);
				}

				if(!p.hasTask(1) && p.tracksActivation())
				{
					profileStore.setModified(false);
					p.setCounter(3, 0);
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
			if(p.isSatisfied() && p.isEnabled())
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

				exitTask.setLabel(p.getTaskLabel("exit"));
				exitTasks.add(exitTask);

				// When skipCompleteEvents is set, the store is not marked and the variables are
				// not rescanned.
				if(p.tracksActivation() && !skipCompleteEvents)
				{
					profileStore.setModified(true);
					updateActiveIds();
					rescanVariables(true);
					p.setCounter(3, 0);
				}
			}
		}
		return exitTasks;
	}

	private ExtraSource buildCallExtras(int type, String number, String nameInfo)
	{
		Calendar c = DeviceIds.now();
		VariableStore.set(this, 79, number);

		VariableStore.set(this, 82, DeviceIds.formatDate(this, c));
		VariableStore.set(this, 84, DeviceIds.formatTime(c));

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
		es.setInt(0, type);
		es.setString(1, number);
		es.setString(2, nameInfo);

		return es;
	}

	private void setIntVar(int index, int v, boolean checkContexts)
	{
		setStringVarIfChanged(index, Integer.toString(v), checkContexts, false);
	}

	private void setLongVar(int index, long v, boolean checkContexts)
	{
		setStringVarIfChanged(42, Long.toString(v), checkContexts, false);
	}

	private void queryPluginsForEvent(int eventCode, Bundle eventBundle)
	{
		// Checks run in order: missing code, non-plugin code, then no profile watching the code.
		// Only a code that passes all three is broadcast.
		if(eventCode == -1)
			Logger.warn(MONITOR_LOG_TAG, "queryPluginsWithEventCode: ignoring null code");
		else if(!ButtonTypes.isPluginEvent(eventCode))
			Logger.warn(MONITOR_LOG_TAG, "queryPluginsWithEventCode: ignoring none-plugin code: " + eventCode);
		else if(!hasStateMonitor(eventCode))
			Logger.debug(MONITOR_LOG_TAG, "qpwec: no events with code " + eventCode + ", hope plugin shuts down soon...");
		else
		{
			Logger.debug(MONITOR_LOG_TAG, "queryPluginsWithEventCode: " + eventCode + " / " + ActionFilter.describe(ActionFilterType.Event, eventCode));

			List<Integer> eventList = (List<Integer>)eventCodes2.get(eventCode);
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

				Bundle pluginEventBundle = getRelevantBundle(es.getBundleSource(0), triggerDesc);

				Intent in = ActionFilter.buildIntent(this, ActionFilterType.Event, es.getCode(), null);
				if(in != null)
				{
					// The event bundle goes in first. putExtras then replaces any keys of the same
					// name with the plugin's own bundle.
					if(eventBundle != null)
						IntentExtras.addExtras(in, eventBundle);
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
		// calAlarmLock guards the calRefreshIntents and calRefreshTimes pair. A source with no
		// intent is skipped, and a zero time means no refresh is set.
		synchronized(calAlarmLock)
		{
			if(calRefreshIntents[source] != null)
			{
				if(calRefreshTimes[source] == 0)
					Logger.debug(MONITOR_LOG_TAG, "refresh next time: skipping, it's zero");
				else
				{
					Logger.debug(MONITOR_LOG_TAG, "refresh cal alarm: " + DeviceIds.getSourceName(source) + ": "
							+ DeviceIds.formatMillis(calRefreshTimes[source]) + " " + DeviceIds.formatMillisDate(this, calRefreshTimes[source]));
					AlarmHelper.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calRefreshTimes[source], calRefreshIntents[source],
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
		if(needMonitor[index])
		{
			Logger.debug(MONITOR_LOG_TAG, "checkStartStop: " + channelNames[index] + ": needMonitor: " + needMonitor[index]
					+ " want when off: " + readPrefLevel(prefKey, prefDefault, plugged) + "  plugged: " + plugged);
			if(plugged)
			{
				if(!monitorRunning[index] && readPrefLevel(prefKey, prefDefault, true) > 0)
					startMonitor(index);
			}
			else if(monitorRunning[index] && readPrefLevel(prefKey, prefDefault, false) == 0)
				stopMonitor(index, "powerChange");
		}
	}

	private void recordMissedCall(int type, String number, String extra, long date)
	{
		// Calls are recorded only while some profile watches type 147.
		if(!hasTypeMonitor(147))
			return;

		String dateS = null;
		// A bad date only loses the log text; the call is still recorded.
		try
		{
			Calendar c = DeviceIds.toCalendar(date);
			if(c != null)
				dateS = DeviceIds.formatDateTime(c);

			Logger.debug(MONITOR_LOG_TAG, "record ms from " + number + " date " + (dateS == null ? "unknown" : dateS) + " flags " + type);
		}
		catch(Exception e)
		{
			Logger.logException(MONITOR_LOG_TAG, "getDateString", e);
		}

		// The three lists are appended in step, so the same index in each refers to one call.
		calListeners.add(number);
		activeEvents.add(extra);
		alarmQueue.add(String.valueOf(type));
	}

	private void setStringVar(int index, String val, boolean checkContexts)
	{
		setStringVarIfChanged(index, val, checkContexts, false);
	}

	private void setStringVarIfChanged(int varIndex, String val, boolean checkState, boolean alwaysChange)
	{
		// Writes when forced, when no value is stored yet, or when the value differs. An equal
		// value is skipped, so no context check runs for it.
		if(alwaysChange || !hasPassThroughData(varIndex) || !monitorPrefs[varIndex][0].equals(val))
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

		if(!VariableStore.getValue(this, VariableStore.getName(varIndex)).equals(v))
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

	private void queryPluginState(int profileId, StateCondition state)
	{
		String desc = ArgHelper.getName(state.getCode());
		Bundle bundle = getRelevantBundle(state.getBundleSource(0), desc);
		Intent in = ActionFilter.buildIntent(this, ActionFilterType.Condition, state.getCode(), null);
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

	private void signalContextChange(int profileId, ConditionEvent cp, String ref)
	{
		synchronized(listeners)
		{
			Logger.debug(MONITOR_LOG_TAG, "sig context change: " + ref + ": pid: " + profileId + " cType: " + cp.getType());
			Profile profile = profileStore.getProfile(profileId);
			if(profile != null)
			{
				Logger.debug(MONITOR_LOG_TAG, "sig context change pid: " + profile.getId() +
							" cType: " + cp.getType() + " enabled: " + profile.isEnabled() + " active: " + cp.isActive());

				Object[] listenerObjs = listeners.toArray();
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
		boolean flag = ButtonTypes.supportsFlag(code) ? es.isExclusive() : false;
		int priority = resources.getIntArray(R.array.event_priority_values)[es.getPriority()];

		IntentFilter filter = new IntentFilter();
		for(String action : ButtonTypes.getActions(es))
		{
			if(action != null)
			{
				filter.addAction(action);

				// the internal SMS action also needs the system SMS broadcast
				if(Utils.getSdkVersion() >= 19 && action.equals("net.ixletro.android.tasker.SMSUM")
						&& Utils.checkPermission(this, "android.permission.RECEIVE_SMS", "MregisterIntent"))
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
	 * registered. monitorRunning is cleared up front and set true only after a successful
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
						monitorPrefs[19] = null;
				}

				if(sensorIdx == 3 && proxHandler != null)
				{
					proxHandler.removeMessages(0);
					proxHandler = null;
				}

				int monitorIdx = sensorMonitorIndices[sensorIdx];
				monitorRunning[monitorIdx] = false;

				if(start)
				{
					sensorListeners[sensorIdx] = listener;
					if(sensorIdx == 3)
						proxHandler = new ProximityHandler(this);

					if(sensorManager.registerListener(sensorListeners[sensorIdx], sensors[sensorIdx], rate))
					{
						monitorRunning[monitorIdx] = true;
						// 'When off' level 2 also needs the sensor service running. A stop
						// releases that service only if no other sensor still uses it.
						if(readPrefLevel(sensorWhenOffKeys[sensorIdx], sensorWhenOffDefaults[sensorIdx], false) == 2)
							enableSensorService();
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
			for(Integer i : (Set<Integer>)dockIdsByType.keySet())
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
		monitorPrefs[index] = val;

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
		absentIntent = PendingIntent.getBroadcast(this, 0, absentIn, PendingIntent.FLAG_CANCEL_CURRENT);

		Logger.debug(MONITOR_LOG_TAG, "start user-absent updates: " + (delay / 1000) + " secs, repeating: " + keepOnDefault);
		lastNetTime = System.currentTimeMillis() + delay;

		if(keepOnDefault)
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastNetTime, delay, absentIntent);
		else
			refreshUserAbsentAlarm();
	}

	private void addNotificationActions(Notification.Builder builder)
	{
		if(Kid.isKidApp() || !Settings.showNotificationActions(this))
			return;

		if(!FeatureCheck.hasNotificationActions())
			return;

		String receiver = IntentFactory.getBasePackage() + ".ReceiverStaticInternal";

		// Up to three task slots. Each task name goes into the data URI, so intents sharing
		// request code -1 still stay distinct per task.
		for(int i = 0; i < 3; i++)
		{
			String task = Settings.getNotificationTask(this, i);

			if(!TextUtils.isEmpty(task))
			{
				Intent in = new Intent("net.ixletro.android.tasker.MNUM");
				in.setClassName(getPackageName(), receiver);
				in.putExtra("type", 2);
				in.setData(Uri.parse("task://" + Uri.encode(task)));

				FeatureCheck.addAction(builder, R.drawable.hd_ab_av_play, task,
						PendingIntent.getBroadcast(this, -1, in, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			else if(i == 0 && !AppUtil.isExitHidden(this))
			{
				// first slot empty: offer an exit action instead
				Intent in = new Intent("net.ixletro.android.tasker.MNUM");
				in.setClassName(getPackageName(), receiver);
				in.putExtra("type", 1);
				PendingIntent pi = PendingIntent.getBroadcast(this, -1, in, PendingIntent.FLAG_UPDATE_CURRENT);

				FeatureCheck.addAction(builder, R.drawable.hd_ab_aaa_ext_io, StringLookup.get(this, 1663, new Object[0]), pi);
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
			CellMonitorHelper.releaseLock(service, "M");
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
					if(activeTimers.containsKey(at.getKey()))
						((ActiveTimer)activeTimers.get(at.getKey())).cancel();
					activeTimers.put(at.getKey(), at);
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
		if(!isEnabled(context))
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
			CellMonitorHelper.acquireLock(context, MONITOR_LOG_TAG);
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
		boolean enabled = isEnabled(context);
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
}
