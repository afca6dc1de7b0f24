package net.ixletro.android.tasker;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
	private static long lastScreenTime;
	// mount counts by data string
	static private Map alarmMap = new HashMap();
	private static String currentProfileName = "";
	private static long lastAlarmId = -1L;
	static boolean active = false;
	static volatile int currentState = -1;
	private static String currentName = "";
	static volatile int lastState = -1;
	private static volatile Map logEntries = new HashMap();
	private static volatile String componentClass = "";
	private static volatile String componentPackage = "";
	private static String lastLocationProvider = null;
	private static String lastCellInfo = null;
	private static boolean cellChangedFlag = false;

	// monitors stopped when the screen goes off, unless their preference says to keep them running
	static private final int[] offMonitorIds = {22, 0, 15, 12, 13, 16, 19, 24, 21, 17};
	/**
	 * Parallel to offMonitorIds and offMonitorTypes: entry f of each array describes the same
	 * monitor, so all three must keep the same length and order. Ids 0 and 15 both read
	 * "accelWhenOff", so one preference controls both.
	 */
	static private final String[] offMonitorPrefKeys = {"stepsWhenOff",
														"accelWhenOff",
														"accelWhenOff",
														"proxWhenOff",
														"lightWhenOff",
														"pressureWhenOff",
														"tempWhenOff",
														"heartWhenOff",
														"humidityWhenOff",
														"magnetWhenOff"
	};
	/**
	 * The type passed to offMonitorMode for the matching entry in offMonitorIds.
	 */
	static private final int[] offMonitorTypes = {2, 1, 1, 1, 1, 1, 2, 2, 2, 2};

	long lastBootTime;
	private Map dockIdsByType;
	private LinkedList activeProfiles;
	SharedPreferences prefs;
	private Set enabledSensorSet;
	private Map intentCounts;
	private List calListeners;
	private List alarmQueue;
	private List eventQueue;
	long lastAccelTime;
	private List listeners = new ArrayList();
	private String customNotificationIcon = null;
	private long lastAlarmMs = -2L;
	private boolean bluetoothWatch = false;
	private String appName = null;
	private String appLabel = "";
	private Set activeSet = null;
	private ScanHelper contactsObserver = null;
	private Object lastSensorEvent = null;
	PhoneStateListenerCommon phoneStateListener = null;
	private boolean cellCheckRunning = false;
	private PendingIntent alarmIntent = null;
	private boolean clipRegistered = false;
	private boolean alarmRefreshPending = false;
	/**
	 * Indexed by monitor id, so every id in offMonitorIds, up to 24, must be below 25.
	 */
	final boolean[] monitorActive = new boolean[25];
	ProfileStore profileStore = null;
	private Set activeEventIds = null;
	private boolean running = false;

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
				       notText2 = extras.getString("notOtherText"),
				       notCat = extras.getString("notCat");
				Logger.info("M", "xxx:notifypackage: " + notificationPackage);
				Logger.info("M", "xxx:notifycat: " + notCat);
				ExtraSource extraSource = new ExtraSource(464);
				extraSource.setArg(0, notificationPackage, null, IntentFactory.getAppLabel(getPackageManager(), notificationPackage));
				extraSource.setArg(1, notTitle);
				extraSource.setArg(2, notText);
				extraSource.setArg(3, notShortText);
				extraSource.setArg(4, notText2);
				extraSource.setArg(5, notCat);
				contextEvents.add(extraSource);
			} else if(action.equals("net.ixletro.android.tasker.NNORUM")) { // notification posted
				String notificationPackage = extras.getString("pkg"),
					   notificationClass = extras.getString("cls"),
					   notTitle = extras.getString("android.title"),
					   notText = extras.getString("android.text"),
					   notShortText = extras.getString("android.subText"),
					   notText2 = extras.getString("notOtherText"),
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
				// A notification with no title raises no event.
				if(TextUtils.isEmpty(notTitle)) {
					Logger.info("M", "ignoring notification with empty title");
					return contextEvents;
				}
				extraSource.setArg(0, notificationPackage, notificationClass, IntentFactory.getAppLabel(getPackageManager(), notificationPackage));
				extraSource.setArg(1, notTitle);
				extraSource.setArg(2, notText);
				extraSource.setArg(3, notShortText);
				extraSource.setArg(4, notText2);
				extraSource.setArg(5, notCat);
				extraSource.setArg(6, isNew);
				contextEvents.add(extraSource);
				if(notTitle == null)
					VariableStore.clearBuiltIn(this, 63);
				else
					VariableStore.setBuiltIn(this, 63, notTitle);
			} else if(action.equals("android.intent.action.DREAMING_STARTED")) {
				setState(34, true, true);
			} else if(action.equals("android.intent.action.DREAMING_STOPPED")) {
				setState(34, false, true);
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
				if(VariableStore.isBuiltInUsed(39)) {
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
				setState(42, SystemServices.getCurrentUserId(this), true);
			} else if(action.equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
				recordDeviceIdleState(true);
			} else if(action.equals("android.os.action.POWER_SAVE_MODE_CHANGED")) {
				recordPowerSaveState(true);
			} else if(action.equals("android.intent.action.USER_BACKGROUND")) {
				setState(42, -1, true);
			} else if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
				String phoneNumber = extras.getString("android.intent.extra.PHONE_NUMBER");

				// An empty or missing number is stored as "x", so the state is never empty.
				setState(30, TextUtils.isEmpty(phoneNumber) ? "x" : phoneNumber, true);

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
				extraSource.setArg(0, assistPackage, "", "");
				contextEvents.add(extraSource);
			} else if(action.equals("android.nfc.action.ADAPTER_STATE_CHANGED")) {
				if(extras != null && extras.containsKey("android.nfc.extra.ADAPTER_STATE")) {
					int state = extras.getInt("android.nfc.extra.ADAPTER_STATE");
					// only the settled on / off states
					if(state == 3 || state == 1) {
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
				// detection is supported and timer 7 runs. The caption event below is still sent
				// for other windows.
				if(fullScreen && Utils.isWindowDetectionSupported() && isTimerRunning(7)) {
					String cls = extras.getString("cls"),
						   pkg = extras.getString("pkg");
					Logger.info("M", "new window class: " + cls + " / " + pkg);
					// System UI windows do not replace the remembered foreground app.
					if(!"com.android.systemui".equals(pkg)) {
						appLabel = pkg;
						appName = cls;

						// Profiles keyed in intentCounts are re-evaluated only when checkCellInfos
						// reports a change.
						if(checkCellInfos(pkg, cls)) {
							applyProfileChanges(intentCounts.keySet(), null);
						}
					}
				}
				String captions[] = extras.getStringArray("strgns");
				boolean absent = Utils.isEmpty((Object[])captions);
				if(hasStateMonitor(463)) {
					ExtraSource extraSource = new ExtraSource(463);
					// Only the first caption is used, or "" when there is none.
					extraSource.setArg(0, absent ? "" : captions[0]);
					extraSource.setArg(1, fullScreen ? 2 : 1);
					contextEvents.add(extraSource);
				}

				if(VariableStore.isBuiltInUsed(103)) {
					if(absent)
						VariableStore.clearBuiltIn(this, 103);
					else
						VariableStore.setBuiltIn(this, 103, captions[0]);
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
				extraSource.setArg(0, captions.length == 0 ? "" : captions[0]);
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
				extraSource.setArg(0, pkg, "", IntentFactory.getAppLabel(getPackageManager(), pkg));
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
				String priority = extras.getString("url");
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
					// For every event id with profiles listed in dockIdsByType, the id is recorded
					// when any profile's slot 4 to 6 refers to the variable or its alias. The
					// break leaves only the slot loop, so the remaining profiles are still
					// checked.
					for(int c : ArgHelper.eventIds) {
						Integer key = c;
						if(dockIdsByType.containsKey(key)) {
							// check each profile
							for(Integer id : (List<Integer>)dockIdsByType.get(key)) {
								Profile profile = profileStore.getProfile(id.intValue());
								for(int at = 4; at <= 6; at++) {
									if(!profile.hasSlot(at))
										continue;
									ActionArgs actionArgs = (ActionArgs)profile.getSlot(at);

									if(actionArgs.referencesVariable(vName) ||
										(priorVInfo != null && actionArgs.referencesVariable(priorVInfo))) {
										updatedScenes.add(key);
										break;
									}
								}
							}
						}
					}
					if(hasTypeMonitor(143) &&
					   vName.equals(VariableStore.getBuiltInName(77))) {
						setState(29, ExecuteService.getTimerState(), false);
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
				running = true;
			} else if(action.equals(UiModeManager.ACTION_ENTER_CAR_MODE) ||
					  action.equals(UiModeManager.ACTION_EXIT_CAR_MODE) ||
					  action.equals(UiModeManager.ACTION_ENTER_DESK_MODE) ||
					  action.equals(UiModeManager.ACTION_EXIT_DESK_MODE)
					  ) {
				VariableStore.notifyBuiltInChanged(this, 90);
			} else if(action.equals("android.media.VOLUME_CHANGED_ACTION")) {
				// A volume_update broadcast sets running, and only the very next
				// VOLUME_CHANGED_ACTION is swallowed. Repeats with an unchanged value are dropped
				// too.
				if(running) {
					// the next volume change after a volume update is skipped
					running = false;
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
					setBluetoothState(btDevice, connect, action);
				} else {
					Logger.info("M", "ignore uninteresting sink state" + newState);
				}

			} else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
					  action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					  ) {
				BluetoothDevice btDevice =
					(BluetoothDevice)extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				boolean connect = !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				setBluetoothState(btDevice, connect, action);
			} else if(action.equals("net.ixletro.android.tasker.MCALLMYUM")) {
				ExtraSource extraSource = new ExtraSource(2003);
				String fromNumber = extras.getString("num");

				extraSource.setArg(0, fromNumber);
				contextEvents.add(extraSource);
			} else if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
				int state = extras.getInt("wifi_state");
				// only the settled enabled / disabled states
				if(state == 3 ||
				   state == 1) {
					VariableStore.notifyBuiltInChanged(this, 101);
				}
			} else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				networkConnectEvent(true);
			} else if(action.equals("android.intent.action.MEDIA_REMOVED")) {
				ExtraSource extraSource = new ExtraSource(136);
				contextEvents.add(extraSource);
			} else if(action.equals(Intent.ACTION_POWER_CONNECTED) ||
					  action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				// Plugging or unplugging power while disabled re-evaluates which monitors keep
				// running, because offMonitorMode depends on charging.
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
					if(health == 3) {
						contextEvents.add(new ExtraSource(206));
					}
				}
				Logger.info("M", "status: " + status);
				if(status != Integer.MIN_VALUE) {
					// full
					if(status == 5) {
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
				String appName = Utils.mountLabel(dataString, prefs.getString("mtit", ".ttl"));
				int mountCount;
				if(MonitorService.alarmMap.containsKey(dataString))
					mountCount = ((Integer)MonitorService.alarmMap.get(dataString)).intValue() + 1;
				else
					mountCount = 1;
				MonitorService.alarmMap.put(dataString, mountCount);
				// Monitor 7 is always stopped but restarted only if it is wanted.
				stopMonitor(7, "hpr");
				if(monitorActive[7])
					startMonitor(7);

				// Widgets are refreshed on the first mount of a path, or on every mount while
				// widget instances exist. Package lookups are refreshed only on the first mount.
				if(TaskerAppWidgetProvider.hasInstances() ||
					mountCount == 1)
					TaskerAppWidgetConfigure.refreshAll(this);
				if(mountCount == 1) {
					PackageManager pm = getPackageManager();
					if(pm != null) {
						ActionArgs2.refresh(pm);
						ButtonTypes.refresh(pm);
					}
				}

				ExtraSource extraSource = new ExtraSource(134);
				extraSource.setArg(0, appName);
				extraSource.setArg(1, mountCount);
				contextEvents.add(extraSource);
			} else if(action.equals(Intent.ACTION_DOCK_EVENT)) {
				handleDockEvent(extras, true);
			} else if(action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				contextEvents.add(new ExtraSource(429));
			} else if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
				// Attach is checked at once and detach after 1000 ms, and UMS follows the same
				// pattern. active records the last UMS state.
				scheduleUsbCheck(true, 0L);
			} else if(action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				scheduleUsbCheck(true, 1000L);
			} else if(action.equals("android.intent.action.UMS_CONNECTED")) {
				active = true;
				scheduleUsbCheck(true, 0L);
			} else if(action.equals("android.intent.action.UMS_DISCONNECTED")) {
				active = false;
				scheduleUsbCheck(true, 1000L);
			} else if(!DeviceConstants.BUILD_TAG.equals("idt")) {
				// nothing further handled here
			} else {
				if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
					// A missing state extra is treated as false.
					if(extras.containsKey("state"))
						setState(5, extras.getBoolean("state", false), true);
					else {
						Logger.info("M", "airplane mode intent without state, assume 0");
						setState(5, false, true);
					}
					VariableStore.notifyBuiltInChanged(this, 0);
				} else if(action.equals("android.intent.action.HDMI_PLUGGED")) {
					if(extras.containsKey("state")) {
						setState(37, extras.getBoolean("state", false), true);
					} else {
						Logger.info("M", "HDMI plugged intent without state, assume false");
						setState(37, false, true);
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
					keyboardHiddenEvent(true);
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
					// 10: off, 12: on
					if(newState == 10 && expireTimedOutPlugins(-1)) {
						flagState(3, true);
					}
					if(activeEventIds.contains(3)) {
						VariableStore.notifyBuiltInChanged(this, 3);
					}
					if(hasTypeMonitor(2)) {
						setState(32, newState == 12, true);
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
						setState(27, false, true);
						if(!wasActive) {
							if(activeEventIds.contains(70)) {
								VariableStore.notifyBuiltInChanged(this, 70);
							}

							boolean isPowered = isCharging();

							stopMonitor(5, "screenOff");
							// The three offMonitor arrays are read by the same index. A monitor is
							// stopped only when offMonitorMode returns 0 for its preference, type
							// and the current charging state.
							for(int f = 0; f < offMonitorIds.length; f++)
								if(offMonitorMode(offMonitorPrefKeys[f],
										 offMonitorTypes[f],
										 isPowered) == 0)
									stopMonitor(offMonitorIds[f], "screenOff");
							if(ActionFeatures.isAvailable() && Settings.useScreenEvents(this)) {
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
						setState(27, true, true);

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
							TaskerAppWidgetConfigure.update(this, SetTimeMode.Update, null, null);
						}
						if(ActionFeatures.isAvailable() && Settings.useScreenEvents(this)) {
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
						p.prepareShutdown();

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
							setState(queryEventId, Utils.parseInteger(getQueryArgs(queryEventId)[0]).intValue() + 1, true);
						} else if(eventAction == 1) {
							setState(queryEventId, 0, true);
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
}
