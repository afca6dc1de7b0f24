/*
 * runs the home screen widgets and shortcuts end to end. TaskerAppWidgetConfigure saves a task for
 * a widget id or returns a shortcut intent. The providers draw it and turn taps and alarms into
 * runs. RunTasks.deliver then runs what was queued, so the effect is checked through
 * VariableStore. Each test starts from reset RunTasks and fresh stores.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.setVariable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	private Context context;
	private AppWidgetManager manager;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(context);
		// clears anything RunTasks still holds from an earlier test
		RunTasks.reset();
		TestStores.restart();
	}

	private Task namedTask(String name, TaskAction... actions)
	{
		Task task = new Task(new BundleReader());
		task.setName(name);
		// the icon points at the app's own launcher resource
		task.getIcon().setResource(context.getPackageName(), "ic_launcher");
		for (TaskAction a : actions)
			task.addAction(a);
		return task;
	}

	// a tap on the widget: its click broadcast goes to the provider
	private void tap(int id)
	{
		// the click on the widget's root view fires the broadcast set on it
		shadowOf(manager).getViewFor(id).findViewById(R.id.widget_root).performClick();
		// delivers that broadcast to the provider
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aWidgetSetUpWithATwoActionTaskShowsItsNameAndATapRunsTheTask()
	{
		// a widget id bound to the provider and layout, as a home screen would create it
		int id = shadowOf(manager).createWidget(TaskerAppWidgetProvider.class, R.layout.widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
			.setClass(context, TaskerAppWidgetConfigure.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		TaskerAppWidgetConfigure activity = Robolectric.buildActivity(TaskerAppWidgetConfigure.class, configure).setup().get();
		MacroEditView editor = activity.findViewById(R.id.root_layout);
		// the task is put in the editor directly, with -1 as the second argument
		editor.setTask(namedTask("Evening", setVariable("%Lamp", "on"), setVariable("%Blinds", "down")), -1);

		// Back saves the task, sets the result and draws the widget
		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// the result carries the widget id back to the host
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(2, TaskerAppWidgetConfigure.loadTask(context, id).getActionCount());
		TextView label = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label);
		assertEquals("Evening", label.getText().toString());

		tap(id);
		// runs the task the tap queued; without this the variables stay unset
		RunTasks.deliver();
		assertEquals("on", VariableStore.getValue(context, "%Lamp"));
		assertEquals("down", VariableStore.getValue(context, "%Blinds"));
	}

	@Test
	public void aTaskWithNoActionsIsRefusedAndTheSetUpStaysOpen()
	{
		int id = shadowOf(manager).createWidget(TaskerAppWidgetProvider.class, R.layout.widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
			.setClass(context, TaskerAppWidgetConfigure.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		TaskerAppWidgetConfigure activity = Robolectric.buildActivity(TaskerAppWidgetConfigure.class, configure).setup().get();
		((MacroEditView) activity.findViewById(R.id.root_layout)).setTask(namedTask("Empty"), -1);

		activity.onBackPressed();

		assertFalse(activity.isFinishing());
		assertEquals(null, TaskerAppWidgetConfigure.loadTask(context, id));
	}

	@Test
	public void aTimerWidgetReachingZeroRunsItsTask() throws InterruptedException
	{
		int id = shadowOf(manager).createWidget(TimerWidgetProvider.class, R.layout.widget);
		Task task = namedTask("Tea", setVariable("%Tea", "ready"));
		WidgetType timer = new WidgetType();
		// duration and remaining are both 1 in the last field, and the wait below shows that is
		// one second
		timer.setDuration(0, 0, 0, 1);
		timer.setRemaining(0, 0, 0, 1);
		timer.start();
		task.setTimer(timer);
		TaskerAppWidgetConfigure.saveTask(context, id, task);
		// drawing the widget with a running timer schedules the alarm at the timer's end time
		TaskerAppWidgetProvider.updateWidget(context, manager, id, task);

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(timer.getEndTime(), alarm.getTriggerAtMs());
		// the intent the alarm would fire, replayed by hand below
		Intent fired = shadowOf(alarm.operation).getSavedIntent();

		// before zero nothing runs
		new TaskerAppWidgetProvider().onReceive(context, fired);
		// deliver returns 0 because the timer has not yet reached zero
		assertEquals(0, RunTasks.deliver());

		// the timer counts in wall-clock time
		Thread.sleep(1100);
		new TaskerAppWidgetProvider().onReceive(context, fired);
		RunTasks.deliver();

		assertEquals("ready", VariableStore.getValue(context, "%Tea"));
		WidgetType after = TaskerAppWidgetConfigure.loadTask(context, id).getTimer();
		assertFalse(after.isRunning());
		// at zero the stored timer has stopped with nothing left
		assertEquals(0, after.getRemaining());
	}

	@Test
	public void aShortcutSetUpStoresTheNamedTaskAndTheShortcutRunsIt()
	{
		TaskerAppWidgetConfigure activity = Robolectric.buildActivity(TaskerAppWidgetConfigure.class,
			new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, TaskerAppWidgetConfigure.class)).setup().get();
		((MacroEditView) activity.findViewById(R.id.root_layout)).setTask(namedTask("Door", setVariable("%Door", "open")), -1);

		activity.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// the shortcut takes the task's name as its label
		assertEquals("Door", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(IntentHandler.class.getName(), shortcut.getComponent().getClassName());
		// the shortcut runs the stored task by its name
		Task carried = new Task(new BundleReader(shortcut.getStringExtra("mcro")));
		// the shortcut carries its own task, whose first action has code 130 and the stored task's
		// name as argument 0
		assertEquals(130, carried.getAction(0).getCode());
		assertEquals("Door", carried.getAction(0).getStringArg(0).getValue());

		// opening IntentHandler with the shortcut queues the named task, and deliver runs it
		Robolectric.buildActivity(IntentHandler.class, shortcut).setup();
		RunTasks.deliver();
		assertEquals("open", VariableStore.getValue(context, "%Door"));
	}
}
