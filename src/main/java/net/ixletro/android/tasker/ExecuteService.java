/*
 * Turns start intents into TaskRun entries and steps them one action at a time on the main looper.
 * onStartCommand queues the run and posts processor. process picks the ready run of highest
 * priority, and step runs its current action through runAction. The result (NEXT, FAILED or AGAIN)
 * decides whether the index moves on, the task ends, or the same action runs again later. Waits
 * and background work only set wakeAt, so a waiting run never blocks the others. Job.end, endStep
 * and cancelTask wake the queue again. The static instance lets the static helpers reach the
 * running service.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The task runner. Each task started (startTask) becomes a run in a queue ordered by priority: the
 * highest-priority run that is not waiting does its next action, then the queue is looked at
 * again, so a task of higher priority goes ahead of a lower one between two of its actions. An
 * action's args get their variables replaced (global ones from VariableStore, local ones of the
 * run), an action whose "if" conditions are false is skipped, and a failed action ends the task
 * unless it continues on error. Listeners (MacroEdit, through a binding) hear of each action and
 * of the task's end; a run started stepped stops before each action until endStep lets it go on.
 * The work is done on the main thread; waits are delayed messages (and an alarm when the device
 * may sleep through them).
 */
public class ExecuteService extends Service
{
	private static final String TAG = "ExecuteService";

	/**
	 * Only intents with this action carry a task; any other intent just wakes the queue for
	 * another pass.
	 */
	static final String ACTION_RUN = "net.ixletro.android.tasker.EXECUTE";
	// forwarded by ReceiverStaticAlwaysOn: a wait's alarm, a plugin action done
	static final String ACTION_WAKE = "net.ixletro.android.tasker.WILLYUM";
	static final String ACTION_PLUGIN_FINISHED = "net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED";

	// a run's flags: those startTask is given, and those the service sets
	public static final int FLAG_UI = 0x1, FLAG_STEPPED = 0x10, FLAG_INDEX_IS_NEXT = 0x20, FLAG_STEP_PAUSED = 0x40;

	// what listeners are told; 38 and 40 end the run
	public static final int EVENT_ACTION_START = 1, EVENT_ACTION_END = 2, EVENT_STEP_PAUSE = 3,
		EVENT_TASK_DONE = 38, EVENT_TASK_STOPPED = 40;

	// what an action asks for next
	private static final int NEXT = 0, FAILED = 1, AGAIN = 2;

	// a wait at least this long also sets an alarm, as the device may sleep through it
	private static final long ALARM_WAIT_MS = 60000;


	/**
	 * A variable is % followed by a letter and at least one more letter, digit or underscore.
	 * "%par1" matches; "%a" and "%1x" do not and stay as written.
	 */
	private static final Pattern VARIABLE = Pattern.compile("%[A-Za-z][A-Za-z0-9_]+");

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers do nothing while no service is
	 * running.
	 */
	private static ExecuteService instance = null;
	static String timerState = "";
	/**
	 * Run ids start at 1 and only grow for the life of the process, so an old id never finds a
	 * newer run.
	 */
	private static int lastRunId = 0;

	/**
	 * Kept in the order runs were queued, which nextRun relies on to prefer the earliest of equal
	 * priority.
	 */
	private final List<TaskRun> runs = new ArrayList<>();
	private final List<ExeEventListener> listeners = new ArrayList<>();
	private Handler handler;
	// the last start: stopping with it leaves a service that has been started again since running
	private int lastStartId = 0;
	/**
	 * A single Runnable object, so removeCallbacks can drop a pending pass before another is
	 * posted and at most one pass is queued.
	 */
	private final Runnable processor = new Runnable()
	{
		public void run()
		{
			process();
		}
	};

	/**
	 * One task as it runs: its actions, the next one's index, its flags and local variables, the
	 * state of each action, and when it may go on after a wait.
	 */
	static class TaskRun
	{
		final int id;
		final Task task;
		int flags;
		final int profileId;
		final String caller;
		final Intent doneIntent;
		final Intent failIntent;
		final Map<String, String> locals = new HashMap<>();
		/**
		 * One entry per action, all Pending at first; getTaskIds reads the first entry to tell
		 * runs that have not begun.
		 */
		final ActionState[] states;
		/**
		 * The action to run next. It only moves after a step that did not return AGAIN.
		 */
		int index;
		/**
		 * The uptime in ms before which the run is not ready. 0 means ready now; Long.MAX_VALUE
		 * waits until Job.end resets it.
		 */
		long wakeAt = 0;
		/**
		 * Set by endStep so the next step runs the action once instead of pausing again.
		 */
		boolean stepGranted = false;
		// where the action just run sends the run on, -1 for the next action
		int jumpTo = -1;
		// the work its action waits for, or null
		Job job = null;

		TaskRun(Task task, int flags, int startIndex, int profileId, String caller, Intent doneIntent, Intent failIntent)
		{
			id = ++lastRunId;
			this.task = task;
			this.flags = flags;
			this.profileId = profileId;
			this.caller = caller;
			this.doneIntent = doneIntent;
			this.failIntent = failIntent;
			// -1 and 0 both start at the first action.
			index = startIndex == -1 ? 0 : startIndex;
			states = new ActionState[task.getActionCount()];
			Arrays.fill(states, ActionState.Pending);
		}

		boolean isReady(long now)
		{
			// A paused stepped run stays out of the choice whatever its wakeAt.
			return wakeAt <= now && (flags & FLAG_STEP_PAUSED) == 0;
		}

		// its local variables, for a script or a plugin
		Bundle localsBundle()
		{
			// A fresh bundle each call, so a script's changes reach the run only when doJavaScript
			// copies them back.
			Bundle bundle = new Bundle();
			for (Map.Entry<String, String> local : locals.entrySet())
				bundle.putString(local.getKey(), local.getValue());
			return bundle;
		}
	}

	// --- starting tasks (static: for any context)

	/**
	 * Queues the task. flags: FLAG_UI and FLAG_STEPPED, the rest kept for the listeners;
	 * startIndex: the action to begin with (-1 the first); profileId: the profile that started
	 * it, or -1; doneIntent and failIntent (or null): broadcast when the task ends well or not;
	 * caller: who asked, for the log; localVars (or null): its local variables to start with.
	 * The task's priority places it in the queue.
	 */
	public static void startTask(Context context, Task task, int flags, int startIndex, int profileId,
		Intent doneIntent, Intent failIntent, String caller, Bundle localVars)
	{
		// The task travels packed in the intent and queue rebuilds it, so the run works on a Task
		// made from that bundle.
		Intent intent = new Intent(context, ExecuteService.class).setAction(ACTION_RUN)
			.putExtra("task", task.pack(0).toBundle())
			.putExtra("flags", flags)
			.putExtra("start", startIndex)
			.putExtra("pid", profileId)
			.putExtra("done", doneIntent)
			.putExtra("fail", failIntent)
			.putExtra("caller", caller)
			.putExtra("vars", localVars);
		startExecution(context, intent);
	}

	// runs the actions as a task of their own at the priority; ui: failures are shown
	public static void runActions(Context context, TaskAction[] actions, int priority, boolean ui)
	{
		// An empty reader gives a Task holding only these actions. It runs from the first action,
		// with no profile and no report intents.
		Task task = new Task(new BundleReader());
		for (TaskAction action : actions)
			task.addAction(action);
		task.setPriority(priority);
		startTask(context, task, ui ? FLAG_UI : 0, -1, -1, null, null, "actions", null);
	}

	// hands an intent for the service (a task, a wake-up, a plugin's end) to it
	public static void startExecution(Context context, Intent intent)
	{
		context.startService(intent);
	}

	// the service stops now if it has nothing to run (it stops by itself when its queue empties)
	public static void requestStop(Context context)
	{
		// With runs still queued this does nothing; process stops the service once they have
		// ended.
		if (instance != null && instance.runs.isEmpty())
			instance.stopSelf(instance.lastStartId);
	}

	// a task that could not be started: failIntent (or null) is broadcast with its name
	public static void reportTaskFailure(Context context, String name, Intent failIntent, boolean tellUser)
	{
		Logger.warn(TAG, "task failed to start: " + name);
		if (failIntent != null)
			context.sendBroadcast(new Intent(failIntent).putExtra("name", name));
		if (tellUser)
			Utils.showErrorText(context, StringResources.getString(context, 376) + ": " + name);
	}

	// the user has left: runs that wait get an alarm, so a sleeping device still wakes for them
	public static void userAbsent()
	{
		if (instance != null)
			instance.setWakeAlarm(0);
	}

	// a voice action is speaking (Say, code 559, until its speech is done)
	public static boolean isVoiceActive()
	{
		if (instance != null)
			for (TaskRun run : instance.runs)
				if (run.job != null && run.job.tts != null && !run.job.ended)
					return true;
		return false;
	}

	// the last change of a widget's task timer: "task name,TimerEvent"
	public static String getTimerState()
	{
		return timerState;
	}

	// --- the service

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// The main looper runs process, step and the posts from Job.end one after another on one
		// thread.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy()
	{
		// Removing the callbacks keeps a pass that is already posted from running on a destroyed
		// service.
		handler.removeCallbacks(processor);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder for this service; through it a bound editor reaches
		// addListener and the run controls.
		return new ServiceBinding.LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Kept for stopSelf(lastStartId), which then stops the service only if no later start has
		// arrived.
		lastStartId = startId;
		if (intent != null && ACTION_RUN.equals(intent.getAction()))
			queue(intent);
		else if (intent != null && ACTION_PLUGIN_FINISHED.equals(intent.getAction()))
			pluginFinished(intent.getIntExtra(CodeNames.EXTRA_RUN, -1));
		else
			Logger.info(TAG, "wake: " + (intent == null ? null : intent.getAction()));
		// tasks started together are all queued before the first action runs
		handler.removeCallbacks(processor);
		handler.post(processor);
		// START_NOT_STICKY: a killed service is not restarted just to go on, and the runs held in
		// memory go with it.
		return START_NOT_STICKY;
	}

	private void queue(Intent intent)
	{
		// The run's own Task, rebuilt from the bundle that startTask packed.
		Task task = new Task(new BundleReader(intent.getBundleExtra("task")));
		TaskRun run = new TaskRun(task, intent.getIntExtra("flags", 0), intent.getIntExtra("start", -1),
			intent.getIntExtra("pid", -1), intent.getStringExtra("caller"),
			(Intent) intent.getParcelableExtra("done"), (Intent) intent.getParcelableExtra("fail"));
		Bundle vars = intent.getBundleExtra("vars");
		// Only string values are read; for an entry of another type Bundle.getString gives null.
		if (vars != null)
			for (String name : vars.keySet())
				run.locals.put(name, vars.getString(name));
		add(run);
	}

	private void add(TaskRun run)
	{
		Logger.info(TAG, "queue " + run.task.getName(getResources()) + " (run " + run.id + ", priority "
			+ run.task.getPriority() + ", caller " + run.caller + ")");
		runs.add(run);
	}

	// the ready run of the highest priority, the earliest queued of equals; null when none is ready
	private TaskRun nextRun(long now)
	{
		TaskRun best = null;
		for (TaskRun run : runs)
			if (run.isReady(now) && (best == null || run.task.getPriority() > best.task.getPriority()))
				best = run;
		return best;
	}

	// runs one step of the first run in the queue, then comes back for the next
	private void process()
	{
		// Clears any other pending pass, so only this one runs now.
		handler.removeCallbacks(processor);
		long now = SystemClock.uptimeMillis();
		TaskRun run = nextRun(now);
		// With nothing ready and nothing queued the service stops. stopSelf(lastStartId) leaves it
		// running if a start came in after the last one seen.
		if (run != null)
		{
			step(run);
			// Posting rather than looping lets intents, job ends and listener calls in between two
			// actions, so a run of higher priority queued meanwhile goes next.
			handler.post(processor);
		}
		else if (runs.isEmpty())
			stopSelf(lastStartId);
		else
		{
			// Paused runs wait for endStep, not for a time, so they do not set the next pass. If
			// every run left is paused or waits on a job without a deadline (Long.MAX_VALUE), no
			// pass is scheduled, and only endStep, Job.end, cancelTask or a new start wakes the
			// queue.
			long wake = Long.MAX_VALUE;
			for (TaskRun r : runs)
				if ((r.flags & FLAG_STEP_PAUSED) == 0)
					wake = Math.min(wake, r.wakeAt);
			if (wake != Long.MAX_VALUE)
			{
				// postAtTime uses the same uptime clock as wakeAt.
				handler.postAtTime(processor, wake);
				// For example, with now at 100000 and wake at 190000 the wait is 90 s, so an alarm
				// is set as well; a 5 s wait uses the handler alone.
				if (wake - now >= ALARM_WAIT_MS)
					setWakeAlarm(wake);
			}
		}
	}

	private void step(TaskRun run)
	{
		// Past the last action, or after a jump to the action count, the task ends as done.
		if (run.index >= run.task.getActionCount())
		{
			end(run, true);
			return;
		}
		// A stepped run stops before each action until endStep grants it. Its index still names
		// the action, so resuming runs that same action.
		if ((run.flags & FLAG_STEPPED) != 0 && !run.stepGranted)
		{
			run.flags |= FLAG_STEP_PAUSED | FLAG_INDEX_IS_NEXT;
			tell(EVENT_STEP_PAUSE, run, run.index);
			return;
		}
		// The grant is used up here, so the action after this one pauses again.
		run.stepGranted = false;
		run.flags &= ~FLAG_INDEX_IS_NEXT;

		int index = run.index;
		TaskAction action = run.task.getAction(index);
		run.states[index] = ActionState.Running;
		tell(EVENT_ACTION_START, run, index);

		int result;
		// Reset before each action, so only a jump set by this action counts.
		run.jumpTo = -1;
		// If (37) and Wait Until (35) handle their own conditions. For any other action, false
		// conditions mark it Skipped and move on, with no error.
		if (action.hasConditions() && !usesOwnConditions(action.getCode()) && !conditionsMet(run, action.conditions()))
		{
			run.states[index] = ActionState.Skipped;
			result = NEXT;
		}
		else
		{
			try
			{
				// Any RuntimeException from an action becomes a failed action instead of reaching
				// the looper. This includes intArg's for a variable that is not a number.
				result = runAction(run, action);
			}
			catch (RuntimeException e)
			{
				Logger.error(TAG, "action " + action.getCode() + " failed", e);
				result = FAILED;
			}
			run.states[index] = result == FAILED ? ActionState.Failed : ActionState.Done;
		}

		// The action stays Running at the same index and no END event goes out. It runs again,
		// with START sent again, when the run is next ready.
		if (result == AGAIN)
		{
			run.states[index] = ActionState.Running;
			return;
		}
		tell(EVENT_ACTION_END, run, index);
		if (result == FAILED)
		{
			// The error text appears only for runs started with FLAG_UI.
			if ((run.flags & FLAG_UI) != 0)
				Utils.showErrorText(this, StringResources.getString(this, 376) + ": " + ActionRegistry.getActionName(action.getCode()));
			// When the action continues on error, the run moves on as after a success, any jumpTo
			// included.
			if (action.stopsOnError())
			{
				end(run, false);
				return;
			}
		}
		// A jumpTo from If, Else or Goto replaces the usual index + 1.
		run.index = run.jumpTo == -1 ? index + 1 : run.jumpTo;
	}

	private void end(TaskRun run, boolean ok)
	{
		// The run is removed before listeners hear of it, so during the call getTaskEntry gives
		// null and getTaskFlags gives 0 for its id.
		runs.remove(run);
		Logger.info(TAG, "end " + run.task.getName(getResources()) + " (run " + run.id + "): " + (ok ? "done" : "stopped"));
		tell(ok ? EVENT_TASK_DONE : EVENT_TASK_STOPPED, run, run.index);
		// A done task reports to doneIntent and a task stopped by a failed action to failIntent.
		// Each is copied and given the task's name.
		Intent report = ok ? run.doneIntent : run.failIntent;
		if (report != null)
			sendBroadcast(new Intent(report).putExtra("name", run.task.getName()));
	}

	private void tell(int event, TaskRun run, int index)
	{
		// The copy lets a listener remove itself, or add another, while it is being told.
		for (ExeEventListener listener : new ArrayList<>(listeners))
			listener.onExeEvent(event, run.id, index, run.flags);
	}

	// an alarm at the earliest end of a wait (at uptime, 0 for the earliest of all runs)
	private void setWakeAlarm(long wake)
	{
		// 0 asks for the earliest of all waiting runs; runs with wakeAt 0 are ready now and are
		// left out.
		if (wake == 0)
		{
			wake = Long.MAX_VALUE;
			for (TaskRun r : runs)
				if (r.wakeAt > 0)
					wake = Math.min(wake, r.wakeAt);
			if (wake == Long.MAX_VALUE)
				return;
		}
		// The alarm takes wall time: wake minus the uptime now is the time left, added to the
		// clock now. A wake of 500000 at uptime 440000 rings 60 s from now.
		Intent intent = new Intent(ACTION_WAKE).setClass(this, ReceiverStaticAlwaysOn.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so each
		// call replaces the one pending alarm.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + wake - SystemClock.uptimeMillis(), pi);
	}

	// --- for a bound editor (MacroEdit)

	public void addListener(ExeEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ExeEventListener listener)
	{
		listeners.remove(listener);
	}

	// the run of the id, or null when it has ended
	public TaskRun getTaskEntry(int runId)
	{
		// A linear scan; an id of a run that has ended or was cancelled gives null.
		for (TaskRun run : runs)
			if (run.id == runId)
				return run;
		return null;
	}

	// the ids of the runs in the queue, at most max; waitingOnly: those not yet begun
	public List<Integer> getTaskIds(int max, boolean waitingOnly)
	{
		List<Integer> ids = new ArrayList<>();
		for (TaskRun run : runs)
			if (ids.size() < max && (!waitingOnly || run.states.length == 0 || run.states[0] == ActionState.Pending))
				ids.add(run.id);
		return ids;
	}

	// 0 when the run has ended
	public int getTaskFlags(int runId)
	{
		TaskRun run = getTaskEntry(runId);
		return run == null ? 0 : run.flags;
	}

	// the stored task's id of the run, -1 for a task not stored or a run that has ended
	public int getMacroId(int runId)
	{
		TaskRun run = getTaskEntry(runId);
		return run == null ? -1 : run.task.getId();
	}

	public int getActionIndex(int runId)
	{
		TaskRun run = getTaskEntry(runId);
		return run == null ? -1 : run.index;
	}

	// the states of the run's actions before index, or null when the run has ended
	public ActionState[] getActionStates(int runId, int index)
	{
		TaskRun run = getTaskEntry(runId);
		// A copy of the states before index, with index held to 0 through the action count: index
		// 10 of 4 actions gives all 4, and -3 gives none.
		return run == null ? null : Arrays.copyOf(run.states, Math.max(0, Math.min(index, run.states.length)));
	}

	public void setStepped(int runId, boolean stepped)
	{
		TaskRun run = getTaskEntry(runId);
		if (run == null)
			return;
		// Turning stepping off also lifts a pause, so the run is ready again at the next pass,
		// which resumeStepped starts.
		if (stepped)
			run.flags |= FLAG_STEPPED;
		else
			run.flags &= ~(FLAG_STEPPED | FLAG_STEP_PAUSED);
	}

	// a run stopped before an action does that action; leaveStepping: and goes on unstepped
	public void endStep(int runId, boolean leaveStepping)
	{
		TaskRun run = getTaskEntry(runId);
		if (run == null)
			return;
		// stepGranted makes step run the paused action rather than pause again. process runs at
		// once, so the action runs during this call if the run is the best one ready.
		run.flags &= ~FLAG_STEP_PAUSED;
		run.stepGranted = true;
		if (leaveStepping)
			run.flags &= ~FLAG_STEPPED;
		process();
	}

	// runs that were switched to stepping go on to their next stop
	public void resumeStepped()
	{
		process();
	}

	// takes the run off the queue; failed: it counts as failed (failIntent); tell: listeners hear of it
	public void cancelTask(TaskRun run, boolean failed, boolean tell)
	{
		// A run that is no longer queued, because it ended or was cancelled before, is left alone
		// and nobody is told.
		if (run == null || !runs.remove(run))
			return;
		Logger.info(TAG, "cancel run " + run.id);
		// Dropping the job means a later Job.end finds another job or none and wakes nothing; a
		// speech engine is shut down as well.
		dropJob(run);
		if (tell)
			tell(EVENT_TASK_STOPPED, run, run.index);
		if (failed && run.failIntent != null)
			sendBroadcast(new Intent(run.failIntent).putExtra("name", run.task.getName()));
		// A pass right away lets the other runs go on, or stops the service when none are left.
		process();
	}

	// --- variables and conditions

	// the value of a variable: a local one of the run, else a global one; null when unset
	private String valueOf(TaskRun run, String name)
	{
		// VariableStore.isLocalName decides the store: local names are looked up in the run's map,
		// all others globally.
		return VariableStore.isLocalName(name) ? run.locals.get(name) : VariableStore.getValue(this, name);
	}

	// the text with each variable that has a value replaced by it
	String replaceVariables(TaskRun run, String text)
	{
		// A null text becomes "", so replaced args and conditions are never null.
		if (text == null)
			return "";
		Matcher m = VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			String value = valueOf(run, m.group());
			// A variable with no value stays as written, so "%nope" is kept. quoteReplacement
			// keeps a $ or \ in a value as literal text.
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * And binds before Or (BoolOp's order is its level): the conditions hold when every condition
	 * of any run of them joined by And holds.
	 */
	boolean conditionsMet(TaskRun run, SourceWrapper conditions)
	{
		// getBoolOp(i) joins condition i to i + 1. For A And B Or C, all collects A and B; the Or
		// at B adds that to any and starts over, and the last condition adds C, so the result is
		// (A and B) or C. Every condition is compared, none skipped, and an empty list gives
		// false.
		boolean any = false, all = true;
		for (int i = 0; i < conditions.size(); i++)
		{
			all &= compare(run, conditions.get(i));
			if (i == conditions.size() - 1 || conditions.getBoolOp(i) == BoolOp.Or)
			{
				any |= all;
				all = true;
			}
		}
		return any;
	}

	private boolean compare(TaskRun run, SourceFactory condition)
	{
		String rawLhs = condition.getLhs();
		// The raw lhs is kept for IsSet and IsNotSet, which must see the name before it is
		// replaced.
		String lhs = replaceVariables(run, rawLhs);
		String rhs = replaceVariables(run, condition.getRhs());
		switch (condition.getOp())
		{
		case Equals:
			return lhs.equals(rhs);
		case NotEquals:
			return !lhs.equals(rhs);
		case Matches:
			// Matches takes the rhs as the pattern and the lhs as the text.
			return PatternMatcher.matches(rhs, lhs);
		case NotMatches:
			return !PatternMatcher.matches(rhs, lhs);
		case LessThan:
		case GreaterThan:
			// Both sides must read as numbers once trimmed, else LessThan and GreaterThan are
			// false: " 3" < "10" holds as numbers, and "x" < "10" is false.
			Double l = toNumber(lhs), r = toNumber(rhs);
			if (l == null || r == null)
				return false;
			return condition.getOp() == CompareOp.LessThan ? l < r : l > r;
		case IsSet:
			return isSet(run, rawLhs);
		case IsNotSet:
			return !isSet(run, rawLhs);
		default:
			return false;
		}
	}

	private boolean isSet(TaskRun run, String lhs)
	{
		// A valid variable name is set when it has a value; any other lhs counts as set when it is
		// not empty.
		return VariableStore.isValidName(lhs) ? valueOf(run, lhs) != null : lhs.length() > 0;
	}

	private static Double toNumber(String s)
	{
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// --- args as the action runs

	private int intArg(TaskRun run, TaskAction action, int i)
	{
		ArgItem arg = action.getIntArg(i);
		// A variable arg is replaced, then parsed. A value that is not a whole number throws, and
		// step turns that into a failed action.
		if (arg.isVariable())
		{
			String value = replaceVariables(run, arg.getVariable());
			Integer n = Utils.parseInt(value);
			if (n == null)
				throw new IllegalArgumentException("arg " + i + ": not a number: " + value);
			return n;
		}
		// An unset arg takes the registry's default for this code and position.
		return arg.isSet() ? arg.getValue() : ActionRegistry.getDefaultInt(action.getCode(), i);
	}

	private boolean boolArg(TaskAction action, int i)
	{
		ArgValue arg = action.getBoolArg(i);
		return arg.isSet() ? arg.isOn() : ActionRegistry.getDefaultBool(action.getCode(), i);
	}

	private String stringArg(TaskRun run, TaskAction action, int i)
	{
		return replaceVariables(run, action.getStringArg(i).getValue());
	}

	// a bool arg shown as off / on / toggle: the new state for the current one
	private static boolean toggleArg(TaskAction action, int i, boolean current)
	{
		// 0 is off, 1 on and 2 flips the current state; any other value counts as off.
		int choice = action.getBoolArg(i).getInt();
		return choice == 2 ? !current : choice == 1;
	}

	// wait args (ms, s, m, h, d) in milliseconds
	private long waitArgs(TaskRun run, TaskAction action)
	{
		// For example, 500 ms, 2 s, 1 m, 0 h, 0 d gives 500 + 1000 × (2 + 60 × 1) = 62500 ms. Long
		// arithmetic keeps whole days from overflowing.
		return intArg(run, action, 0) + 1000L * (intArg(run, action, 1) + 60L * (intArg(run, action, 2)
			+ 60L * (intArg(run, action, 3) + 24L * intArg(run, action, 4))));
	}

	// --- the actions

	// If and Wait Until test their conditions themselves
	private static boolean usesOwnConditions(int code)
	{
		// step leaves their conditions alone because If jumps and Wait Until waits, where other
		// actions would be skipped.
		return code == 35 || code == 37;
	}

	/**
	 * The dispatch table: what each action code does. A code not listed fails. An action may set
	 * run.jumpTo (the index to go on at) or run.wakeAt (when the run may go on).
	 */
	private int runAction(TaskRun run, TaskAction action)
	{
		int code = action.getCode();
		switch (code)
		{
		case 30:
			return doWait(run, action);
		case 35:
			return doWaitUntil(run, action);
		case 37:
			return doIf(run, action);
		// End If only marks where If and Else jump to.
		case 38:
			return NEXT;
		case 40:
			return doElse(run);
		case 20:
			return doLaunchApp(run, action);
		case 47:
			// showScene's result decides success; the third argument is null here.
			return SceneManager.showScene(this, stringArg(run, action, 0), null) ? NEXT : FAILED;
		case 130:
			return doPerformTask(run, action);
		case 254:
		case 301:
		case 310:
			return doAudioSetting(run, action);
		case 294:
			return doBluetooth(action);
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
		case 311:
			return doVolume(run, action);
		case 331:
			ContentResolver.setMasterSyncAutomatically(toggleArg(action, 0, ContentResolver.getMasterSyncAutomatically()));
			return NEXT;
		case 332:
			return doGps(action);
		case 425:
			return doWifi(action);
		case 523:
			return doNotify(run, action);
		case 547:
			return doSetVariable(run, action);
		case 549:
			return doClearVariable(run, action);
		case 105:
			return doSetClipboard(run, action);
		case 123:
			return doShell(run, action);
		case 129:
		case 131:
			return doJavaScript(run, action);
		case 347:
			return doTest(run, action);
		case 406:
			return doDeleteFile(run, action);
		case 412:
			return doWriteFile(run, action);
		case 422:
			return doUnzip(run, action);
		case 545:
			return doRandomize(run, action);
		case 590:
			return doSplit(run, action);
		case 592:
			return doJoin(run, action);
		case 598:
			return doSearchReplace(run, action);
		case 41:
			return doSendSms(run, action);
		case 42:
			return doCall(run, action);
		case 113:
		case 114:
		case 433:
		case 439:
			return doHiddenToggle(action);
		case 116:
		case 118:
			return doSendTcp(run, action);
		case 173:
			return doVpn(run, action);
		case 175:
			return doPowerSave(run, action);
		case 192:
			return doPlayRingtone(run, action);
		case 101:
			return doPhoto(run, action);
		case 256:
		case 258:
		case 296:
			return doAudioRoute(action);
		case 295:
			return doBluetoothName(run, action);
		case 312:
			return doLocationMode(run, action);
		case 323:
			return doAirplaneRadios(action);
		case 457:
			return doSetRingtone(run, action);
		case 559:
			return doSay(run, action);
		case 732:
		case 735:
			Logger.warn(TAG, "action " + code + ": the radio is set only through the phone service's hidden interface");
			return FAILED;
		case 915:
			return doCpu(run, action);
		case 16:
			return doLockScreen();
		case 109:
			return doWallpaper(run, action);
		case 133:
			return doTorch(run, action);
		case 150:
			// the power saving mode is set only by the system (a hidden API)
			Logger.warn(TAG, "power saving mode: no API to set it");
			return FAILED;
		case 511:
		case 810:
		case 812:
			return doDisplaySetting(run, action);
		case 988:
		case 989:
			return doUiMode(run, action);
		case 525:
		case 536:
		case 538:
			return doNotify(run, action);
		case 51:
		case 53:
		case 65:
			return doElement(run, action);
		case 69:
			return doAddElement(run, action);
		case 64:
			// the map element is a stand-in without the maps library's camera calls
			Logger.warn(TAG, "map element control: no maps API here");
			return FAILED;
		case 156:
			// keys go to other apps only through an accessibility service, which the app has not
			Logger.warn(TAG, "keys: no accessibility service to send them");
			return FAILED;
		case 18:
			return doKillApp(action);
		case 252:
			return doShare(run, action);
		case 344:
			return doAppInfo(run, action);
		case 135:
			return doGoto(run, action);
		// Code 300 does nothing and succeeds.
		case 300:
			return NEXT;
		default:
			// Codes from CodeNames.FIRST_CODE up belong to plugin actions; any lower code not
			// listed fails.
			if (code >= CodeNames.FIRST_CODE)
				return doPlugin(run, action);
			Logger.warn(TAG, "no action of code " + code + " here");
			return FAILED;
		}
	}

	private int doWait(TaskRun run, TaskAction action)
	{
		// NEXT moves the index on, and the run is simply not ready until wakeAt, so the wait falls
		// between this action and the next.
		run.wakeAt = SystemClock.uptimeMillis() + waitArgs(run, action);
		return NEXT;
	}

	// the conditions are checked again after each wait until they hold
	private int doWaitUntil(TaskRun run, TaskAction action)
	{
		if (!action.hasConditions() || conditionsMet(run, action.conditions()))
			return NEXT;
		// AGAIN keeps the index, so the conditions are checked again at wakeAt. The wait args set
		// the interval, at least 100 ms, so an all-zero wait checks ten times a second.
		run.wakeAt = SystemClock.uptimeMillis() + Math.max(100, waitArgs(run, action));
		return AGAIN;
	}

	// false conditions go on after the If's Else or End If
	private int doIf(TaskRun run, TaskAction action)
	{
		if (!action.hasConditions() || conditionsMet(run, action.conditions()))
			return NEXT;
		// run.index still holds the If's own index here.
		run.jumpTo = matchingEnd(run.task, run.index, true);
		return NEXT;
	}

	// an Else reached from its If's actions goes on after the End If
	private int doElse(TaskRun run)
	{
		// Else is only reached in order after the If's true branch, since a false If jumps past
		// it. It therefore goes past the End If, with elseToo false so that it does not stop at a
		// later Else.
		run.jumpTo = matchingEnd(run.task, run.index, false);
		return NEXT;
	}

	// the index after the Else (when wanted) or End If of the same level, or the task's end
	private static int matchingEnd(Task task, int from, boolean elseToo)
	{
		// Nested Ifs raise depth, and an End If at depth 0 ends the search. For If, A, If, Else,
		// End If, Else, B, End If searched from 0: the inner If makes depth 1, its Else is passed,
		// its End If brings depth back to 0, and the outer Else at 5 gives 6. With no match the
		// action count is returned, and step then ends the task.
		int depth = 0;
		for (int i = from + 1; i < task.getActionCount(); i++)
		{
			int code = task.getAction(i).getCode();
			if (code == 37)
				depth++;
			else if (code == 38 && depth-- == 0)
				return i + 1;
			else if (code == 40 && depth == 0 && elseToo)
				return i + 1;
		}
		return task.getActionCount();
	}

	private int doLaunchApp(TaskRun run, TaskAction action)
	{
		AppSelection app = action.getAppArg(0);
		String pkg = app.getFirstPackage();
		String cls = app.getFirstClassName();
		// Without a class name the package's launch intent is used; a package with none gives null
		// and the action fails.
		Intent intent = cls == null || cls.length() == 0 ? getPackageManager().getLaunchIntentForPackage(pkg)
			: new Intent(Intent.ACTION_MAIN).setClassName(pkg, cls);
		if (intent == null)
			return FAILED;
		String data = stringArg(run, action, 1);
		// Arg 1 becomes the intent's data URI only when it is given.
		if (data.length() > 0)
			intent.setData(Uri.parse(data));
		// A start from a service context needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		return NEXT;
	}

	// the named task runs as a run of its own, at the priority of arg 1, with %par1 and %par2
	private int doPerformTask(TaskRun run, TaskAction action)
	{
		String name = stringArg(run, action, 0);
		Task stored = ProfileStore.getRunStore(this).getTask(name);
		if (stored == null)
			return FAILED;
		// The priority is set on the copy, not on the stored task.
		Task task = stored.copy();
		task.setPriority(intArg(run, action, 1));
		// The child keeps only FLAG_UI and the profile: it is not stepped and has no report
		// intents. This run goes on at once, without waiting for the child.
		TaskRun child = new TaskRun(task, run.flags & FLAG_UI, -1, run.profileId, "task " + run.task.getName(getResources()), null, null);
		child.locals.put("%par1", stringArg(run, action, 2));
		child.locals.put("%par2", stringArg(run, action, 3));
		add(child);
		return NEXT;
	}

	private int doVolume(TaskRun run, TaskAction action)
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int flags = (boolArg(action, 1) ? AudioManager.FLAG_SHOW_UI : 0) | (boolArg(action, 2) ? AudioManager.FLAG_PLAY_SOUND : 0);
		// ActionRegistry maps each volume code to its stream; arg 0 is the new level.
		am.setStreamVolume(ActionRegistry.getVolumeStream(action.getCode()), intArg(run, action, 0), flags);
		return NEXT;
	}

	private int doAudioSetting(TaskRun run, TaskAction action)
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (action.getCode())
		{
		case 254:
			am.setSpeakerphoneOn(toggleArg(action, 0, am.isSpeakerphoneOn()));
			break;
		case 301:
			am.setMicrophoneMute(toggleArg(action, 0, am.isMicrophoneMute()));
			break;
		default:
			// silent mode: 0 off, 1 vibrate, 2 on
			int mode = intArg(run, action, 0);
			// Arg 0 of 0 gives the normal mode, 1 vibrate and 2 silent.
			am.setRingerMode(mode == 1 ? AudioManager.RINGER_MODE_VIBRATE
				: mode == 2 ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
			break;
		}
		return NEXT;
	}

	@SuppressWarnings("deprecation")
	private int doWifi(TaskAction action)
	{
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager, or setWifiEnabled returning false, fails the action.
		return wm != null && wm.setWifiEnabled(toggleArg(action, 0, wm.isWifiEnabled())) ? NEXT : FAILED;
	}

	@SuppressWarnings({"deprecation", "MissingPermission"})
	private int doBluetooth(TaskAction action)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return FAILED;
		boolean on = toggleArg(action, 0, adapter.isEnabled());
		// enable or disable returning false fails the action.
		return (on ? adapter.enable() : adapter.disable()) ? NEXT : FAILED;
	}

	// needs the secure settings permission
	private int doGps(TaskAction action)
	{
		ContentResolver cr = getContentResolver();
		// Any location mode other than off counts as on for a toggle, and turning on always writes
		// high accuracy.
		boolean on = toggleArg(action, 0, Secure.getInt(cr, Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF) != Secure.LOCATION_MODE_OFF);
		try
		{
			Secure.putInt(cr, Secure.LOCATION_MODE, on ? Secure.LOCATION_MODE_HIGH_ACCURACY : Secure.LOCATION_MODE_OFF);
			return NEXT;
		}
		catch (SecurityException e)
		{
			Logger.warn(TAG, "gps: " + e);
			return FAILED;
		}
	}

	// title, text, icon (a drawable of this app, else the default), arg 4: it stays
	private int doNotify(TaskRun run, TaskAction action)
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel, which NotificationHelper supplies.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
			? new Notification.Builder(this, NotificationHelper.getChannel(this)) : new Notification.Builder(this);
		String title = stringArg(run, action, 0);
		ArgImage icon = action.getImageArg(2);
		// Only a resource image of this same package is looked up by name. Anything else, or a
		// name not found (0), falls back to cust_notification.
		int iconId = icon.isResource() && getPackageName().equals(icon.getPackage())
			? getResources().getIdentifier(icon.getResourceName(), "drawable", getPackageName()) : 0;
		builder.setContentTitle(title)
			.setContentText(stringArg(run, action, 1))
			.setSmallIcon(iconId != 0 ? iconId : R.drawable.cust_notification)
			.setOngoing(boolArg(action, 4));
		// The title's hash is the id, so a second notification with the same title replaces the
		// first.
		nm.notify(title.hashCode(), builder.build());
		return NEXT;
	}

	// a local name is set in the run, a global one kept by VariableStore; built-in ones can't be set
	private int doSetVariable(TaskRun run, TaskAction action)
	{
		// The name in arg 0 is taken as written, while the value in arg 1 has its variables
		// replaced.
		return setVariable(run, action.getStringArg(0).getValue(), stringArg(run, action, 1)) ? NEXT : FAILED;
	}

	private int doClearVariable(TaskRun run, TaskAction action)
	{
		String name = action.getStringArg(0).getValue();
		// Built-in globals, and names that are neither local nor global, fail the action.
		if (VariableStore.isLocalName(name))
			run.locals.remove(name);
		else if (VariableStore.isGlobal(name) && !VariableStore.isBuiltIn(name))
			VariableStore.clearVariable(this, name);
		else
			return FAILED;
		return NEXT;
	}

	// --- variables, files and code (categories VARIABLES, FILE, CODE)

	// sets a variable: a local one in the run, a global one that is not built in through VariableStore
	private boolean setVariable(TaskRun run, String name, String value)
	{
		if (VariableStore.isLocalName(name))
			run.locals.put(name, value);
		else if (VariableStore.isGlobal(name) && !VariableStore.isBuiltIn(name))
			VariableStore.setValue(this, name, value);
		else
			return false;
		return true;
	}

	// sets the variable of an optional arg (none named: nothing to do)
	private boolean setVariableArg(TaskRun run, TaskAction action, int i, String value)
	{
		String name = action.getStringArg(i).getValue();
		// An empty name means the arg is unused, which counts as success.
		return name.length() == 0 || setVariable(run, name, value);
	}

	// a path as the file actions take it: absolute, or inside the app's storage folder
	private static java.io.File fileArg(String path)
	{
		// "notes/a.txt" becomes a file in the storage folder, while "/data/x" stays as given.
		return path.startsWith(java.io.File.separator) ? new java.io.File(path) : new java.io.File(Utils.getStorageDir(), path);
	}

	// a file action's "root" box: no root access here, so such an action fails
	private static boolean needsRoot(TaskAction action, int i)
	{
		if (!action.getBoolArg(i).isOn())
			return false;
		Logger.warn(TAG, "action " + action.getCode() + ": no root access");
		return true;
	}

	// text, arg 1: added to the clipboard's text rather than put in its place
	private int doSetClipboard(TaskRun run, TaskAction action)
	{
		android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String text = stringArg(run, action, 0);
		// The new text is added only when there is a clip with at least one item; its first item,
		// read as text, goes in front.
		if (boolArg(action, 1) && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0)
		{
			CharSequence current = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
			text = current + text;
		}
		cm.setPrimaryClip(android.content.ClipData.newPlainText(null, text));
		return NEXT;
	}

	// a whole number between min and max (both in)
	private int doRandomize(TaskRun run, TaskAction action)
	{
		Integer min = Utils.parseInt(stringArg(run, action, 1).trim());
		Integer max = Utils.parseInt(stringArg(run, action, 2).trim());
		if (min == null || max == null || min > max)
		{
			Logger.warn(TAG, "randomize: bad range " + min + "-" + max);
			return FAILED;
		}
		// max - min + 1 values counted from min: 1 and 6 give nextInt(6), 0 to 5, plus 1, so 1 to
		// 6.
		int value = min + new java.util.Random().nextInt(max - min + 1);
		return setVariable(run, action.getStringArg(0).getValue(), Integer.toString(value)) ? NEXT : FAILED;
	}

	// the value's parts (split at the splitter, or at white space when there is none) go to
	// %name1, %name2...; arg 2: the variable split is cleared
	private int doSplit(TaskRun run, TaskAction action)
	{
		String name = action.getStringArg(0).getValue();
		// A name that is not a valid variable name counts as unset and fails the action.
		String value = VariableStore.isValidName(name) ? valueOf(run, name) : null;
		if (value == null)
		{
			Logger.warn(TAG, "split: " + name + " is not set");
			return FAILED;
		}
		String splitter = stringArg(run, action, 1);
		// With splitter "," and the -1 limit, "a,b,,c" keeps its empty part: %x1 a, %x2 b, %x3 "",
		// %x4 c. With no splitter, "  a  b " is trimmed and split at runs of white space into a
		// and b.
		String[] parts = splitter.length() == 0 ? value.trim().split("\\s+") : value.split(Pattern.quote(splitter), -1);
		for (int i = 0; i < parts.length; i++)
			if (!setVariable(run, name + (i + 1), parts[i]))
				return FAILED;
		// The variable is cleared only after every part has been set.
		if (boolArg(action, 2))
		{
			if (VariableStore.isLocalName(name))
				run.locals.remove(name);
			else
				VariableStore.clearVariable(this, name);
		}
		return NEXT;
	}

	// %name1, %name2... (up to the first one not set) joined with the joiner into %name
	private int doJoin(TaskRun run, TaskAction action)
	{
		String name = action.getStringArg(0).getValue();
		String joiner = stringArg(run, action, 1);
		StringBuilder joined = new StringBuilder();
		String part;
		int i = 1;
		// The loop stops at the first unset %nameN. With %x1 a, %x2 b and joiner "-", %x becomes
		// "a-b". i is still 1 when %x1 is unset.
		while (VariableStore.isValidName(name) && (part = valueOf(run, name + i)) != null)
		{
			if (i++ > 1)
				joined.append(joiner);
			joined.append(part);
		}
		if (i == 1)
		{
			Logger.warn(TAG, "join: " + name + "1 is not set");
			return FAILED;
		}
		return setVariable(run, name, joined.toString()) ? NEXT : FAILED;
	}

	/**
	 * A regular expression (arg 1) searched in the variable's value: arg 2 ignores case, arg 3
	 * lets ^ and $ match at each line, arg 4 takes the first match only; the matches go to the
	 * variables %name1... of arg 5 (when named); arg 6 replaces them in the variable by arg 7.
	 */
	private int doSearchReplace(TaskRun run, TaskAction action)
	{
		String name = action.getStringArg(0).getValue();
		String value = VariableStore.isValidName(name) ? valueOf(run, name) : null;
		if (value == null)
		{
			Logger.warn(TAG, "search: " + name + " is not set");
			return FAILED;
		}
		// The pattern arg has its variables replaced before it is compiled. A pattern that does
		// not compile throws, and the action fails through step.
		Matcher m = Pattern.compile(stringArg(run, action, 1), (boolArg(action, 2) ? Pattern.CASE_INSENSITIVE : 0)
			| (boolArg(action, 3) ? Pattern.MULTILINE : 0)).matcher(value);
		boolean firstOnly = boolArg(action, 4);
		String matchesName = action.getStringArg(5).getValue();
		int count = 0;
		while (m.find())
		{
			count++;
			// Matches are numbered from 1, as %m1, %m2 and so on, for a matchesName of %m.
			if (matchesName.length() > 0 && !setVariable(run, matchesName + count, m.group()))
				return FAILED;
			if (firstOnly)
				break;
		}
		if (boolArg(action, 6))
		{
			String with = Matcher.quoteReplacement(stringArg(run, action, 7));
			// The find loop has used the matcher up, so reset starts the replacement from the
			// beginning; with firstOnly only the first match is replaced.
			m.reset();
			return setVariable(run, name, firstOnly ? m.replaceFirst(with) : m.replaceAll(with)) ? NEXT : FAILED;
		}
		return NEXT;
	}

	// the test chosen in arg 0 on the name in arg 1; its result goes to the variable of arg 2
	private int doTest(TaskRun run, TaskAction action)
	{
		String what = stringArg(run, action, 1);
		String result;
		// VarArgMode.fromIndex reads the mode; every mode not listed reads a variable.
		switch (VarArgMode.fromIndex(intArg(run, action, 0)))
		{
		case TimerRemaining:
			// -1 means no timer has been found for the task named in arg 1.
			int remaining = TaskerAppWidgetConfigure.getTimerCountForTask(this, what);
			if (remaining == -1)
			{
				Logger.warn(TAG, "test: no timer for " + what);
				return FAILED;
			}
			result = Integer.toString(remaining);
			break;
		case ActionAvailable:
			result = Boolean.toString(ActionRegistry.codeFromName(what) != -1);
			break;
		case StateAvailable:
			result = Boolean.toString(Arrays.asList(ArgHelper.getNames()).contains(what));
			break;
		case EventAvailable:
			result = Boolean.toString(Arrays.asList(ButtonTypes.getNames()).contains(what));
			break;
		default:
			// the value of the variable named as it stands in the arg, "" when it is not set
			String name = action.getStringArg(1).getValue().trim();
			if (!VariableStore.isValidName(name))
			{
				Logger.warn(TAG, "test: not a variable name: " + name);
				return FAILED;
			}
			result = valueOf(run, name);
			if (result == null)
				result = "";
			break;
		}
		return setVariable(run, action.getStringArg(2).getValue(), result) ? NEXT : FAILED;
	}

	// arg 1: the file is written over with random bytes that many times before it goes; arg 2 root
	private int doDeleteFile(TaskRun run, TaskAction action)
	{
		if (needsRoot(action, 2))
			return FAILED;
		java.io.File file = fileArg(stringArg(run, action, 0));
		if (!file.isFile())
		{
			Logger.warn(TAG, "delete: no file " + file);
			return FAILED;
		}
		try
		{
			// Overwriting happens only for passes above 0. "rws" makes each write reach storage
			// before the next.
			int passes = intArg(run, action, 1);
			if (passes > 0)
			{
				try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rws"))
				{
					java.util.Random random = new java.util.Random();
					byte[] block = new byte[8192];
					for (int pass = 0; pass < passes; pass++)
					{
						out.seek(0);
						// Each pass starts at 0 and writes whole blocks until the length is
						// covered: a 20000-byte file takes 8192, 8192 and 3616 bytes.
						for (long left = out.length(); left > 0; left -= block.length)
						{
							random.nextBytes(block);
							out.write(block, 0, (int) Math.min(left, block.length));
						}
					}
				}
			}
		}
		catch (java.io.IOException e)
		{
			Logger.warn(TAG, "delete: " + e);
			return FAILED;
		}
		// The result of File.delete decides success.
		return file.delete() ? NEXT : FAILED;
	}

	// the text into the file (its folders made); arg 2: added at its end; arg 3 root
	private int doWriteFile(TaskRun run, TaskAction action)
	{
		if (needsRoot(action, 3))
			return FAILED;
		java.io.File file = fileArg(stringArg(run, action, 0));
		java.io.File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		// Arg 2 true opens the file for appending, false truncates it.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file, boolArg(action, 2)))
		{
			out.write(stringArg(run, action, 1).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return NEXT;
		}
		catch (java.io.IOException e)
		{
			Logger.warn(TAG, "write: " + e);
			return FAILED;
		}
	}

	// a zip file unpacked into the folder of arg 1 (or its own folder); arg 2: the zip file is deleted after
	private int doUnzip(TaskRun run, TaskAction action)
	{
		java.io.File zip = fileArg(stringArg(run, action, 0));
		String dirArg = stringArg(run, action, 1);
		// Without arg 1 the zip's own folder is the target.
		java.io.File dir = dirArg.length() == 0 ? zip.getAbsoluteFile().getParentFile() : fileArg(dirArg);
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip)))
		{
			// The trailing separator makes the prefix test exact: with /a/b/ as top, /a/bc/x is
			// outside, though /a/bc starts with /a/b.
			String top = dir.getCanonicalPath() + java.io.File.separator;
			byte[] buffer = new byte[8192];
			java.util.zip.ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				java.io.File target = new java.io.File(dir, entry.getName());
				// an entry may not lead out of the folder
				if (!target.getCanonicalPath().startsWith(top))
					throw new java.io.IOException("entry outside the folder: " + entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				// Parent folders are made here too, for zips that list a file before, or without,
				// its folder entry.
				target.getParentFile().mkdirs();
				try (java.io.FileOutputStream out = new java.io.FileOutputStream(target))
				{
					int n;
					// Reads stop at the end of the current entry, so each file gets only its own
					// bytes.
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				}
			}
		}
		catch (java.io.IOException e)
		{
			Logger.warn(TAG, "unzip: " + e);
			return FAILED;
		}
		// Arg 2 deletes the zip only after every entry was written; a failed delete fails the
		// action.
		return !boolArg(action, 2) || zip.delete() ? NEXT : FAILED;
	}

	// --- work that an action waits for, done on a thread of its own (a shell command, a script, a
	// TCP send) or by a platform callback (speech): its run waits until it ends

	/**
	 * The work, and what it leaves for its action to take up when the run goes on: the action is
	 * run again once the work has ended (end) or its deadline has passed.
	 */
	private class Job
	{
		/**
		 * A worker fills output, errors, exitCode and error before calling end, and the action
		 * reads them on the main thread once the run has woken.
		 */
		final TaskRun run;
		final long deadline;
		/**
		 * volatile because a worker sets it while the main thread reads it in ok, takeJob and
		 * isVoiceActive.
		 */
		volatile boolean ended = false;
		String output = "", errors = "", exitCode = "";
		// why the work failed, or null
		String error = null;
		/**
		 * The bundle the script sees and may change; doJavaScript copies it back into the run.
		 */
		Bundle locals;
		android.speech.tts.TextToSpeech tts = null;

		// timeMs: how long the run waits at most, Long.MAX_VALUE without limit
		Job(TaskRun run, long timeMs)
		{
			this.run = run;
			// Long.MAX_VALUE means no deadline; otherwise the deadline is on the uptime clock,
			// like wakeAt.
			deadline = timeMs == Long.MAX_VALUE ? Long.MAX_VALUE : SystemClock.uptimeMillis() + timeMs;
		}

		// from any thread, once the work has ended (error set if it failed): the run goes on
		void end()
		{
			ended = true;
			// Posting moves the wake onto the main thread, and the check inside makes an end that
			// comes late do nothing.
			handler.post(new Runnable()
			{
				public void run()
				{
					// a run cancelled, or gone on at the deadline, no longer waits for it
					if (run.job == Job.this)
					{
						run.wakeAt = 0;
						handler.post(processor);
					}
				}
			});
		}

		boolean ok()
		{
			// A job taken at its deadline before it ended is not ok, even without an error.
			return ended && error == null;
		}
	}

	// the run waits for the job (its action is run again when it ends, or at its deadline)
	private int startJob(Job job)
	{
		// run.job marks the run as waiting for this job, and wakeAt = deadline makes it ready then
		// at the latest. AGAIN keeps the index, so the same action picks up the result.
		job.run.job = job;
		job.run.wakeAt = job.deadline;
		return AGAIN;
	}

	/**
	 * The job of the run, which it no longer keeps: null when its action has begun none, else the
	 * job once it has ended or its deadline has passed (the run is woken for nothing else).
	 */
	private Job takeJob(TaskRun run)
	{
		Job job = run.job;
		// Taking the job clears run.job, so an end that comes later finds another job or none and
		// wakes nothing.
		dropJob(run);
		if (job != null && !job.ended)
			Logger.warn(TAG, "run " + run.id + ": out of time");
		return job;
	}

	// the run waits for its job no longer (taken up, or the run cancelled): its speech engine is shut down
	private static void dropJob(TaskRun run)
	{
		if (run.job != null && run.job.tts != null)
			run.job.tts.shutdown();
		run.job = null;
	}

	// the seconds of a timeout arg in milliseconds, 0 for no limit
	private static long timeoutMs(int seconds)
	{
		// 0 seconds means no limit; 30 gives 30000 ms.
		return seconds == 0 ? Long.MAX_VALUE : seconds * 1000L;
	}

	/**
	 * A shell command (arg 0), waited for up to arg 1 seconds (0 without limit); arg 2 root.
	 * Its output, errors and exit code go to the variables of args 3, 4 and 5 (those named); a
	 * command that exits with other than 0 fails.
	 */
	private int doShell(TaskRun run, TaskAction action)
	{
		// The first call starts the work and returns AGAIN; the second, once the job has ended,
		// sets the variables and decides the result.
		Job done = takeJob(run);
		if (done != null)
		{
			if (!setVariableArg(run, action, 3, done.output) || !setVariableArg(run, action, 4, done.errors)
				|| !setVariableArg(run, action, 5, done.exitCode))
				return FAILED;
			if (done.error != null)
				Logger.warn(TAG, "shell: " + done.error);
			return done.error == null ? NEXT : FAILED;
		}
		if (needsRoot(action, 2))
			return FAILED;
		final String command = stringArg(run, action, 0);
		final long timeout = timeoutMs(intArg(run, action, 1));
		// The job itself has no deadline: runCommand applies the timeout and always ends the job.
		final Job job = new Job(run, Long.MAX_VALUE);
		new Thread(new Runnable()
		{
			public void run()
			{
				runCommand(command, timeout, job);
				job.end();
			}
		}, "shell").start();
		// The thread ends the job whether the command succeeded, failed or timed out.
		return startJob(job);
	}

	/**
	 * A plugin action: its bundle (arg 0, variables replaced) goes to the plugin's package (arg 1)
	 * as the monitor's queries go. With a timeout (arg 3 in seconds, the full value without limit)
	 * the run waits for the plugin's finished broadcast, or the timeout, before its next action.
	 */
	private int doPlugin(TaskRun run, TaskAction action)
	{
		// A taken job means the plugin finished or the timeout passed; either way the action
		// counts as done.
		if (takeJob(run) != null)
			return NEXT;
		Bundle bundle = action.getBundleArg(0).buildBundle(this, "run " + run.id, run.localsBundle());
		Intent intent = new Intent(CodeNames.FIRE_ACTION).setPackage(stringArg(run, action, 1))
			.putExtra(CodeNames.EXTRA_RUN, run.id);
		if (bundle != null)
			intent.putExtras(bundle);
		sendBroadcast(intent);
		int timeout = intArg(run, action, 3);
		// 0 sends the broadcast and goes on at once. The full value waits without limit, and any
		// other value waits that many seconds.
		if (timeout == 0)
			return NEXT;
		return startJob(new Job(run, timeout == CodeNames.getFullValue() ? Long.MAX_VALUE : timeout * 1000L));
	}

	// the plugin action of the run is done: the run goes on
	private void pluginFinished(int runId)
	{
		// Only a run still waiting on a plugin action is woken; an unknown or stale run id does
		// nothing.
		for (TaskRun run : runs)
			if (run.id == runId && run.job != null && run.task.getAction(run.index).getCode() >= CodeNames.FIRST_CODE)
				run.job.end();
	}

	// on the work's thread
	private static void runCommand(String command, long timeout, Job job)
	{
		try
		{
			final Process process = new ProcessBuilder("sh", "-c", command).start();
			// Closing the input gives a command that reads input an end at once, so it does not
			// wait for it.
			process.getOutputStream().close();
			final String[] errors = {""};
			// Errors are read on their own thread, so a command that fills its error pipe does not
			// stall while its output is read.
			Thread errorReader = new Thread(new Runnable()
			{
				public void run()
				{
					errors[0] = readAll(process.getErrorStream());
				}
			});
			errorReader.start();
			String output = readAllUntil(process, timeout);
			if (output == null)
			{
				// On timeout the process is destroyed and only error is set; output and exit code
				// stay empty.
				process.destroy();
				job.error = "timed out: " + command;
				return;
			}
			// Joined after the output reader, so both streams are complete before the exit code is
			// read.
			errorReader.join();
			job.output = output;
			job.errors = errors[0];
			job.exitCode = Integer.toString(process.exitValue());
			// A nonzero exit sets error, so the action fails after its variables have been set.
			if (process.exitValue() != 0)
				job.error = "exit code " + job.exitCode + ": " + command;
		}
		catch (java.io.IOException | InterruptedException e)
		{
			job.error = e.toString();
		}
	}

	// the process's output once it has ended, or null when it is still running after the timeout
	private static String readAllUntil(Process process, long timeout) throws InterruptedException
	{
		final String[] output = {""};
		final java.io.InputStream in = process.getInputStream();
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				output[0] = readAll(in);
			}
		});
		reader.start();
		// The deadline uses wall time, unlike the run's uptime waits.
		long deadline = timeout == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		while (reader.isAlive())
		{
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return null;
			// Joins in slices of at most a second until the reader finishes or the time is up; the
			// reader ends when the process closes its output.
			reader.join(Math.min(left, 1000));
		}
		// Waiting for the process makes exitValue safe to read afterwards.
		process.waitFor();
		return output[0];
	}

	// the text of the stream, without its last line end
	private static String readAll(java.io.InputStream in)
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			int n;
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
		}
		catch (java.io.IOException e)
		{
			Logger.warn(TAG, "read: " + e);
		}
		String text = new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		// One trailing newline is dropped: "ok\n" gives "ok", and "ok\n\n" gives "ok\n".
		return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
	}

	/**
	 * JavaScript through JsInterpreter: the script (code 129: arg 0; code 131: the file of arg 0)
	 * with the libraries of arg 1; arg 2: variables in it are replaced first; arg 3: the seconds it
	 * may take (0 without limit). It sees the run's local variables and may set them.
	 */
	private int doJavaScript(TaskRun run, TaskAction action)
	{
		Job done = takeJob(run);
		if (done != null)
		{
			// Every local the script left in the bundle is copied back into the run, replacing
			// earlier values.
			for (String name : done.locals.keySet())
				run.locals.put(name, done.locals.getString(name));
			if (done.error != null)
				Logger.warn(TAG, "script: " + done.error);
			return done.error == null ? NEXT : FAILED;
		}
		String code;
		// Code 129's script is taken raw, with arg 2 deciding about replacement; the file path of
		// code 131 has its variables replaced.
		if (action.getCode() == 129)
			code = action.getStringArg(0).getValue();
		else
		{
			// A path that resolvePath cannot resolve fails the action before any script runs.
			String path = Utils.resolvePath(stringArg(run, action, 0));
			if (path == null)
			{
				Logger.warn(TAG, "script: no file " + stringArg(run, action, 0));
				return FAILED;
			}
			try
			{
				code = new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()),
					java.nio.charset.StandardCharsets.UTF_8);
			}
			catch (java.io.IOException e)
			{
				Logger.warn(TAG, "script: " + e);
				return FAILED;
			}
		}
		if (boolArg(action, 2))
			code = replaceVariables(run, code);
		Job job = new Job(run, Long.MAX_VALUE);
		job.locals = run.localsBundle();
		long timeout = timeoutMs(intArg(run, action, 3));
		// The timeout in ms is held to the int range, so no limit becomes Integer.MAX_VALUE.
		JsInterpreter.runPureScript(this, (int) Math.min(timeout, Integer.MAX_VALUE), null, 100, false, code,
			stringArg(run, action, 1), job.locals, new ScriptDone(job));
		return startJob(job);
	}

	// a script's end, told on the main thread
	private class ScriptDone extends JsTestCallback
	{
		private final Job job;

		ScriptDone(Job job)
		{
			super(null, 0);
			this.job = job;
		}

		@Override
		public void onScriptDone(String result, String error)
		{
			// A null error means the script succeeded; end then wakes the run.
			job.error = error;
			job.end();
		}
	}

	// --- net, phone, location, settings, audio: work that a run waits for

	// the time a spoken text may take beyond 0.1 s a letter
	private static final long SAY_MS = 30000;

	// a path as the user gives it: an absolute one, or one in the primary storage
	private static java.io.File userFile(String path)
	{
		java.io.File file = new java.io.File(path);
		// Relative paths here go under the primary storage, unlike fileArg's app folder.
		return file.isAbsolute() ? file : new java.io.File(Utils.primaryStorageDir(), path);
	}

	// arg 0: the numbers (comma separated), 1: the text, 2: a copy in the sent box (before API 19;
	// from then on the system keeps one)
	private int doSendSms(TaskRun run, TaskAction action)
	{
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		String text = stringArg(run, action, 1);
		// The first entry of calculateLength is the number of messages; a text needing more than
		// one goes as a multipart message.
		boolean multipart = android.telephony.SmsMessage.calculateLength(text, false)[0] > 1;
		for (String number : stringArg(run, action, 0).split(","))
		{
			// Numbers are trimmed and empty entries skipped, so "123, ,456" sends two messages.
			number = number.trim();
			if (number.length() == 0)
				continue;
			if (multipart)
				sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
			else
				sms.sendTextMessage(number, null, text, null, null);
			// The sent-box copy is written by hand only below API 19.
			if (boolArg(action, 2) && Build.VERSION.SDK_INT < 19)
			{
				android.content.ContentValues values = new android.content.ContentValues();
				values.put("address", number);
				values.put("body", text);
				getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			}
		}
		return NEXT;
	}

	// arg 0: the number; arg 1: it is called at once (the call permission), else the dialler shows it
	private int doCall(TaskRun run, TaskAction action)
	{
		// ACTION_CALL places the call at once and ACTION_DIAL only fills in the dialler; the
		// number goes into a tel: URI.
		startActivity(new Intent(boolArg(action, 1) ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
			Uri.fromParts("tel", stringArg(run, action, 0), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return NEXT;
	}

	/**
	 * Wi-Fi tether (113), USB tether (114), mobile data (433), WiMAX (439): only the hidden methods
	 * of older systems set them; where those are gone the action fails.
	 */
	private int doHiddenToggle(TaskAction action)
	{
		int code = action.getCode();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			switch (code)
			{
			case 113:
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				int state = TetherState.getState(wm);
				// Called by reflection. A method missing on this system throws, and the catch
				// below turns that into a failure.
				Object done = WifiManager.class.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class)
					.invoke(wm, null, toggleArg(action, 0, state == 2 || state == 3));
				// Only a Boolean true result counts as success.
				return Boolean.TRUE.equals(done) ? NEXT : FAILED;
			case 114:
				// USB tethering counts as on when an up interface matches the USB pattern.
				boolean usb = Utils.matchIndex(NetworkUtil.getUsbRegex(this), NetworkUtil.getUpInterfaces(this)) != -1;
				Object result = android.net.ConnectivityManager.class.getMethod("setUsbTethering", boolean.class)
					.invoke(cm, toggleArg(action, 0, usb));
				// A result of 0 counts as success.
				return Integer.valueOf(0).equals(result) ? NEXT : FAILED;
			case 433:
				android.net.ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class)
					.invoke(cm, toggleArg(action, 0, NetworkUtil.isMobileDataOn(cm)));
				// No result is checked here: no exception means done.
				return NEXT;
			default:
				// Any other code here is 439; a device without the service fails through the catch
				// below.
				Object wimax = getSystemService("WiMax");
				int wimaxState = WimaxUtil.getState(this);
				wimax.getClass().getMethod("setWimaxEnabled", boolean.class)
					.invoke(wimax, toggleArg(action, 0, wimaxState == 2 || wimaxState == 3));
				return NEXT;
			}
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			Logger.warn(TAG, "action " + code + ": the system has no method for it here: " + e);
			return FAILED;
		}
	}

	// 116 a file, 118 a text (arg 2), to host arg 0, port arg 1 over TCP, within arg 3 seconds
	private int doSendTcp(TaskRun run, TaskAction action)
	{
		Job done = takeJob(run);
		if (done != null)
			return done.ok() ? NEXT : FAILED;
		String host = stringArg(run, action, 0);
		int port = intArg(run, action, 1);
		String data = stringArg(run, action, 2);
		// Arg 3 is in seconds. The job's deadline is a second beyond the socket's timeouts, so the
		// socket normally gives up first and reports its own error.
		int timeout = 1000 * intArg(run, action, 3);
		Job job = new Job(run, timeout + 1000L);
		new Thread(new TcpSender(job, host, port, action.getCode() == 116 ? userFile(data) : null, data, timeout),
			"send " + host).start();
		return startJob(job);
	}

	// sends a file, or else a text, to a host and port; the work ends when all of it has gone
	private static class TcpSender implements Runnable
	{
		private final Job job;
		private final String host;
		private final int port;
		private final java.io.File file;
		private final String text;
		private final int timeout;

		TcpSender(Job job, String host, int port, java.io.File file, String text, int timeout)
		{
			this.job = job;
			this.host = host;
			this.port = port;
			this.file = file;
			this.text = text;
			this.timeout = timeout;
		}

		public void run()
		{
			// try-with-resources closes the socket on every path, and end is called after it,
			// success or not.
			try (java.net.Socket socket = new java.net.Socket())
			{
				// The same timeout limits the connect and, through setSoTimeout, each read.
				socket.connect(new java.net.InetSocketAddress(host, port), timeout);
				socket.setSoTimeout(timeout);
				java.io.OutputStream out = socket.getOutputStream();
				if (file == null)
					out.write(text.getBytes("UTF-8"));
				else
					try (java.io.InputStream in = new java.io.FileInputStream(file))
					{
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; )
							out.write(buffer, 0, n);
					}
				out.flush();
			}
			catch (java.io.IOException e)
			{
				Logger.warn(TAG, "send to " + host + ":" + port + ": " + e);
				job.error = e.toString();
			}
			job.end();
		}
	}

	// arg 0: 0 connect, 1 disconnect, 2 toggle; arg 1: the apps it applies to. Connecting needs the
	// user's leave to run a VPN (VpnService.prepare)
	private int doVpn(TaskRun run, TaskAction action)
	{
		int mode = intArg(run, action, 0);
		// Toggle connects unless MyVpnService reports Connected; other modes follow
		// isDisconnectMode.
		boolean connect = mode == 2 ? MyVpnService.getState() != MyVpnService.State.Connected : !MyVpnService.isDisconnectMode(mode);
		Intent intent = new Intent(this, MyVpnService.class);
		if (!connect)
		{
			stopService(intent);
			return NEXT;
		}
		// prepare returns an intent while the user's consent is still needed. No activity is
		// started here, so the action fails.
		if (android.net.VpnService.prepare(this) != null)
		{
			Logger.warn(TAG, "vpn: the user has not allowed it");
			return FAILED;
		}
		AppSelection apps = action.getAppArg(1);
		ArrayList<String> packages = new ArrayList<>();
		// The package of every selected app goes to the service in EXTRA_APPS.
		for (int i = 0; i < apps.getCount(); i++)
			packages.add(apps.getPackage(i));
		startService(intent.putStringArrayListExtra(MyVpnService.EXTRA_APPS, packages));
		return NEXT;
	}

	// a global setting; it needs the secure settings permission
	private int putGlobal(String name, String value)
	{
		try
		{
			android.provider.Settings.Global.putString(getContentResolver(), name, value);
			return NEXT;
		}
		catch (SecurityException e)
		{
			Logger.warn(TAG, name + ": " + e);
			return FAILED;
		}
	}

	// arg 0: a PowerSaveMode
	private int doPowerSave(TaskRun run, TaskAction action)
	{
		// Only BatterySaver writes "1"; every other mode writes "0".
		return putGlobal("low_power", intArg(run, action, 0) == PowerSaveMode.BatterySaver.ordinal() ? "1" : "0");
	}

	// the radios that airplane mode turns off: args 0-4 Bluetooth, cell, NFC, Wi-Fi, WiMAX
	private int doAirplaneRadios(TaskAction action)
	{
		String[] radios = {"bluetooth", "cell", "nfc", "wifi", "wimax"};
		StringBuilder list = new StringBuilder();
		// Args 0 and 3 on give "bluetooth,wifi"; all off gives "", so airplane mode turns no radio
		// off.
		for (int i = 0; i < radios.length; i++)
			if (boolArg(action, i))
				list.append(list.length() == 0 ? "" : ",").append(radios[i]);
		return putGlobal(android.provider.Settings.Global.AIRPLANE_MODE_RADIOS, list.toString());
	}

	// arg 0: code 312's index of a location mode; it needs the secure settings permission
	private int doLocationMode(TaskRun run, TaskAction action)
	{
		try
		{
			// ActionRegistry.convertMode turns the arg's index into a LOCATION_MODE value.
			Secure.putInt(getContentResolver(), Secure.LOCATION_MODE, ActionRegistry.convertMode(intArg(run, action, 0)));
			return NEXT;
		}
		catch (SecurityException e)
		{
			Logger.warn(TAG, "location mode: " + e);
			return FAILED;
		}
	}

	private static final long PHOTO_MS = 10000;
	// the camera parameter of each of args 6 to 9, and its values by index
	private static final String[] photoKeys = {"scene-mode", "whitebalance", "flash-mode", "focus-mode"};
	/**
	 * Index i of photoFeatures and photoValues goes with photoKeys[i], so the three tables must
	 * stay in step.
	 */
	private static final CameraFeature[] photoFeatures = {CameraFeature.Scene, CameraFeature.White,
		CameraFeature.Flash, CameraFeature.Focus};
	private static final String[][] photoValues = {ActionRegistry.sceneValues, ActionRegistry.whiteValues,
		ActionRegistry.flashValues, ActionRegistry.focusValues};

	/**
	 * A photo with the back (arg 0: 0) or front camera, saved as arg 1 + ".jpg"; arg 5 the picture size
	 * (empty: the largest), args 6 to 9 scene, white balance, flash and focus, each set only where the
	 * camera has that value. Args 2 to 4 are not read.
	 */
	private int doPhoto(TaskRun run, TaskAction action)
	{
		Job done = takeJob(run);
		if (done != null)
			return done.ok() ? NEXT : FAILED;
		// Any arg 0 other than 0 asks for camera 1, else camera 0. -1 from getCameraIndex means
		// there is no such camera.
		int index = CameraProxy.getCameraIndex(intArg(run, action, 0) != 0 ? 1 : 0);
		final android.hardware.Camera camera = index == -1 ? null : CameraProxy.open(index, TAG, "photo");
		if (camera == null)
			return FAILED;
		final java.io.File file = fileArg(stringArg(run, action, 1) + ".jpg");
		// The run waits at most PHOTO_MS for the picture callback.
		final Job job = new Job(run, PHOTO_MS);
		try
		{
			android.hardware.Camera.Parameters params = camera.getParameters();
			String[] sizes = CameraProxy.getPictureSizes(camera, false);
			String size = stringArg(run, action, 5);
			// An empty size takes the last size CameraProxy lists, or keeps the camera's default
			// when it lists none; a given size is matched by findSize. Sizes are "WxH":
			// "1920x1080" sets 1920 by 1080.
			size = size.length() == 0 ? (sizes.length == 0 ? null : sizes[sizes.length - 1]) : CameraProxy.findSize(size, sizes);
			if (size != null)
				params.setPictureSize(Integer.parseInt(size.split("x")[0]), Integer.parseInt(size.split("x")[1]));
			for (int i = 0; i < photoKeys.length; i++)
			{
				// Args 6 to 9 index the value tables. A value the camera does not support is left
				// unset rather than failing the action.
				String value = photoValues[i][intArg(run, action, 6 + i)];
				List<String> supported = CameraProxy.getSupportedValues(photoFeatures[i], camera, false);
				if (supported != null && supported.contains(value))
					params.set(photoKeys[i], value);
			}
			camera.setParameters(params);
			// takePicture needs a running preview, and a SurfaceTexture gives the preview a target
			// without a view.
			camera.setPreviewTexture(new android.graphics.SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new android.hardware.Camera.PictureCallback()
			{
				public void onPictureTaken(byte[] data, android.hardware.Camera taken)
				{
					// The picture is written first, then the camera released and the job ended, so
					// a write error fails the action.
					java.io.File dir = file.getParentFile();
					if (dir != null)
						dir.mkdirs();
					try (java.io.FileOutputStream out = new java.io.FileOutputStream(file))
					{
						out.write(data);
					}
					catch (java.io.IOException e)
					{
						job.error = e.toString();
					}
					camera.release();
					job.end();
				}
			});
		}
		catch (java.io.IOException | RuntimeException e)
		{
			Logger.warn(TAG, "photo: " + e);
			// The camera is released on this path too, since no callback will come.
			camera.release();
			return FAILED;
		}
		return startJob(job);
	}

	// arg 0: the type (ActionRegistry.getRingtoneType), 1: the sound's title, 2: the stream it plays on
	private int doPlayRingtone(TaskRun run, TaskAction action)
	{
		String title = stringArg(run, action, 1);
		// A sound not found by type and title gives a null uri, and the action fails.
		Uri uri = RingtoneHelper.findRingtone(this, ActionRegistry.getRingtoneType(intArg(run, action, 0)), title);
		android.media.Ringtone ringtone = uri == null ? null : android.media.RingtoneManager.getRingtone(this, uri);
		if (ringtone == null)
		{
			Logger.warn(TAG, "no sound " + title);
			return FAILED;
		}
		// Arg 2, a stream number, sets the ringtone's legacy stream type.
		ringtone.setAudioAttributes(new android.media.AudioAttributes.Builder().setLegacyStreamType(intArg(run, action, 2)).build());
		ringtone.play();
		return NEXT;
	}

	// arg 0: the type, 1: the title of the sound that becomes its default, "Silent" for none; it
	// needs the write settings permission
	private int doSetRingtone(TaskRun run, TaskAction action)
	{
		int type = ActionRegistry.getRingtoneType(intArg(run, action, 0));
		String title = stringArg(run, action, 1);
		Uri uri = RingtoneHelper.findRingtone(this, type, title);
		// "Silent" may find nothing, and its null uri then clears the default.
		if (uri == null && !title.equals("Silent"))
		{
			Logger.warn(TAG, "no sound " + title);
			return FAILED;
		}
		try
		{
			android.media.RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return NEXT;
		}
		catch (SecurityException e)
		{
			Logger.warn(TAG, "ringtone: " + e);
			return FAILED;
		}
	}

	// 256 in a call and 258 in a voice chat (the audio mode), 296 Bluetooth voice (SCO)
	private int doAudioRoute(TaskAction action)
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (action.getCode() == 296)
		{
			// Bluetooth voice counts as on while SCO is on.
			boolean on = toggleArg(action, 0, am.isBluetoothScoOn());
			if (on)
				am.startBluetoothSco();
			else
				am.stopBluetoothSco();
			am.setBluetoothScoOn(on);
		}
		else
		{
			// 256 works on the in-call mode and 258 on the voice chat mode; turning either off
			// restores MODE_NORMAL.
			int which = action.getCode() == 256 ? 0 : 1;
			// AudioHelper.getMode returning 1 counts as on for a toggle.
			boolean on = toggleArg(action, 0, AudioHelper.getMode(am, which) == 1);
			am.setMode(!on ? AudioManager.MODE_NORMAL : which == 0 ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
		}
		return NEXT;
	}

	@SuppressWarnings("MissingPermission")
	private int doBluetoothName(TaskRun run, TaskAction action)
	{
		BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
		return adapter != null && adapter.setName(stringArg(run, action, 0)) ? NEXT : FAILED;
	}

	/**
	 * Says arg 0. Arg 1: "engine:voice", each "default" or an engine's package and a language tag;
	 * 2: the stream; 3 and 4: pitch and speed, 5 the normal; 6: the engine may synthesise over the
	 * network. The run goes on when it has been said.
	 */
	private int doSay(TaskRun run, TaskAction action)
	{
		Job done = takeJob(run);
		if (done != null)
			return done.ok() ? NEXT : FAILED;
		String text = stringArg(run, action, 0);
		String[] engineVoice = stringArg(run, action, 1).split(":", 2);
		// "default:en-GB" uses the default engine with British English. An empty or "default"
		// engine gives null, the system's default engine, and a missing voice part reads as
		// "default".
		String engine = engineVoice[0].length() == 0 || engineVoice[0].equals("default") ? null : engineVoice[0];
		// The wait grows with the text: 30 s plus 0.1 s a letter, so 50 letters give 35 s.
		Job job = new Job(run, SAY_MS + 100L * text.length());
		// The engine is kept on the job so that dropJob shuts it down when the action takes the
		// job up, or when the run is cancelled.
		job.tts = new android.speech.tts.TextToSpeech(this, new Speaker(job, text,
			engineVoice.length > 1 ? engineVoice[1] : "default", intArg(run, action, 2), intArg(run, action, 3),
			intArg(run, action, 4), boolArg(action, 6)), engine);
		return startJob(job);
	}

	// once the speech engine is ready: says the text, and the work ends when it has been said
	private static class Speaker extends android.speech.tts.UtteranceProgressListener
		implements android.speech.tts.TextToSpeech.OnInitListener
	{
		private final Job job;
		private final String text, voice;
		private final int stream, pitch, speed;
		private final boolean network;

		Speaker(Job job, String text, String voice, int stream, int pitch, int speed, boolean network)
		{
			this.job = job;
			this.text = text;
			this.voice = voice;
			this.stream = stream;
			this.pitch = pitch;
			this.speed = speed;
			this.network = network;
		}

		public void onInit(int status)
		{
			android.speech.tts.TextToSpeech tts = job.tts;
			// job.tts is assigned only after the constructor returns, so an init that arrives
			// earlier finds it null and fails the job.
			if (status != android.speech.tts.TextToSpeech.SUCCESS || tts == null)
			{
				Logger.warn(TAG, "say: no speech engine (" + status + ")");
				job.error = "no speech engine";
				job.end();
				return;
			}
			if (!voice.equals("default"))
				tts.setLanguage(java.util.Locale.forLanguageTag(voice));
			// Pitch and speed are in fifths: 5 gives 1.0, the normal, and 10 gives 2.0.
			tts.setPitch(pitch / 5f);
			tts.setSpeechRate(speed / 5f);
			tts.setOnUtteranceProgressListener(this);
			Bundle params = new Bundle();
			params.putInt(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
			if (network)
				params.putString(android.speech.tts.TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
			// QUEUE_ADD keeps speech already queued on this engine; onDone or onError ends the job
			// once this utterance is over.
			if (tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, params, "say") != android.speech.tts.TextToSpeech.SUCCESS)
			{
				job.error = "not spoken";
				job.end();
			}
		}

		public void onStart(String utteranceId)
		{
		}

		public void onDone(String utteranceId)
		{
			job.end();
		}

		@SuppressWarnings("deprecation")
		public void onError(String utteranceId)
		{
			job.error = "not spoken";
			job.end();
		}
	}

	/**
	 * Arg 0: the CPU, 1: its governor, 2 and 3: its lowest and highest frequency (kHz), written into
	 * the kernel's files for it, which only root may write: elsewhere the action fails.
	 */
	private int doCpu(TaskRun run, TaskAction action)
	{
		// Arg 0 picks the folder: 0 gives /sys/devices/system/cpu/cpu0/cpufreq/.
		String dir = "/sys/devices/system/cpu/cpu" + intArg(run, action, 0) + "/cpufreq/";
		String[] names = {"scaling_governor", "scaling_min_freq", "scaling_max_freq"};
		String[] values = {stringArg(run, action, 1), Integer.toString(intArg(run, action, 2)), Integer.toString(intArg(run, action, 3))};
		// The files are written in the order governor, lowest, highest, stopping at the first that
		// cannot be written; those already written stay.
		for (int i = 0; i < names.length; i++)
		{
			try (java.io.Writer out = new java.io.FileWriter(dir + names[i]))
			{
				out.write(values[i]);
			}
			catch (java.io.IOException e)
			{
				Logger.warn(TAG, "cpu: " + names[i] + ": " + e);
				return FAILED;
			}
		}
		return NEXT;
	}

	// --- display, alert, scene, input, app and task actions

	// needs the app as a device administrator
	private int doLockScreen()
	{
		// Without device administrator status lockNow is not called and the action fails.
		if (!MyDeviceAdminReceiver.isActive(this))
		{
			Logger.warn(TAG, "lock: not a device administrator");
			return FAILED;
		}
		((android.app.admin.DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
		return NEXT;
	}

	/**
	 * Arg 0: the screen (0 home, 1 lock, 2 both); arg 1: an image file or content: address, or
	 * "STORED" for the wallpaper a profile kept aside (ImageCache) under arg 0's entry.
	 */
	private int doWallpaper(TaskRun run, TaskAction action)
	{
		int which = intArg(run, action, 0);
		String image = stringArg(run, action, 1);
		android.graphics.Bitmap bitmap;
		// "STORED" loads the wallpaper ImageCache kept under arg 0's entry.
		if (image.equals("STORED"))
		{
			android.graphics.drawable.Drawable d = ImageCache.load(this, ImageCache.forIndex(which));
			bitmap = d == null ? null : ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
		}
		else if (image.startsWith("content://"))
		{
			try (java.io.InputStream in = getContentResolver().openInputStream(Uri.parse(image)))
			{
				bitmap = android.graphics.BitmapFactory.decodeStream(in);
			}
			catch (java.io.IOException e)
			{
				bitmap = null;
			}
		}
		else
			bitmap = android.graphics.BitmapFactory.decodeFile(image);
		if (bitmap == null)
		{
			Logger.warn(TAG, "wallpaper: no image in " + image);
			return FAILED;
		}
		// Where ImageCache does not support separate screens, or arg 0 is 2, both home and lock
		// get the image; 1 sets the lock screen only, and anything else the home screen only.
		int flags = !ImageCache.isSupported() || which == 2 ? android.app.WallpaperManager.FLAG_SYSTEM | android.app.WallpaperManager.FLAG_LOCK
			: which == 1 ? android.app.WallpaperManager.FLAG_LOCK : android.app.WallpaperManager.FLAG_SYSTEM;
		try
		{
			android.app.WallpaperManager.getInstance(this).setBitmap(bitmap, null, true, flags);
			return NEXT;
		}
		catch (java.io.IOException e)
		{
			Logger.warn(TAG, "wallpaper: " + e);
			return FAILED;
		}
	}

	// the torch as the last torch action left it, and the camera the old way holds while it is on
	private static boolean torchOn = false;
	/**
	 * torchOn records only what the last camera2 torch action set; nothing here reads the torch's
	 * real state. torchCamera is static, so a later action of any run can release it.
	 */
	@SuppressWarnings("deprecation")
	private static android.hardware.Camera torchCamera = null;

	/**
	 * Arg 0: 1 the camera's torch mode (ActionRegistry.isNewCameraMode), with arg 2 off / on /
	 * toggle; else the flash of an open camera's parameters, with arg 1.
	 */
	@SuppressWarnings("deprecation")
	private int doTorch(TaskRun run, TaskAction action)
	{
		if (ActionRegistry.isNewCameraMode(intArg(run, action, 0)))
		{
			// The toggle flips torchOn, the state the last action left.
			boolean on = toggleArg(action, 2, torchOn);
			android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) getSystemService(Context.CAMERA_SERVICE);
			try
			{
				// The first camera that reports a flash takes the torch mode.
				for (String id : cm.getCameraIdList())
					if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE)))
					{
						cm.setTorchMode(id, on);
						torchOn = on;
						return NEXT;
					}
			}
			catch (android.hardware.camera2.CameraAccessException e)
			{
				Logger.warn(TAG, "torch: " + e);
				return FAILED;
			}
			Logger.warn(TAG, "torch: no camera with a flash");
			return FAILED;
		}
		// In the old way the torch counts as on while torchCamera is held, so a toggle opens or
		// releases the camera.
		boolean on = toggleArg(action, 1, torchCamera != null);
		if (on && torchCamera == null)
		{
			android.hardware.Camera camera = android.hardware.Camera.open();
			if (camera == null)
			{
				Logger.warn(TAG, "torch: no camera");
				return FAILED;
			}
			android.hardware.Camera.Parameters params = camera.getParameters();
			params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			// The preview must run for the torch to light, and the camera stays open in
			// torchCamera until it is turned off.
			camera.startPreview();
			torchCamera = camera;
		}
		else if (!on && torchCamera != null)
		{
			torchCamera.stopPreview();
			torchCamera.release();
			torchCamera = null;
		}
		return NEXT;
	}

	/**
	 * System settings (they need the write settings access): 511 auto-rotate (0 off, 1 on, 2
	 * toggle), 810 brightness (0-255), 812 the screen timeout (seconds, minutes, hours).
	 */
	private int doDisplaySetting(TaskRun run, TaskAction action)
	{
		ContentResolver cr = getContentResolver();
		switch (action.getCode())
		{
		case 511:
			int rotate = intArg(run, action, 0);
			// 2 flips the current auto-rotate setting, which reads as 0 when unset.
			if (rotate == 2)
				rotate = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0 ? 1 : 0;
			android.provider.Settings.System.putInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, rotate);
			break;
		case 810:
			android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS, intArg(run, action, 0));
			break;
		default:
			// Seconds, minutes and hours in ms: 30, 1 and 0 give 1000 × (30 + 60 × 1) = 90000.
			android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
				1000 * (intArg(run, action, 0) + 60 * (intArg(run, action, 1) + 60 * intArg(run, action, 2))));
			break;
		}
		return NEXT;
	}

	/**
	 * 988 car mode: arg 0 off / on / toggle, arg 1: turning it on goes to the car home screen;
	 * 989 night mode: arg 0 a UiModeManager night mode (0 auto, 1 no, 2 yes).
	 */
	private int doUiMode(TaskRun run, TaskAction action)
	{
		android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (action.getCode() == 989)
		{
			// Arg 0 goes straight to setNightMode.
			um.setNightMode(intArg(run, action, 0));
			return NEXT;
		}
		// Car mode counts as on when the current mode type is car.
		if (toggleArg(action, 0, um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_CAR))
			um.enableCarMode(boolArg(action, 1) ? android.app.UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
		else
			um.disableCarMode(0);
		return NEXT;
	}

	/**
	 * An element added to a created scene: arg 3 holds it as the element editor packed it (of the
	 * type in arg 1), its text taken as it is; a shown scene shows it at once. Arg 2 is not read.
	 */
	private int doAddElement(TaskRun run, TaskAction action)
	{
		Scene scene = SceneManager.getScene(stringArg(run, action, 0));
		// Arg 3 is taken raw, with no variable replacement, as packed element data.
		String data = action.getStringArg(3).getValue();
		if (scene == null || data.length() == 0)
		{
			Logger.warn(TAG, "add element: scene " + stringArg(run, action, 0) + " not created, or no element");
			return FAILED;
		}
		ElementData element = ElementData.fromData(new BundleReader(data));
		scene.addElement(element);
		// Only a scene with a view is laid out again and the new element loaded at once.
		if (scene.getView() != null)
		{
			scene.layoutScene(scene.getWidth(), scene.getHeight(), false, "add element");
			element.load(this, ProfileStore.getRunStore(this), 0);
		}
		return NEXT;
	}

	/**
	 * An element of a created scene (args 0 and 1): 51 sets its text (arg 3), 53 works its web
	 * view (FindAction in arg 2, its text in arg 3), 65 shows or hides (arg 2) each element whose
	 * name matches arg 1.
	 */
	private int doElement(TaskRun run, TaskAction action)
	{
		String sceneName = stringArg(run, action, 0);
		Scene scene = SceneManager.getScene(sceneName);
		if (scene == null)
		{
			Logger.warn(TAG, "element action: scene " + sceneName + " not created");
			return FAILED;
		}
		String elementName = stringArg(run, action, 1);
		if (action.getCode() == 65)
		{
			boolean found = false;
			// Every element whose name matches changes; the action fails only when none matched.
			for (int i = 0; i < scene.size(); i++)
			{
				ElementData element = scene.getElement(i);
				if (PatternMatcher.matches(elementName, element.getName()))
				{
					element.setVisible(boolArg(action, 2));
					found = true;
				}
			}
			return found ? NEXT : FAILED;
		}
		// For 51 and 53, arg 1 names one element rather than giving a pattern.
		ElementData element = scene.getElement(elementName);
		if (element == null)
		{
			Logger.warn(TAG, "element action: no element " + elementName + " in " + sceneName);
			return FAILED;
		}
		String text = stringArg(run, action, 3);
		if (action.getCode() == 51)
		{
			// Only text, text edit and button elements take text; others fail the action.
			if (!element.isType(ElementType.TEXT) && !element.isType(ElementType.TEXTEDIT) && !element.isType(ElementType.BUTTON))
				return FAILED;
			// The text goes into element arg 1, and refresh shows it.
			element.setArg(1, text);
			element.refresh();
			return NEXT;
		}
		if (!(element.getDisplay() instanceof android.webkit.WebView))
			return FAILED;
		android.webkit.WebView web = (android.webkit.WebView) element.getDisplay();
		// Arg 2 is a FindAction ordinal; any value past GoBack goes forward.
		switch (FindAction.values()[intArg(run, action, 2)])
		{
		case Find: web.findAllAsync(text); break;
		case FindNext: web.findNext(true); break;
		case FindPrevious: web.findNext(false); break;
		case LoadURL: web.loadUrl(text); break;
		case Reload: web.reload(); break;
		case Stop: web.stopLoading(); break;
		case GoBack: web.goBack(); break;
		default: web.goForward(); break;
		}
		return NEXT;
	}

	// arg 1: with root, which the app has not
	private int doKillApp(TaskAction action)
	{
		// Arg 1 asks for root, so the action fails.
		if (boolArg(action, 1))
		{
			Logger.warn(TAG, "kill app: no root");
			return FAILED;
		}
		String pkg = action.getAppArg(0).getFirstPackage();
		if (pkg == null)
			return FAILED;
		((android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(pkg);
		return NEXT;
	}

	// the text of arg 1 sent to the share target of arg 0
	private int doShare(TaskRun run, TaskAction action)
	{
		AppSelection app = action.getAppArg(0);
		if (!app.isSet())
			return FAILED;
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, stringArg(run, action, 1))
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String cls = app.getFirstClassName();
		// With a class name the intent goes to that component; otherwise it is limited to the
		// package.
		if (cls == null || cls.length() == 0)
			intent.setPackage(app.getFirstPackage());
		else
			intent.setClassName(app.getFirstPackage(), cls);
		startActivity(intent);
		return NEXT;
	}

	// the app of the package in arg 1: its label, version code or version name, into the variable of arg 2
	private int doAppInfo(TaskRun run, TaskAction action)
	{
		android.content.pm.PackageManager pm = getPackageManager();
		String pkg = stringArg(run, action, 1);
		String value;
		try
		{
			// AppInfoMode.fromIndex reads arg 0; modes not listed fail.
			switch (AppInfoMode.fromIndex(intArg(run, action, 0)))
			{
			case PackageName:
				value = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
				break;
			case PackageVersion:
				// getLongVersionCode gives the whole version code as a long.
				value = Long.toString(pm.getPackageInfo(pkg, 0).getLongVersionCode());
				break;
			case PackageVersionLabel:
				value = pm.getPackageInfo(pkg, 0).versionName;
				break;
			default:
				Logger.warn(TAG, "app info: mode " + intArg(run, action, 0) + " not known here");
				return FAILED;
			}
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			Logger.warn(TAG, "app info: no package " + pkg);
			return FAILED;
		}
		return setVariable(run, action.getStringArg(2).getValue(), value) ? NEXT : FAILED;
	}

	// arg 0: 0 to the action at the index in arg 1, 1 to the action labelled as arg 2
	private int doGoto(TaskRun run, TaskAction action)
	{
		int mode = intArg(run, action, 0);
		if (mode == 0)
		{
			int index = intArg(run, action, 1);
			// A jump to an index runs that action next, so 0 restarts the task; an index out of
			// range fails.
			if (index < 0 || index >= run.task.getActionCount())
				return FAILED;
			run.jumpTo = index;
			return NEXT;
		}
		if (mode == 1)
		{
			String label = stringArg(run, action, 2);
			// The first action with that label wins.
			for (int i = 0; i < run.task.getActionCount(); i++)
				if (run.task.getAction(i).hasLabel() && label.equals(run.task.getAction(i).getLabel()))
				{
					run.jumpTo = i;
					return NEXT;
				}
			Logger.warn(TAG, "goto: no action labelled " + label);
			return FAILED;
		}
		Logger.warn(TAG, "goto: mode " + mode + " not known here");
		return FAILED;
	}
}
