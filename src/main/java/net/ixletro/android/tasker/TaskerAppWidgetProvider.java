/*
 * Keeps the home-screen widgets in step with their stored tasks. onUpdate and updateWidget draw
 * each widget's label, icon and countdown. A click broadcast and a per-widget timer alarm both
 * come back through onReceive, keyed by the widget id in an extra. A timer's end is checked again
 * before the task runs. The static instances flag follows the platform's enable, disable and
 * update calls.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The home-screen widgets: each shows its task (TaskerAppWidgetConfigure keeps one per widget id)
 * with the task's name and icon, and its timer when it has one. A tap runs the task through
 * ExecuteService at the widget priority; a running timer sets an alarm for its end, when the timer
 * stops and the task runs.
 */
public class TaskerAppWidgetProvider extends AppWidgetProvider
{
	private static final String TAG = "WidgetProvider";

	static final String ACTION_CLICK = "net.ixletro.android.tasker.WIDGET_CLICK";
	static final String ACTION_TIMER = "net.ixletro.android.tasker.WIDGET_TIMER";

	/**
	 * A static flag that lives in this process only; it is set by onEnabled or by any update with
	 * ids and cleared by onDisabled.
	 */
	private static boolean instances = false;

	// widgets are on the home screen
	public static boolean hasInstances()
	{
		return instances;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
	{
		instances |= ids.length > 0;
		for (int id : ids)
		{
			Task task = TaskerAppWidgetConfigure.loadTask(context, id);
			if (task != null)
				updateWidget(context, manager, id, task);
		}
	}

	@Override
	public void onEnabled(Context context)
	{
		instances = true;
	}

	@Override
	public void onDisabled(Context context)
	{
		instances = false;
	}

	@Override
	public void onDeleted(Context context, int[] ids)
	{
		for (int id : ids)
		{
			// The alarm is cancelled before the widget's task is dropped, so no timer fires for a
			// widget that is gone.
			alarms(context).cancel(timerIntent(context, id));
			TaskerAppWidgetConfigure.deleteTask(context, id);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// A missing id gives INVALID_APPWIDGET_ID, for which loadTask is expected to find no task,
		// and a warning is logged.
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (ACTION_CLICK.equals(action) || ACTION_TIMER.equals(action))
		{
			Task task = TaskerAppWidgetConfigure.loadTask(context, id);
			if (task == null)
				Logger.warn(TAG, "no task for widget " + id);
			else if (ACTION_CLICK.equals(action))
				runTask(context, task, id);
			else
				onTimerEnd(context, id, task);
		}
		else
			super.onReceive(context, intent);
	}

	// the timer has reached zero: it stops, the widget shows so, and the task runs
	private static void onTimerEnd(Context context, int id, Task task)
	{
		WidgetType timer = task.getTimer();
		// The alarm may fire early or stale, so the task runs only while its timer is still
		// running and has no time left.
		if (timer == null || !timer.isRunning() || timer.getRemaining() > 0)
			return;
		timer.end();
		// The ended timer is saved before the redraw, so updateWidget sees it stopped and cancels
		// the alarm.
		TaskerAppWidgetConfigure.saveTask(context, id, task);
		updateWidget(context, AppWidgetManager.getInstance(context), id, task);
		WidgetType.fireEvent(context, task, TimerEvent.Stopped);
		runTask(context, task, id);
	}

	// runs the widget's task at the widget priority (setting "wtp")
	public static void runTask(Context context, Task task, int widgetId)
	{
		// A copy is run without the timer and at the set priority, so the stored task keeps its
		// own timer and priority.
		Task run = task.copy();
		run.setTimer(null);
		run.setPriority(TaskerAppWidgetConfigure.getRunPriority(context));
		Logger.info(TAG, "widget " + widgetId + ": run " + run.getName(context.getResources()));
		ExecuteService.startTask(context, run, 0, -1, -1, null, null, "widget", null);
	}

	// draws the widget of the id for its task, and sets or cancels the alarm of its timer
	public static void updateWidget(Context context, AppWidgetManager manager, int id, Task task)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		views.setTextViewText(R.id.widget_label, task.hasName() ? task.getName() : "");
		views.setViewVisibility(R.id.widget_label, task.hasName() ? View.VISIBLE : View.GONE);

		ArgImage icon = task.getIcon();
		// An icon from a file that fails to decode leaves the layout's image as it was.
		if (icon.isFile())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(icon.getPath());
			if (bitmap != null)
				views.setImageViewBitmap(R.id.widget_icon, bitmap);
		}
		else if (icon.isResource() && context.getPackageName().equals(icon.getPackage()))
			views.setImageViewResource(R.id.widget_icon,
				context.getResources().getIdentifier(icon.getResourceName(), "drawable", icon.getPackage()));
		else if (!icon.isBlank())
			views.setImageViewUri(R.id.widget_icon, icon.getUri(context));
		else
			views.setImageViewResource(R.id.widget_icon, R.drawable.ic_launcher);

		WidgetType timer = task.getTimer();
		views.setViewVisibility(R.id.widget_timer, timer == null ? View.GONE : View.VISIBLE);
		if (timer != null)
		{
			// The chronometer's base is the moment it will reach zero; with 90 seconds left, it is
			// set 90000 ms past the current elapsed time.
			views.setChronometer(R.id.widget_timer, SystemClock.elapsedRealtime() + timer.getRemaining() * 1000L, null,
				timer.isRunning());
			// Counting down exists only from Android N; earlier versions show the chronometer
			// without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				views.setChronometerCountDown(R.id.widget_timer, true);
		}

		Intent click = new Intent(ACTION_CLICK).setClass(context, TaskerAppWidgetProvider.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The widget id is used as the request code, so each widget gets its own click
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
		views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, id, click,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		if (timer != null && timer.isRunning())
			alarms(context).set(AlarmManager.RTC_WAKEUP, timer.getEndTime(), timerIntent(context, id));
		else
			alarms(context).cancel(timerIntent(context, id));

		manager.updateAppWidget(id, views);
	}

	private static PendingIntent timerIntent(Context context, int id)
	{
		Intent intent = new Intent(ACTION_TIMER).setClass(context, TaskerAppWidgetProvider.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// It is built the same way each time, so the PendingIntent used to cancel matches the one
		// that was set.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static AlarmManager alarms(Context context)
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
