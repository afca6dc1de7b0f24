/*
 * Picks the work by the intent's action string. A shortcut's packed task is run through
 * ExecuteService, and the four alarm actions become MonitorService start intents that carry an
 * eventType number plus any extras. The notification action runs a named task from the run store
 * or turns the monitor off. Any other action is only logged.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's own broadcasts, sent to this receiver by name: a launcher shortcut's task
 * (IntentHandler), MonitorService's alarms (time, user-absent check, calendar change, cooldown
 * end), which go back to MonitorService as its event types, and the buttons of its notification
 * (run a task, exit).
 */
public class ReceiverStaticInternal extends BroadcastReceiver
{
	private static final String TAG = "RSI";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Logger.info(TAG, "action: " + action);

		if ("net.ixletro.android.tasker.WIDICKYUM".equals(action))
		{
			// The shortcut carries the whole task packed as text, which is rebuilt and run rather
			// than looked up in a store.
			String data = intent.getStringExtra("mcro");
			if (data == null)
				Logger.warn(TAG, "shortcut: no task");
			else
				ExecuteService.startTask(context, new Task(new BundleReader(data)), 0, -1, -1, null, null, "shortcut", null);
		}
		else if ("net.ixletro.android.tasker.ALARUM".equals(action))
			toMonitor(context, new Intent().putExtra("eventType", 9998));
		else if ("net.ixletro.android.tasker.ANOFFCHECKORUM".equals(action))
			toMonitor(context, new Intent().putExtra("eventType", 9999)
				.putExtra("repeating", intent.getBooleanExtra("repeating", true)));
		else if ("net.ixletro.android.tasker.CALORUM".equals(action))
			toMonitor(context, new Intent().putExtra("eventType", 9988).putExtra("csrc", intent.getIntExtra("csrc", 0)));
		else if ("net.ixletro.android.tasker.COOLORUM".equals(action))
			toMonitor(context, new Intent().putExtra("eventType", 9984));
		else if ("net.ixletro.android.tasker.MNUM".equals(action))
		{
			// type 2: run the task named in the data (task://name); type 1: exit
			if (intent.getIntExtra("type", 0) == 2)
			{
				// The task name is the data URI's authority, so type 2 needs data set. The task
				// comes from the run store, the last saved data, and a copy of it is run.
				String name = intent.getData().getAuthority();
				Task task = ProfileStore.getRunStore(context).getTask(name);
				if (task == null)
					Logger.warn(TAG, "notification: no task " + name);
				else
					ExecuteService.startTask(context, task.copy(), 0, -1, -1, null, null, "notification", null);
			}
			else
				MonitorService.setEnabled(context, false);
		}
		else
			Logger.warn(TAG, "unknown action: " + action);
	}

	private static void toMonitor(Context context, Intent intent)
	{
		// setClass points the intent at MonitorService explicitly.
		MonitorService.startMonitorService(context, intent.setClass(context, MonitorService.class));
	}
}
