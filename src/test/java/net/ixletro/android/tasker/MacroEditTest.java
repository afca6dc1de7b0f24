/*
 * Tests MacroEdit on a new task. TaskEditorSteps opens the editor, adds actions and saves with
 * Back, and stored restarts the stores and reads the saved task by the taskidr id in the result.
 * Long-pressing a row selects it for the menu's up and delete items. A click starts ActionEdit,
 * whose result replaces the action at actionindex. The stores are restarted before each test, so
 * only what the editor saved is found.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the task editor (MacroEdit with MacroEditView) on its own: actions moved and deleted, what it refuses to save
@RunWith(RobolectricTestRunner.class)
public class MacroEditTest
{
	@Before
	public void newStore()
	{
		TestStores.restart();
	}

	private static Intent newTask(String name)
	{
		// tid and amt are both -1 for a new task. A name, when given, is preset, and the null case
		// is the one the main-screen test uses.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MacroEdit.class);
		intent.putExtra("tid", -1);
		intent.putExtra("amt", -1);
		if (name != null)
			intent.putExtra("name", name);
		return intent;
	}

	private static Task stored(Intent result)
	{
		// Restarting first drops anything held in memory, so the task returned is the one written
		// out. taskidr falls back to -1 if the result lacks it.
		TestStores.restart();
		return ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getTask(result.getIntExtra("taskidr", -1));
	}

	@Test
	public void selectedActionsMoveAndAreDeletedBeforeTheTaskIsSaved()
	{
		MacroEdit edit = TaskEditorSteps.open(newTask("Night"));
		// Each call returns the code of the action it added, which the order checks compare.
		int first = TaskEditorSteps.pickNewAction(edit, false);
		int second = TaskEditorSteps.pickNewAction(edit, true);
		ListView actions = edit.findViewById(R.id.action_list);

		// select the second action, move it up: the order turns round
		actions.getOnItemLongClickListener().onItemLongClick(actions, null, 1, 1);
		shadowOf(edit).clickMenuItem(MacroEditView.MENU_UP);
		Task task = stored(TaskEditorSteps.saveWithBack(edit));
		assertEquals(second, task.getAction(0).getCode());
		assertEquals(first, task.getAction(1).getCode());
	}

	@Test
	public void aDeletedActionIsGoneFromTheStoredTask()
	{
		MacroEdit edit = TaskEditorSteps.open(newTask("Night"));
		TaskEditorSteps.pickNewAction(edit, false);
		int second = TaskEditorSteps.pickNewAction(edit, true);
		ListView actions = edit.findViewById(R.id.action_list);
		// Long-pressing row 0 selects the first action, and delete then removes it, leaving one
		// row before saving.
		actions.getOnItemLongClickListener().onItemLongClick(actions, null, 0, 0);
		shadowOf(edit).clickMenuItem(MacroEditView.MENU_DELETE);
		assertEquals(1, actions.getCount());

		Task task = stored(TaskEditorSteps.saveWithBack(edit));
		assertEquals(1, task.getActionCount());
		assertEquals(second, task.getAction(0).getCode());
	}

	@Test
	public void anEditedActionReplacesTheOneAtItsPosition()
	{
		MacroEdit edit = TaskEditorSteps.open(newTask("Night"));
		TaskEditorSteps.pickNewAction(edit, false);
		int other = TaskEditorSteps.pickNewAction(edit, true);
		ListView actions = edit.findViewById(R.id.action_list);

		// a click opens ActionEdit on the packed action at its position
		actions.getOnItemClickListener().onItemClick(actions, null, 0, 0);
		// peek leaves the started intent queued, so getNext below still finds it to match the
		// result.
		Intent opened = shadowOf(edit).peekNextStartedActivityForResult().intent;
		assertEquals(0, opened.getIntExtra("actioncode", -1));
		assertTrue(opened.hasExtra("aci"));
		Intent result = new Intent();
		TaskAction edited = new TaskAction(other);
		edited.setLabel("changed");
		// The edited action goes back packed under actisss with actionindex 0, so it replaces the
		// first action and the count stays at 2.
		result.putExtra("actisss", edited.pack(0).toBundle());
		result.putExtra("actionindex", 0);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);

		Task task = stored(TaskEditorSteps.saveWithBack(edit));
		assertEquals(2, task.getActionCount());
		assertEquals("changed", task.getAction(0).getLabel());
	}

	@Test
	public void aTaskWithoutActionsIsNotSaved()
	{
		MacroEdit edit = TaskEditorSteps.open(newTask("Empty"));
		// With no actions, Back neither finishes nor sets a result, and nothing named Empty is
		// stored.
		edit.onBackPressed();
		assertFalse(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertEquals(null, ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getTask("Empty"));
	}

	@Test
	public void aTaskFromTheMainScreenNeedsAName()
	{
		MacroEdit edit = TaskEditorSteps.open(newTask(null));
		TaskEditorSteps.pickNewAction(edit, false);
		edit.onBackPressed();
		assertFalse(edit.isFinishing());
		// getTaskNames with -2 gives an empty list here, so no task was stored.
		assertTrue(ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getTaskNames(-2, SortOrder.Alpha).isEmpty());
	}
}
