/*
 * Tests the core of the task runner: argument variables, conditions joined by and/or, if/else
 * branches, stop on error, priority order, waits, listeners and stepped runs, calling a stored
 * task by name, and the task editor controlling a bound service. A task either runs at once
 * through RunTasks.run, or is queued with ExecuteService.startTask and then handed over with
 * RunTasks.deliver, which is how several tasks can be queued before any of them runs. Results are
 * read back mostly as global variables from VariableStore, and waits and steps go on by advancing
 * the shadow main looper. setUp resets RunTasks and TestStores so each test begins with no tasks
 * and empty stores.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.run;
import static net.ixletro.android.tasker.RunTasks.setVariable;
import static net.ixletro.android.tasker.RunTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		RunTasks.reset();
		TestStores.restart();
	}

	private String global(String name)
	{
		return VariableStore.getValue(context, name);
	}

	@Test
	public void aTaskOfSeveralActionsLeavesTheDeviceChanged()
	{
		TaskAction volume = new TaskAction(306);
		volume.setArg(0, 4);
		volume.setArg(1, false);
		volume.setArg(2, false);
		TaskAction ringer = new TaskAction(310);
		ringer.setArg(0, 1);
		run(task(5, volume, setVariable("%Level", "high"), ringer));

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// ActionRegistry.getVolumeStream gives the audio stream that a volume code sets, so the
		// assert reads the same stream the action wrote.
		assertEquals(4, am.getStreamVolume(ActionRegistry.getVolumeStream(306)));
		assertEquals("high", global("%Level"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
	}

	@Test
	public void variablesInArgsAreReplacedLocalOnesByTheRunsOwn()
	{
		// The global %Name comes from VariableStore and the local %greeting comes from the Bundle
		// passed as the last startTask argument. %unset has no value and stays as written, so
		// "%greeting %Name, %unset" becomes "Hello Ann, %unset".
		VariableStore.setValue(context, "%Name", "Ann");
		Bundle locals = new Bundle();
		locals.putString("%greeting", "Hello");
		ExecuteService.startTask(context, task(5, setVariable("%Said", "%greeting %Name, %unset")),
			0, -1, -1, null, null, "test", locals);
		RunTasks.deliver();

		assertEquals("Hello Ann, %unset", global("%Said"));
	}

	@Test
	public void anActionWhoseConditionIsFalseIsSkipped()
	{
		TaskAction guarded = setVariable("%Guarded", "ran");
		// %Mode is never set, so the Equals test is false and the IsNotSet test is true.
		guarded.setConditions(new SourceWrapper(new SourceFactory(CompareOp.Equals, "%Mode", "night")));
		TaskAction open = setVariable("%Open", "ran");
		open.setConditions(new SourceWrapper(new SourceFactory(CompareOp.IsNotSet, "%Mode", "")));
		run(task(5, guarded, open));

		assertNull(global("%Guarded"));
		assertEquals("ran", global("%Open"));
	}

	@Test
	public void andBindsBeforeOr()
	{
		VariableStore.setValue(context, "%Xval", "5");
		// %Xval < 3 and %Xval = 9 or %Xval matches 5*: false and false, or true
		SourceWrapper ifs = new SourceWrapper(new SourceFactory(CompareOp.LessThan, "%Xval", "3"));
		ifs.addCondition(new SourceFactory(CompareOp.Equals, "%Xval", "9"));
		ifs.addCondition(new SourceFactory(CompareOp.Matches, "%Xval", "5*"));
		// The op at index i joins condition i and condition i+1, so index 1 sits between the
		// second and third condition here.
		ifs.setBoolOp(1, BoolOp.Or);
		TaskAction yes = setVariable("%Yes", "1");
		yes.setConditions(ifs);

		// %Xval > 3 or %Xval = 9 and %Xval = 1: true, or false and false
		SourceWrapper ifs2 = new SourceWrapper(new SourceFactory(CompareOp.GreaterThan, "%Xval", "3"));
		// Setting index 0 before the next condition is added still governs the join between the
		// first and second condition.
		ifs2.setBoolOp(0, BoolOp.Or);
		ifs2.addCondition(new SourceFactory(CompareOp.Equals, "%Xval", "9"));
		ifs2.addCondition(new SourceFactory(CompareOp.Equals, "%Xval", "1"));
		TaskAction yes2 = setVariable("%Yes2", "1");
		yes2.setConditions(ifs2);

		// %Xval > 3 and %Xval = 1: false
		SourceWrapper ifs3 = new SourceWrapper(new SourceFactory(CompareOp.GreaterThan, "%Xval", "3"));
		// No op is set here, and the false result (true and false) shows that the default join is
		// And.
		ifs3.addCondition(new SourceFactory(CompareOp.Equals, "%Xval", "1"));
		TaskAction no = setVariable("%No", "1");
		no.setConditions(ifs3);

		run(task(5, yes, yes2, no));
		assertEquals("1", global("%Yes"));
		assertEquals("1", global("%Yes2"));
		assertNull(global("%No"));
	}

	@Test
	public void ifElseRunsOneBranch()
	{
		VariableStore.setValue(context, "%Day", "sunday");
		TaskAction ifAction = new TaskAction(37);
		// "sunday" matches the second alternative of the "/" separated pattern. So only the first
		// branch sets %Branch, and the action after both branches still runs.
		ifAction.setConditions(new SourceWrapper(new SourceFactory(CompareOp.Matches, "%Day", "sat*/sun*")));
		run(task(5, ifAction, setVariable("%Branch", "weekend"), new TaskAction(40),
			setVariable("%Branch", "week"), new TaskAction(38), setVariable("%After", "yes")));

		assertEquals("weekend", global("%Branch"));
		assertEquals("yes", global("%After"));
	}

	@Test
	public void aFailedActionStopsTheTaskUnlessItContinuesOnError()
	{
		// A name without the variable form makes this action fail, and by default a failure ends
		// the task there.
		TaskAction bad = setVariable("not a name", "x");
		run(task(5, bad, setVariable("%AfterStop", "ran")));
		assertNull(global("%AfterStop"));

		TaskAction tolerated = setVariable("not a name", "x");
		tolerated.setStopOnError(false);
		run(task(5, tolerated, setVariable("%AfterContinue", "ran")));
		assertEquals("ran", global("%AfterContinue"));
	}

	@Test
	public void theHigherPriorityOfTwoQueuedTasksRunsFirst()
	{
		VariableStore.setValue(context, "%Order", "start");
		// The priority 2 task is queued first and the priority 9 task second, and both are
		// delivered together. The trace "start", then ",high", then ",low" and ",low2" shows the
		// higher one running first and the lower task's two actions staying together.
		ExecuteService.startTask(context, task(2, setVariable("%Order", "%Order,low"), setVariable("%Order", "%Order,low2")),
			0, -1, -1, null, null, "test", null);
		ExecuteService.startTask(context, task(9, setVariable("%Order", "%Order,high")),
			0, -1, -1, null, null, "test", null);
		RunTasks.deliver();

		assertEquals("start,high,low,low2", global("%Order"));
	}

	@Test
	public void aWaitHoldsTheTaskAndLetsOthersRun()
	{
		TaskAction wait = new TaskAction(30);
		for (int i = 0; i < 5; i++)
			wait.setArg(i, 0);
		// All five args are zeroed first and then arg 1 is set to 2. Idling the looper for 3
		// seconds below lets the wait expire, while the lower priority task finishes during the
		// wait.
		wait.setArg(1, 2);
		ExecuteService.startTask(context, task(9, wait, setVariable("%Waited", "done")),
			0, -1, -1, null, null, "test", null);
		ExecuteService.startTask(context, task(1, setVariable("%Other", "done")),
			0, -1, -1, null, null, "test", null);
		RunTasks.deliver();
		assertNull(global("%Waited"));
		assertEquals("done", global("%Other"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("done", global("%Waited"));
	}

	@Test
	public void listenersHearEachActionAndTheEndAndASteppedRunWaitsForEachStep()
	{
		ExecuteService service = RunTasks.service();
		final List<int[]> events = new ArrayList<>();
		// The listener records the event type, action index and flags of every event, so the last
		// entry can be checked against EVENT_TASK_DONE.
		service.addListener(new ExeEventListener()
		{
			public void onExeEvent(int eventType, int runId, int actionIndex, int taskFlags)
			{
				events.add(new int[] { eventType, actionIndex, taskFlags });
			}
		});
		ExecuteService.startTask(context, task(5, setVariable("%Step1", "1"), setVariable("%Step2", "2")),
			ExecuteService.FLAG_STEPPED, -1, -1, null, null, "test", null);
		RunTasks.deliver();

		int runId = service.getTaskIds(16, false).get(0);
		// A stepped run pauses before its first action: the paused flag is set, the index is 0 and
		// %Step1 is still unset.
		assertTrue((service.getTaskFlags(runId) & ExecuteService.FLAG_STEP_PAUSED) != 0);
		assertEquals(0, service.getActionIndex(runId));
		assertNull(global("%Step1"));

		// Each endStep lets one action run once the looper is idle. After the second call the
		// flags are 0 and the last event is the end of the task.
		service.endStep(runId, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", global("%Step1"));
		assertNull(global("%Step2"));
		assertEquals(ActionState.Done, service.getActionStates(runId, 1)[0]);

		service.endStep(runId, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", global("%Step2"));
		assertEquals(0, service.getTaskFlags(runId));
		assertEquals(ExecuteService.EVENT_TASK_DONE, events.get(events.size() - 1)[0]);
	}

	@Test
	public void performTaskRunsTheNamedStoredTaskWithItsParameters()
	{
		Task named = task(5, setVariable("%Got", "%par1/%par2"));
		named.setName("Child");
		// The task is saved into the edit store and the store is then saved to the context, so the
		// perform action can find it by the name "Child".
		ProfileStore store = ProfileStore.getEditStore(context);
		store.save(named, -1);
		store.save(context);

		TaskAction perform = new TaskAction(130);
		perform.setArg(0, "Child");
		// Args 2 and 3 arrive in the child as %par1 and %par2, so "%par1/%par2" becomes "a/b".
		perform.setArg(1, 6);
		perform.setArg(2, "a");
		perform.setArg(3, "b");
		run(task(5, perform));

		assertEquals("a/b", global("%Got"));
	}

	// the task editor on the task, stored, bound to the running service
	private MacroEdit editorOn(ExecuteService service, Task stored)
	{
		// The shadow hands this LocalBinder to any bindService for ExecuteService, so the editor
		// talks to the same service instance that the test inspects.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(context, ExecuteService.class), new ServiceBinding.LocalBinder(service));
		stored.setName("Quiet");
		ProfileStore store = ProfileStore.getEditStore(context);
		store.save(stored, -1);
		store.save(context);
		MacroEdit edit = Robolectric.buildActivity(MacroEdit.class,
			new Intent(context, MacroEdit.class).putExtra("tid", stored.getId()).putExtra("amt", -1)).setup().get();
		// Idling runs the posted service connection callback, so the editor is bound by the time
		// this helper returns.
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	private static TaskAction volume(int code, int level)
	{
		TaskAction volume = new TaskAction(code);
		volume.setArg(0, level);
		volume.setArg(1, false);
		volume.setArg(2, false);
		return volume;
	}

	@Test
	public void theTaskEditorStepsAndStopsItsTaskThroughTheBoundService()
	{
		ExecuteService service = RunTasks.service();
		TaskAction ringer = new TaskAction(310);
		ringer.setArg(0, 2);
		Task stored = task(5, volume(306, 6), ringer);
		MacroEdit edit = editorOn(service, stored);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int stream = ActionRegistry.getVolumeStream(306);

		// the step icon starts the task stepped: it stops before its first action
		edit.findViewById(R.id.image_left_two).performClick();
		RunTasks.deliver();
		int runId = service.getTaskIds(16, false).get(0);
		assertEquals(stored.getId(), service.getMacroId(runId));
		assertTrue((service.getTaskFlags(runId) & ExecuteService.FLAG_STEP_PAUSED) != 0);
		// Starting a stepped run does no action yet, so the volume is not yet 6.
		assertTrue(am.getStreamVolume(stream) != 6);

		// the next step does one action
		edit.findViewById(R.id.image_left_two).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, am.getStreamVolume(stream));
		assertEquals(1, service.getActionIndex(runId));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());

		// the play icon of a running task stops it
		edit.findViewById(R.id.image_left_one).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getTaskIds(16, false).isEmpty());
		// The ringer mode is still normal after the stop, so the stop came before the second
		// action ran.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void aSelectionOfTheEditorRunsAloneAndItsRowFollowsTheRun()
	{
		ExecuteService service = RunTasks.service();
		MacroEdit edit = editorOn(service, task(5, volume(306, 6), volume(307, 4), volume(308, 3)));
		ListView actions = edit.findViewById(R.id.action_list);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// a long press selects the second action, a second one ends selecting and keeps it
		actions.getOnItemLongClickListener().onItemLongClick(actions, null, 1, 1);
		actions.getOnItemLongClickListener().onItemLongClick(actions, null, 1, 1);
		edit.findViewById(R.id.image_left_two).performClick();
		RunTasks.deliver();
		// The "-> " prefix marks the row of the action that the run will do next.
		assertTrue(actions.getAdapter().getItem(1).toString().startsWith("-> "));

		edit.findViewById(R.id.image_left_two).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, am.getStreamVolume(ActionRegistry.getVolumeStream(307)));
		assertTrue(am.getStreamVolume(ActionRegistry.getVolumeStream(306)) != 6);
		// Only the stream of the selected 307 action changed; the actions before and after it did
		// not run.
		assertTrue(am.getStreamVolume(ActionRegistry.getVolumeStream(308)) != 3);
	}

	@Test
	public void aLongPressOnPlayRunsTheTaskAtThePickedPriority()
	{
		ExecuteService service = RunTasks.service();
		TaskAction wait = new TaskAction(30);
		// A wait arg of 30 keeps the task queued after deliver, so its entry can still be read for
		// the priority.
		wait.setArg(1, 30);
		MacroEdit edit = editorOn(service, task(5, wait));

		assertTrue(edit.findViewById(R.id.image_left_one).performLongClick());
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) ((FrameLayout) picker.findViewById(android.R.id.custom)).getChildAt(0)).setValue(30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunTasks.deliver();
		assertEquals(30, service.getTaskEntry(service.getTaskIds(16, false).get(0)).task.getPriority());
	}
}
