package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {

    private static long lastEventTime;

    static float accelX;

    static float accelY;

    private static Map cachedValues = new HashMap<>();

    private static String lastCalendarSignature = "";

    private static long lastAlarmId = -1L;

    static boolean running = false;

    static volatile int currentState = -1;

    private static volatile String lastCellId = null;

    private static String currentName = "";

    static volatile int lastState = -1;

    private static volatile Map logEntries = new HashMap<>();

    private static final Object stateLock = new Object();

    private static volatile String componentPackage = "";

    static Map lastLocations = new HashMap<>();

    private static Map activeProviders = new HashMap<>();

    static String[][] monitorPrefs = new String[50][];

    static Map lastFiredTimes = new HashMap<>();

    private static final String[] btEventNames = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE", "MEDIA-HELD"};

    private static boolean firstRun = true;

    static boolean userPresent = true;

    private long gpsRequestTimeMs;

    private int phoneStateFlags;

    private int accessFlags;

    private Handler timerHandler;

    long lastUpdateTime;

    private Map dockIdsByType;

    LinkedList pendingIntents;

    private long cooldownAlarmTimeMs;

    private Map conditionStates;

    private Map appProfileMap;

    Map locationMonitors;

    Map accelMatchers;

    Map accelMaxMatchers;

    Map eventCodes2;

    private List alarmQueue;

    private List eventQueue;

    private List taskQueue;

    private List listeners = new ArrayList<>();

    private String customNotificationIcon = null;

    private long lastAlarmMs = -2L;

    private long lastEventId2 = -2L;

    int cellRetryCount = 0;

    private long burstMs = 0L;

    private long lastInboxTime = 0L;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    private boolean btListening = false;

    private BroadcastReceiver screenReceiver = null;

    int activeLocCount = 0;

    // monitors stopped while the user is absent
    private int[] nonAsNeededMonitors = {5, 1, 2, 3, 20};

    /**
     * Indexes 0 to 24 are written by updateFlags.
     */
    final boolean[] monitorActive = new boolean[25];

    /**
     * Parallel to btEventNames: same length, same index meaning.
     */
    private boolean[] btActive = new boolean[MonitorService.btEventNames.length];

    private SensorEventListener[] sensorListeners = new SensorEventListener[10];

    private AlarmManager alarmManager = null;

    LocationManager locationManager = null;

    ProfileStore profileStore = null;

    private PendingIntent cooldownAlarmIntent = null;

    /**
     * One slot per calendar source, kept in step with calendarAlarmTimes under calendarLock.
     */
    private PendingIntent[] calendarIntents = new PendingIntent[CalendarSource.getSourceCount()];

    private Object calendarLock = new Object();

    private long[] calendarAlarmTimes = new long[CalendarSource.getSourceCount()];

    private Object absentLock = new Object();

    /**
     * Rebuilds which monitors, Bluetooth flags (indexed like btEventNames), phone-state flags and
     * access flags the enabled profiles need, then arms one alarm for the shortest remaining
     * cooldown. Inside each profile the blocks run in a fixed order. A context that does not allow
     * other monitors clears everything requested before it, but blocks after it still add their
     * own requests, so moving a block changes which monitors survive.
     */
    private void updateFlags(final String caller) {
        Logger.log("M", "update flags (" + caller + ")");

        final boolean
                monitorsNeeded[] = new boolean[monitorActive.length],
                btNeeded[] = new boolean[btEventNames.length];

        final Iterator it = profileStore.getProfileIds().iterator();

        // The loop below only ever sets entries in monitorActive, btActive and the two flag fields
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
                Arrays.fill(btNeeded, false);

                int pstate = 0, access = 0;

                for (int ti = 4; ti <= 6; ti++) {
                    if (profile.hasContext(ti)) {
                        final ActionArgs taskData = (ActionArgs) profile.getContext(ti);

                            if (taskData.getCode() == 105 && taskData.getArg(2).isOn())
                                monitorsNeeded[8] = true;
                    }
                }

                // An already active time context requests monitor 4 here, early, so a later
                // exclusive context can still clear it. An inactive one requests it in the block
                // on context 1 further down, after most of the clears.
                if (profile.hasContext(1) &&
                        ((AlarmHelper) profile.getContext(1)).checkActive(this))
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
                        ((AccelMatcher) accelMatchers.get(pdbkey)).setEnabled(true);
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

                            if (taskData.getArg(5).isOn())
                                btNeeded[0] = true;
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
                            Arrays.fill(btNeeded, false);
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
                                Arrays.fill(btNeeded, false);
                            }

                            if (taskData.getArg(6).isOn())
                                btNeeded[1] = true;

                            boolean wantPaired = taskData.getArg(3).isOn(),
                                    wantLe = taskData.getArg(4).isOn();

                            if (wantPaired)
                                btNeeded[2] = true;
                            if (wantLe)
                                btNeeded[3] = true;

                            // Arg 5 adds the unknown-device variant only for the kinds already
                            // chosen: paired adds BT-UNKNOWN and LE adds BT-LE-UNKNOWN. With
                            // neither chosen, it adds nothing.
                            if (taskData.getArg(5).isOn()) {
                                if (wantPaired)
                                    btNeeded[4] = true;
                                if (wantLe)
                                    btNeeded[5] = true;
                            }

                            monitorsNeeded[20] = true;
                        }
                    }
                }

                if (profile.hasContext(0)) {
                    final AppContext ad = (AppContext) profile.getContext(0);

                    if (!ad.allowsOtherMonitors()) {
                        Arrays.fill(monitorsNeeded, false);
                        Arrays.fill(btNeeded, false);
                    }

                    // Plain assignment is enough here, because the scratch array was reset for
                    // this profile and the clear just above has already run.
                    btNeeded[6] = ad.wantsServices();
                    btNeeded[7] = ad.wantsForeground();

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
                                Arrays.fill(btNeeded, false);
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
                        final int typeCode1 = taskData.getCode();

                        if (typeCode1 == 5) {
                            // From this block on, an exclusive context also drops the phone-state
                            // and access flags gathered so far; the earlier clears keep them.
                            if (!taskData.allowsOtherMonitors()) {
                                Arrays.fill(monitorsNeeded, false);
                                Arrays.fill(btNeeded, false);
                                pstate = 0;
                                access = 0;
                            }
                            monitorsNeeded[6] = true;
                        }
                    }
                }

                if (profile.hasContext(1)) {
                    final AlarmHelper td = (AlarmHelper) profile.getContext(1);

                    if (!td.checkActive(this)) {
                        if (!td.allowsOtherMonitors()) {
                            Arrays.fill(monitorsNeeded, false);
                            Arrays.fill(btNeeded, false);
                            pstate = 0;
                            access = 0;
                        }
                        monitorsNeeded[4] = true;
                    }
                }

                if (profile.hasContext(2)) {
                    if (!((DayContext) profile.getContext(2)).allowsOtherMonitors()) {
                        Arrays.fill(monitorsNeeded, false);
                        Arrays.fill(btNeeded, false);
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
                            Arrays.fill(btNeeded, false);
                            pstate = 0;
                            access = 0;
                        }

                        if (typeCode == 105 && taskData.getArg(1).isOn())
                            btNeeded[8] = true;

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

                for (int bid = 0; bid < btActive.length; bid++)
                    btActive[bid] = btActive[bid] || btNeeded[bid];

                // This runs after each profile's merge, so the LE entries never survive on
                // hardware without LE support.
                if (!BluetoothHelper.supportsLe(getPackageManager())) {
                    btActive[3] = false;
                    btActive[5] = false;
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

        if (VariableStore.needsMonitorNine())
            monitorActive[9] = true;

        if (VariableStore.needsMonitorEighteen())
            monitorActive[18] = true;

        if (VariableStore.needsMonitorFourteen())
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
            cooldownAlarmIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            // Stored as an absolute time, so refreshCooldownAlarm can re-arm the same moment later
            // without recomputing it.
            cooldownAlarmTimeMs = minCooldown + System.currentTimeMillis();
            refreshCooldownAlarm("set");
        }

        btListening = true;
    }

    /**
     * The argument works inverted. The component is enabled only when this is called with false, a
     * 105 profile is enabled, and MEDIA-HELD (btActive[8]) is needed; calling with true always
     * disables it. Nothing happens at all unless a 105 monitor exists and Utils.isNewApi() holds.
     */
    private void setWebSearchEnabled(boolean active) {
        if (hasTypeMonitor(105) && Utils.isNewApi()) {
            active = !active && hasActiveMonitor(105) &&
                btActive[8];
            IntentFactory.setComponentEnabled(this, WebSearchHandler.class.getName(), active);
        }
    }

    /**
     * Returns whether timer id was pending; its messages are removed only in that case.
     */
    private boolean stopTimer(int id) {
        final boolean r = hasTimerMessage(id);

        if (r) {
            Logger.log("M", "stop timer: " + eventNames[id]);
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

            final Intent ntent = (Intent) pendingIntents.poll();
            final int eventType = ntent.getIntExtra("eventType", -1);

            if (Logger.isEnabled()) {
                Logger.logFlagged("M", "process inbox, size " + pendingIntents.size() +
                        " startID: " + startId + " ecode " + eventType, true);
                // Intents of type 9997 get only the summary line above, not a full dump.
                if (eventType != 9997)
                    Logger.logIntent("pi", ntent);
            }

            switch (eventType) {
                case 9982:
                    queryPluginsForClass(
                            ntent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"),
                            (Bundle) LocalePluginHelper.retrievePassThroughData(ntent, "net.ixletro.android.tasker.extras.PASS_THROUGH_DATA",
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
                    toggleProfile(ntent.getStringExtra("pfname"), ntent.getIntExtra("pfttp", 2));
                    break;

                case 9987:
                    onBoot(this);
                    break;

                case 9988: {
                    final int csource = ntent.getIntExtra("csrc", -1);
                    if (csource == -1) {
                        Logger.warn("M", "received calendar alarm intent without source spec");
                        break;
                    }
                    Logger.log("M", "cal alarm ding: " + CalendarSource.getName(csource));
                    handleCalendarAlarm(csource);
                    break;
                }

                case 9989:
                    if (!matchesAnyEvent((Intent) ntent.getExtras().getParcelable("TaskerIntentIntentExtra"))) {
                        handleExternalCall(ntent.getBundleExtra("eventExt"));
                    }
                    break;

                case 9990: {
                    final String signature = CalendarSource.getSignature();
                    // An empty signature always counts as a change. Either way, the new signature
                    // is stored.
                    if (signature.length() == 0 || !lastCalendarSignature.equals(signature)) {
                        onChronChange();
                    }
                    lastCalendarSignature = signature;
                    break;
                }

                case 9991:
                    pruneLastActive();
                    onChronChange();
                    break;

                case 9992:
                    pruneLastActive();
                    onChronChange();
                    break;

                case 9995:
                    // Skipped for the first start command.
                    if (startId > 1)
                        restart();
                    break;

                case 9996:
                    handleSystemEvent(ntent);
                    break;

                case 9997: {
                    final String act = ntent.getStringExtra("cls");

                    // App-context profiles are re-evaluated only when componentChanged reports a
                    // change.
                    if (componentChanged(ntent.getStringExtra("pkg"), act))
                        applyProfileChanges(appProfileMap.keySet(), null);

                    break;
                }

                case 9998:
                    handleTimeAlarm("alarm");
                    break;

                case 9999: {
                    final boolean repeating = ntent.getBooleanExtra("repeating", true);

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
     * channelNames needs at least monitorActive.length entries. btActive and btEventNames have the
     * same length by construction.
     */
    private void logNeededMonitors(final String tag) {
        String neededMonitors = "";
        for (int monit = 0; monit < monitorActive.length; monit++)
            if (monitorActive[monit])
                neededMonitors += channelNames[monit] + " ";
        Logger.log("M", tag + ": needed monitors: " +
                (neededMonitors.length() > 0 ? neededMonitors : "none"));

        final StringBuilder neededFlagsBuilder = new StringBuilder();
        neededFlagsBuilder.append("needed flags:");
        for (int flag = 0; flag < btActive.length; flag++)
            if (btActive[flag])
                neededFlagsBuilder.append(' ').append(btEventNames[flag]);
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

                    refreshConditions(true, new int[]{170, 5, 3, 107, 120, 4});

                    // Runs last, after alarm and sync times are rescaled and conditions refreshed.
                    updateMonitors();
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

        updateMonitor(5, true);

        // The next alarm for this source is set only after the monitor update.
        setCalendarAlarm(source);
    }

    private void refreshCooldownAlarm(final String context) {
        Logger.log("M", "AC refresh cooldown alarm: " + context);

        if (cooldownAlarmIntent != null) {
            AlarmHelper.setAlarm(alarmManager, 0, cooldownAlarmTimeMs, cooldownAlarmIntent, AlarmHelper.getAlarmFlags(this, firstRun), "M/cooldown/" + context);
        }
    }

    private void setMonitorTwo(final boolean up) {
        toggleSensor(2, up, 1, new MonitorTwoListener(this));
    }

    private void checkLocationMatches(final int profileBridgeKeyAffected) {
        if (locationManager != null) {
            final Iterator it = lastLocations.entrySet().iterator();

            while (it.hasNext()) {
                final Map.Entry me = (Map.Entry) it.next();
                final Location lastLoc = (Location) me.getValue();
                final int keyOfLocationCheck = (Integer) me.getKey();

                // A key of -1 checks every stored location; any other value checks only that
                // profile's location.
                if (profileBridgeKeyAffected == -1 ||
                        profileBridgeKeyAffected == keyOfLocationCheck) {

                    // Assumes every key in lastLocations also has an entry in locationMonitors.
                    final LatLongUtil ldata =
                            (LatLongUtil) locationMonitors.get(keyOfLocationCheck);
                    final double lat = lastLoc.getLatitude();
                    final double lon = lastLoc.getLongitude();
                    final float acc = lastLoc.getAccuracy();
                    final String provider = lastLoc.getProvider();

                    if (ldata.matches(lat, lon, acc, provider, LatLongUtil.checkProvider(locationManager, LocationManager.GPS_PROVIDER))) {
                        onLocationMatch(keyOfLocationCheck, ldata, "checkMatchLocs");
                    }
                }
            }
        }
    }

    private static void setLastCellId(final String newId) {
        Logger.log("M", "set lastCellID: " + newId);
        lastCellId = newId;
    }

    private void setMonitorOne(final boolean up) {
        toggleSensor(1, up, 3, new MonitorOneListener(this));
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

    private void setMonitorThree(final boolean up) {
        toggleSensor(3, up, 3, new MonitorThreeListener(this));
    }

    private void setMonitorZero(final boolean up) {
        toggleSensor(0, up, 3, new MonitorZeroListener(this));
    }

    /**
     * True if any profile listed for the type is enabled; false when no list exists for the type.
     */
    private boolean hasActiveMonitor(final int typeCode) {
        boolean found = false;

        if (hasTypeMonitor(typeCode)) {
            final Iterator it = ((List) dockIdsByType.get(typeCode)).iterator();
            while (it.hasNext()) {
                final Integer dockidInteger = (Integer) it.next();
                if (profileStore.getProfile(dockidInteger).isEnabled()) {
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

        final Iterator it = conditionStates.values().iterator();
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

    private void setMonitorFour(final boolean up) {
        toggleSensor(4, up, 3, new MonitorFourListener(this));
    }

    private boolean hasStateMonitor(int id) {
        return eventCodes2 != null &&
                eventCodes2.containsKey(id);
    }

    private void setMonitorSix(final boolean up) {
        toggleSensor(6, up, 3, new MonitorSixListener(this));
    }

    private boolean hasTypeMonitor(final int typeCode) {
        return dockIdsByType != null &&
                dockIdsByType.containsKey(typeCode);
    }

    /**
     * Without the BODY_SENSORS permission, the sensor is neither started nor stopped.
     */
    private void setHeartRateMonitor(final boolean up) {
        if (Utils.hasPermission(this, "android.permission.BODY_SENSORS", "MheartRateStartStop"))
            toggleSensor(7, up, 3, new HeartRateListener(this));
    }

    /**
     * monitorId must be below 50, the size of monitorPrefs.
     */
    private static boolean hasPassThroughData(int monitorId) {
        return monitorPrefs[monitorId] != null;
    }
}
