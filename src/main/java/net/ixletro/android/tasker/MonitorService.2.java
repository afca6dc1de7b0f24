package net.ixletro.android.tasker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MonitorService extends MyService { 

	static float accelX;
	private static long btEnableStart;
	private static Map alarmMap = new HashMap();
	private static String currentProfileName = "";
	private static long lastAlarmId = -1;
	static volatile int lastState = -1;
	private static volatile Map logEntries = new HashMap();
	private static volatile String componentPackage = "";
	static Map lastLocations = new HashMap();
	private static Map staticStateMap = new HashMap();
	static Map lastFiredTimes = new HashMap();

	/**
	 * These three arrays are parallel and must keep the same length. Entry i of each is passed
	 * together to setOffMonitor, so ids 0 and 15 both read the "accelWhenOff" key.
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
	final private static int[] offMonitorTypes = new int[] {
		2, 1, 1, 1, 1, 1, 2, 2, 2, 2
	};

	static boolean userPresent = true;
	private static boolean airplaneMode = false;
	private static long appCheckHoldUntil = 0;
	private static Pattern processNamePattern = null;

	private int gpsState;
	long lastCheckTime;

	private Map dockIdsByType;
	private Map classesByPackage;
	private LinkedList dynamicReceivers, dynamicReceivers2;
	private Set activeEventSet;
	
	SharedPreferences prefs;
	private Set enabledSensorSet;
	private Map conditionStates;
	private Map coolDownTimes;
	private Map intentCounts;
	Map locationMonitors;
	Map accelMatchers;
	Map accelMaxMatchers;
	Map eventCodes2;
	private List activeEvents, calListeners;

	private List listeners = new ArrayList();
	
	private String customNotificationIcon = null;
	private long lastAlarmMs = -2;
	private long lastEventId2 = -2;
	private boolean bluetoothWatch = false;
	private String appName = null, appLabel = "";
	private Set activeSet = null;
	private Set activeProviders2 = null;
	private int retryCount = 0;

	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private ScanHelper contactsObserver = null;
	private ScanHelper activeSensor = null;
	private Object lastSensorEvent = null;

	PhoneStateListenerCommon phoneStateListener = null;
	private boolean cellCheckRunning = false;
	
	private PendingIntent alarmIntent = null;
	private boolean btListening = false;
	private BroadcastReceiver screenReceiver = null;

	private Map gattCache = null;
	
	private Handler timeoutHandler = null;
	int activeLocCount = 0;
	
	private BluetoothProfile.ServiceListener bluetoothListener = null;
	
	/**
	 * stopMonitor is called for every index from 0 to 24, so every id in offMonitorIds must stay
	 * below 25.
	 */
	final boolean[] monitorActive = new boolean[25];
	private boolean[] btActive = new boolean[MonitorService.btEventNames.length];
	private CalendarSource[] calendarSources = new CalendarSource[CalendarSource.count()];
	long refreshTime = -1;

	private ActivityManager activityManager = null;
	private AlarmManager alarmManager = null;
	ContentResolver contentResolver = null;
	
	ProfileStore profileStore = null;
	private Set activeEventIds = null;

	private PendingIntent gpsPendingIntent = null;
	private long lastTimeoutTime = 0;
	private Object alarmLock = new Object();
	
	private void indexMonitors()
	{
		for (Integer id : (Set<Integer>) profileStore.getIds()) {
			int idInt = id;
	
			Profile profile = profileStore.getProfile(idInt);
			for (int i = 0; i < profile.getEventCount(); i++) {
				int subContextType = profile.getEventType(i);
				
				switch (subContextType) {
					case 0: {
						PackageComponents comps = (PackageComponents) profile.getEvent(i);
						intentCounts.put(idInt, comps);
	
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
						enabledSensorSet.add(profile.getId());
						conditionStates.put(idInt, (AlarmHelper) profile.getEvent(i));
						break;
					}
					case 2: {
						coolDownTimes.put(idInt, (ConditionTimer) profile.getEvent(i));
						enabledSensorSet.add(idInt);
						break;
					}
					case 3: {
						locationMonitors.put(idInt, (LocationCondition) profile.getEvent(i));
						break;
					}
					case 4:
					case 5:
					case 6: {
						List monList;
								
						ActionArgs args = (ActionArgs) profile.getEvent(i);
						int arg0 = args.getCode();
								
						if(hasTypeMonitor(arg0)) {
							monList = (List) dockIdsByType.get(arg0);
						} else {
							monList = new ArrayList();
							dockIdsByType.put(arg0, monList);
						}
				        args.load();
				        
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
						if(arg0 == 165) {
							for (String varName : args.getTextArgs().getNames()) {
								if(VariableStore.isVariable(varName))
									activeEventIds.add(VariableStore.getVariableId(varName));
							}
						}
						break;
					}
					case 7: {
						List monList;
						ExtraSource exSource = (ExtraSource)profile.getEvent(i);
						int arg00 = exSource.getCode();
						if (!hasStateMonitor(arg00))
						{
							monList = new ArrayList();
							eventCodes2.put(arg00, monList);
						} 
						else monList = (List) eventCodes2.get(arg00);
									
						monList.add(Integer.valueOf(idInt));
						if(arg00 == 3000) {
							// The "acrmd" value is multiplied by 1,000,000, so the default of 1200
							// becomes 1,200,000,000.
							AccelWindowMonitor awm = new AccelWindowMonitor(this, idInt, prefs.getFloat("accMR", 3.5f), (prefs.getLong("acrmd", 1200L)*1000000L), exSource.getArg(0).getString(), exSource.getArg(1).getString());
							// A matcher flagged invalid is not stored, but the profile id is still
							// in eventCodes2.
							if(!awm.invalid) 
								accelMatchers.put(idInt, awm);
						} else if(arg00 == 3001) {
							AccelMaxMonitor amm = new AccelMaxMonitor(this, idInt, exSource, prefs.getFloat("accMax", 14f));
							accelMaxMatchers.put(idInt, amm);
						} else if(arg00 == 3050) {
							String name = exSource.getArg(0).getString();
							if(VariableStore.isVariable(name)) {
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
		if(!Utils.checkPermission(this, Manifest.permission.READ_CALL_LOG, "MssCallLogging")) return;

		if (on) {
			if (activeSensor == null) {
				// Only one observer is kept at a time. A second start only logs a warning.
				activeSensor = new ScanHelper(getApplicationContext(), "CallLogObserver", 100L, new CallLogListener(this));
				contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, activeSensor);
            } else Logger.warn("M", "CallLogObserver already started");
		} else {
			if (activeSensor != null) {
				activeSensor.stop();
				contentResolver.unregisterContentObserver(activeSensor);
	     		activeSensor = null;
			} 
		}		
	}
	
	private void setPhoneMonitor(boolean start) {
        TelephonyManager tm = (TelephonyManager)SystemServices.getService(this, Context.TELEPHONY_SERVICE, "M", "sspsm"); 
	    if(tm == null) {
	    	Logger.warn("M", StringLookup.getString(this, 34, new Object[0])); 
	    	return;
	    }
	    
		if (start) {
			if(phoneStateListener == null) {
				phoneStateListener = PhoneStateListenerCommon.getInstance(this);
				
				PhoneHandler handler = new PhoneHandler(this);
				phoneStateListener.setHandler(handler);
				tm.listen(phoneStateListener, gpsState);			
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
		// btActive[7] gates the foreground app scan and btActive[6] gates the service scan.
		if(btActive[7]) {
			try {
				if(!ExecuteService.isVoiceActive() && !SceneManager.isRunning()) {

					String newApp;
					if(!Utils.isSimpleMode()) {
						newApp = null;
						String problemCandidate = null;

						Set newActiveSet = new HashSet();

						List activities = null;

					    long now = System.currentTimeMillis();

						for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
							int info_reason = info.importanceReasonCode;
							
							String info_processName = info.processName;
							
							if(info.pkgList == null) {
								Logger.debug("M", info.processName+": empty package list");
								continue;
							}
							
							// importance 100 means the process runs in the foreground
							if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
									&& info_reason==0	
									&& !info_processName.equals("system")
									&& !info_processName.contains("Service")
									&& !info_processName.equals(getPackageName())) { 

								for (String pkgName : info.pkgList) {
									String p = pkgName;
									
									boolean processNameMatched = false;
									// When the process name matches processNamePattern, the
									// process name replaces the package name. The class lookup
									// then uses that name with its first match removed.
									if(processNamePattern.matcher(info_processName).find()) {
										processNameMatched = true;
										p = info_processName;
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
										TelephonyManager tm = (TelephonyManager) SystemServices.getService(this, Context.TELEPHONY_SERVICE, "M", "cnafp");
										if(tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
											appCheckHoldUntil = now+2000;
											retryCount = 0;
											activeProviders2.add(p);
											continue;
										}
									}
									
									boolean removeProvider;

									// A package already recorded as active is kept without
									// resolving its classes again.
									if((activeProviders2 != null && activeProviders2.contains(p))) {
										removeProvider = true; 
									} else {
										Set classes = (Set) classesByPackage.get(processNameMatched
												? processNamePattern.matcher(info_processName).replaceFirst("") : p);
										
										if (classes != null) {

											if (activities == null) activities = getTopActivities();

											// first top activity of a matching class other than the current one
											Iterator j = activities.iterator();
											String className = null;
											while(j.hasNext()) {
												String candidate = ((ComponentName) j.next()).getClassName();
												if(candidate.equals(appName)) continue;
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
												removeProvider = false;
											} else if(appName!=null && className.equals(appName)) {
												removeProvider = true;
											} else {
												setCurrentTask(p, className, true);
												removeProvider = true;
												newApp = className;
											}
										} else {
											// A foreground package with no indexed classes becomes
											// the candidate. When there are several, the last one
											// seen wins.
											problemCandidate = p;
											removeProvider = true;
										}
									}
									if (removeProvider) newActiveSet.add(p);
								}
							}
						}

						// while the hold is active, keep the previous state unless a new app was found
						if(appCheckHoldUntil <= now || !bluetoothWatch || newApp != null) { 
							if(newApp == null) {
								// newActiveSet holds package names, and it is compared here
								// against appLabel.
								if(!newActiveSet.contains(appLabel)) {
									activeProviders2 = newActiveSet;

									if(problemCandidate != null) {
										String candidateClass = getTopActivityClass(problemCandidate);
										
										if(appName == null || !appName.equals(candidateClass)) {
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
										
										if(appName == null || !a.equals(appName)) {
											setCurrentTask(p, a, false);
											newApp = a;
										}
									}
								}
							} else {
								activeProviders2 = newActiveSet;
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
		if(btActive[6]) {
			if(hasLostService()) {
				if(Utils.isSimpleMode()) {
					label = appLabel == null ? "" : appLabel; 
				} else {
					// When a started service appeared or vanished, the current app name, or "" if
					// there is none, is passed on in place of a missing result.
					if(topActivity == null) 
						topActivity = appName == null ? "" : appName;
					label = null;
				}
			} else label = null;
		} else {
			// Clearing activeSet makes the next hasLostService call start from an empty set, so
			// every started service counts as new.
			activeSet = null;
			label = null;
		}
	
		return checkAppChange(label, topActivity, true);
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

		for (Integer idObj : (Set<Integer>) VariableStore.getNeeded()) { 
			int id = idObj;
			if(VariableStore.isNeeded(id)) neededChanges = true;

			if(sb.length()>0) sb.append(" ");
			sb.append(VariableStore.getName(id));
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
	private boolean hasLostService() {
		boolean changed = false;
		Set oldActiveSet;
		
		if(activeSet == null) oldActiveSet = new HashSet();
		else oldActiveSet = activeSet;

		activeSet = new HashSet();
		
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(99); 
		
		for (ActivityManager.RunningServiceInfo next : serviceList) {
			String newPc = next.service.getPackageName();
			String newCn = next.service.getClassName();
			
			if(next.started) {
				
				ComponentName newComp = new ComponentName(newPc, newCn);
				activeSet.add(newComp);
				if(!oldActiveSet.contains(newComp)) { 
					changed = true;
				}
			}
		}

		if(!changed) {
			
			Iterator it = oldActiveSet.iterator();
			while(it.hasNext()) {
				ComponentName cn = (ComponentName)it.next();
				if(!activeSet.contains(cn)) {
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
			for (Iterator i2 = tasks.iterator(); i2.hasNext();) {
				ActivityManager.RunningTaskInfo nt2 = (ActivityManager.RunningTaskInfo) i2.next();
				ComponentName cn2 = nt2.topActivity;
				if (cn2 != null) {
					// String.replace takes its text literally, so "$" here is a plain character
					// and not a regex anchor.
					ComponentName cn = new ComponentName(cn2.getPackageName(), cn2.getClassName().replace("NavigationActivity$", "DestinationActivity")); 
					activities.add(cn);
				}
			}
		}
		
		return activities;
	}
	
	private void setOffMonitors(boolean on) {
		for(int i=0; i<offMonitorIds.length; i++)
			setOffMonitor(offMonitorIds[i], offMonitorPrefKeys[i], offMonitorTypes[i], on); 
	}
	
	private int getNotificationIconId() {

		String iconName = null;

		if(customNotificationIcon == null) {
			// The "ipn" id is turned into a name once and then removed, so later calls fall back
			// to "cust_notification". commit() writes synchronously.
			if(prefs.contains("ipn")) {
				int id = prefs.getInt("ipn", -1);
				
				String n = IconNames.nameForId(id);
				iconName = n == null ? null : n;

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
						IntentFactory.getHostPackage()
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
		Iterator it = coolDownTimes.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			ConditionTimer timeCon = (ConditionTimer)entry.getValue();
			if(timeCon.checkDue())
				dispatchCheck(((Integer)entry.getKey()).intValue(), timeCon, "checkMatchTDD");
		}
		
		it = conditionStates.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			AlarmHelper timeCond = (AlarmHelper)entry.getValue(); 
			boolean wasActive = timeCond.wasActive(this);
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
					dispatchCheck(conId, timeCond, "checkMatchTDT");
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
		
		setStateFlag(41, nfcActive, init);
	}
	
	private void scheduleNextAlarm() { 
		// Any earlier alarm is cancelled first, so none remains set when no next time is found.
		cancelTimeAlarm();

		synchronized(alarmLock) {
			Calendar soonestTime = CalendarSource.now();
			// This two-year time stands in until the first enabled condition gives an earlier one.
			soonestTime.add(Calendar.YEAR, 2); // default to two years in future

			boolean newEventSet = false;

			Iterator it = enabledSensorSet.iterator();
			Calendar startTime = CalendarSource.now();
			while (it.hasNext()) {
				int actConId = ((Integer) it.next()).intValue();

				Calendar time = AlarmHelper.nextOccurrence(this, startTime,
						(AlarmHelper) conditionStates.get(Integer.valueOf(actConId)), 0, 0);
				Calendar occurTime2 = time.getTimeInMillis() < soonestTime.getTimeInMillis() ? time
						: soonestTime;

				soonestTime = occurTime2;

				newEventSet = true;
			}

			if (newEventSet) {

				if ((soonestTime.getTimeInMillis() - System.currentTimeMillis()) < 0) {
					Logger.debug("M", "bug: trying to set alarm in the past "
							+ soonestTime.getTimeInMillis() + "/"
							+ System.currentTimeMillis()
							+ ", defaulting to 20 seconds in future");

					Calendar soonestTime2 = CalendarSource.now();
					soonestTime2.roll(Calendar.SECOND, 20);
					soonestTime = soonestTime2;
				}

				Intent intent = new Intent(this, ReceiverStaticInternal.class);
				intent.setAction("net.ixletro.android.tasker.ALARUM");
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
				// code and action.
				gpsPendingIntent = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				lastTimeoutTime = soonestTime.getTimeInMillis();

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
		
		setStateFlag(43, saving, init);
	}
	
	private void cancelTimeAlarm() {
		// gpsPendingIntent and lastTimeoutTime are cleared together under alarmLock, so readers
		// never see one set without the other.
		synchronized (alarmLock) {
			if (gpsPendingIntent != null) {
				Logger.debug("M", "AC cancel time alarm");
				alarmManager.cancel(gpsPendingIntent);
				gpsPendingIntent = null;
				lastTimeoutTime = 0;
			}
		}
	}

	private void recordDeviceIdleState(boolean init) {
		boolean idle = false;
		if(PowerState.hasIdleApi())
			idle = PowerState.isDeviceIdle(PowerState.getPowerManager(this));
		else
			Logger.error("M", "recordDeviceIdleState: no API");

		setStateFlag(47, idle, init);
	}
	
	private void tidyUp() {
		Logger.debug("M", "tidyup");		
		
		updateUsbHandler(true);
		updateAssistHandler(true);
		setWebSearchEnabled(true);

		for(Integer id: (Set<Integer>) ButtonTypes.getButtonIds()) 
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
        
        activeEventSet.clear();
        Logger.debug("M", "destroy cals");
		clearCalendarSources();

		btListening = false;
		
		Logger.debug("M", "tidy up done");
	}			
	
	final void recordMasterSyncState(boolean init) {
		setStateFlag(44, ContentResolver.getMasterSyncAutomatically(), init);
	}
	
}
