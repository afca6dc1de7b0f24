package net.ixletro.android.tasker;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 Long running service that monitors events and conditions and runs the tasks
 of user defined profiles.
 */

public class MonitorService extends MyService {

	private long lastEventId2 = -2;
	private String appName = null;
	private String lastPackage = null;

	long lastBootTime;

	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

	// set once the monitor flags are initialized
	private boolean btListening = false;

	private static Map alarmMap = new HashMap();
	private static String currentProfileName = "";
	static volatile int lastState = -1;
	private static volatile String componentPackage = "";
	private static volatile Boolean alarmsRegistered = false;
	// profile id to last fired time
	static Map lastFiredTimes = new HashMap();
	private static final Object activeLock = new Object();

	private Set activeEventSet;
	private Resources resources;
	private boolean[] btActive = new boolean[MonitorService.btEventNames.length];
	ProfileStore profileStore = null;
	private LinkedList activeProfiles;
	final boolean[] monitorActive = new boolean[25];
	ContentResolver contentResolver = null;
	private LinkedList dynamicReceivers2;
	private long gpsRequestTimeMs;
	private List listeners = new ArrayList();
	private List activeEvents;
	private List calListeners;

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
			es.setString(0, s);
			int catCount = 0;
			if (!Utils.isEmpty((Collection) intent.getCategories())) {
				for (String category : intent.getCategories()) {
					int catCode = ActionArgs2.categoryCode(category);
					if (catCode == -1) catCode = 0;

					// Only the first two categories are stored, in slots 1 and 2; the rest are
					// counted but dropped. An unknown category is stored as 0.
					if (catCount < 2) es.setInt(catCount + 1, catCode);

					catCount++;
				}
			}

			s = intent.getScheme();
			if (s == null) s = "";
			es.setString(3, s);

			s = intent.getType();
			if (s == null) s = "";
			es.setString(4, s);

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
				// activeEventSet holds each action once, however many receivers use it.
				if (!activeEventSet.contains(action)) {
					activeEventSet.add(action);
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
		handleBooleanState(49, isOn, true);
	}

	private void handlePenInsertEvent(Bundle eb, boolean afterRescan) {
		// arg is true if pen removed, false otherwise
		boolean isOn = !eb.getBoolean("penInsert");
		handleBooleanState(48, isOn, afterRescan);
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
				Utils.showMessage(this, ResStrings.get(this, 1975, new Object[0]),
						Utils.format(ResStrings.get(this, 1592, new Object[0]), new Object[]{name}), 0);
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
							p.setStat(3, 0);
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

		// The class is looked up as an event first, then as a condition. Only event plugins
		// receive the bundle.
		int code = ActionFilter.codeFor(ActionFilterType.Event, null, className);
		if (code == -1) {
			code = ActionFilter.codeFor(ActionFilterType.Condition, null, className);
			if (code == -1) {
				Logger.warn("M", "queryPluginsWithCode: class: " + className + ": unknown class");
			} else {
				queryPluginsWithStateCode(code);
			}
		} else {
			queryEventPlugins(code, b);
		}

	}

	private static void addClassExtras(String className, Bundle b, List es) {
		for (int i = 0; i < PluginClassTable.classNames.length; i++) {
			if (className.equals(PluginClassTable.classNames[i])) {
				ExtraSource esAdd = new ExtraSource(447);
				// Slot 0 holds the class's table index. Only the first match is used, and no match
				// adds nothing.
				esAdd.setInt(0, i);

				String extra = PluginClassTable.intExtraKeys[i];
				// A missing int extra leaves slot 1 unset, but the source is still added.
				if (b.containsKey(extra)) esAdd.setInt(1, b.getInt(extra));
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
						esAdd.setString(2, sb.toString());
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
				esAdd.setInt(0, i);
				outList.add(esAdd);
				break;
			}
		}
	}

	private void stopProfiles(List toStop, ProfileStore ps) {

		List stillActive = new LinkedList();
		for (Integer i : (Set<Integer>) profileStore.getProfileIds()) {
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
				if (ActionArgs2.isDeduplicated(code)) {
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
								VariableStore.process(this, action.getArg(0).getValue());
								break;
							case 547:
								ExecuteService.runWithTarget(this, action.getTarget(), action, false, varBundle);
								break;
							case 888:
							case 890:
								ExecuteService.runAction(this, action, false, varBundle);
								break;
						}
					}
				} else {
					ExecuteService.queueTask(this, scrap,
							(activeAreFirst) ? 1 : 0,
							-1, scrap.getPriority(), null, null, (task.hasCaller()) ? task.getCaller() : null,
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
					for (int i = 0; i < p.getConditionCount(); i++) {
						Condition c = p.getCondition(i);
						switch (c.getType()) {
							case 0:
								// An app condition stays active if either the app monitor or one
								// of the two btActive sources (6, 7) is running.
								if (!monitorActive[5] &&
										!btActive[6] &&
										!btActive[7]) {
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
								boolean network = ((LatLongUtil) c).usesNetwork() && monitorActive[2];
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
		List toStop = collectExitTasks(profileStore, activeProfiles, stoppedProfileIds, false,
				needToRestoreIds);
		List taskList = tasksForProfileIds(stoppedProfileIds);
		List toStart = collectEntryTasks(showTaskProfiles, reasonBundles, s);
		Task restoreTask = collectPendingEvents(false);
		if (restoreTask != null) {
			Logger.debug("M", "RESTORE: " + restoreTask.describe(resources));

			// The restore task is tied to a profile only when exactly one profile needs restoring,
			// that profile still exists and it has a restore.
			if (needToRestoreIds.size() == 1) {
				int needToRestoreId = (Integer) needToRestoreIds.get(0);

				if (profileStore.hasProfile(needToRestoreId)) {
					Profile p = profileStore.getProfile(needToRestoreId);
					if (p.hasRestore())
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
				task.setVariables((Bundle) null);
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



}
