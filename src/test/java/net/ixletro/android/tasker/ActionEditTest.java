/*
 * Drives ActionEdit under Robolectric with the same intent extras its callers use, filling its arg
 * widgets directly and pressing back to start validation and saving. Each test checks what back
 * does: sets a result holding the packed action and its position, or refuses and keeps the editor
 * open, or first goes through another activity. The main looper is idled after each step so that
 * posted UI work has run before the assertions.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The action editor as its callers start it: a new action of a code ("actionindex"), its position
 * ("actioncode"), and back to save. Code 559 has a required text (arg 0), a spinner (arg 2), seek
 * bars from 1 to 10 (args 3, 4) and check boxes (args 5, 6).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditTest
{
	/**
	 * setup() takes the activity through create, start and resume, and idling the main looper then
	 * runs the work it posted. A null runMode leaves "raf" out of the intent.
	 */
	private static ActivityController<ActionEdit> open(int code, int position, String runMode)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionEdit.class)
			.putExtra("actionindex", code)
			.putExtra("actioncode", position);
		if (runMode != null)
			intent.putExtra("raf", runMode);
		ActivityController<ActionEdit> controller = Robolectric.buildActivity(ActionEdit.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static boolean pressBack(ActionEdit edit)
	{
		// Calls onKeyDown directly rather than dispatching the key, so the editor's own back
		// handling runs and its return says whether it consumed the key.
		boolean consumed = edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	private static TaskAction result(ActionEdit edit)
	{
		// The saved action comes back as a Bundle under "actisss" and is unpacked through
		// BundleReader into a TaskAction.
		Bundle packed = shadowOf(edit).getResultIntent().getBundleExtra("actisss");
		return new TaskAction(new BundleReader(packed));
	}

	@Test
	public void returnsTheActionWithTheArgsOfItsRows()
	{
		// Position 2 is sent so the test can see it come back unchanged as "actionindex".
		ActionEdit edit = open(559, 2, null).get();
		edit.argEdits[0].setText("hello");
		edit.spinners[2].setSelection(4);
		// the bar starts at the minimum: progress 6 is the value 7
		edit.argSeekBars[3].setProgress(6);
		edit.argCheckBoxes[5].setChecked(true);

		pressBack(edit);

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(2, shadowOf(edit).getResultIntent().getIntExtra("actionindex", -1));
		TaskAction action = result(edit);
		assertEquals(559, action.getCode());
		assertEquals("hello", action.getStringArg(0).getValue());
		// The spinner's selected index is stored as the int arg's value.
		assertEquals(4, action.getIntArg(2).getValue());
		assertEquals(7, action.getIntArg(3).getValue());
		// an untouched bar keeps the registry's default
		assertEquals(ActionRegistry.getDefaultInt(559, 4), action.getIntArg(4).getValue());
		assertTrue(action.getBoolArg(5).isOn());
		assertFalse(action.getBoolArg(6).isOn());
	}

	@Test
	public void refusesAnActionWhoseRequiredArgIsEmpty()
	{
		ActionEdit edit = open(559, 0, null).get();
		edit.argEdits[0].setText("");

		// Back is consumed, yet the editor neither finishes nor sets a result, so the caller would
		// receive no action.
		assertTrue(pressBack(edit));

		assertFalse(edit.isFinishing());
		assertNull(shadowOf(edit).getResultIntent());

		// filled in, the same action is taken
		edit.argEdits[0].setText("x");
		pressBack(edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void aWaitOfNothingIsRefused()
	{
		// A new wait with its bars at zero is refused. Once arg 1 reads 3 the action is saved, so
		// that bar's value equals its progress.
		ActionEdit edit = open(30, 0, null).get();

		pressBack(edit);
		assertFalse(edit.isFinishing());

		edit.argSeekBars[1].setProgress(3);
		pressBack(edit);
		assertEquals(3, result(edit).getIntArg(1).getValue());
	}

	@Test
	public void aLimitedActionStaysRefusedWhenRunFromTheEditor()
	{
		// Position -1 with run mode UI asks the editor to run the action rather than return it.
		ActionEdit edit = open(139, -1, RunMode.UI.toString()).get();
		edit.argEdits[0].setText("Some task");

		pressBack(edit);

		// nothing runs and the editor stays open: the licence is limited and nothing unlocks it
		assertTrue(LicenceCheck.isLimited(edit));
		// No service was started, which shows the action did not run.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aPositionIsTakenWithoutAnUpperBoundFromTheCaller()
	{
		// code 135 in mode 0 takes a position below the caller's "noa" (99 when it sends none)
		ActionEdit edit = open(135, 5, null).get();
		// Progress 3 becomes the value 3 and is accepted, even though no "noa" extra bounds it.
		edit.argSeekBars[1].setProgress(3);

		pressBack(edit);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(3, result(edit).getIntArg(1).getValue());
	}

	@Test
	public void editsSurviveTheEditorBeingRecreated()
	{
		ActivityController<ActionEdit> controller = open(559, 0, null);
		controller.get().argEdits[0].setText("kept");

		// recreate destroys and rebuilds the activity, so the text must come back through saved
		// state. The looper is idled again so the new instance finishes setting up.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ActionEdit edit = controller.get();

		assertEquals("kept", edit.argEdits[0].getText().toString());
		pressBack(edit);
		assertEquals("kept", result(edit).getStringArg(0).getValue());
	}

	@Test
	public void aFilePickedInFileSelectIsTheFileTheActionWrites() throws Exception
	{
		File picked = new File(Utils.getStorageDir(), "Docs/notes.txt");
		ActionEdit edit = open(412, 0, null).get();
		edit.chooseButtons[0].performClick();
		// The choose button starts FileSelect for a result, and the reply carries the chosen file
		// as the "path" extra.
		Intent select = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(FileSelect.class.getName(), select.getComponent().getClassName());
		shadowOf(edit).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
		edit.argEdits[1].setText("hello");
		pressBack(edit);

		// Running the returned action writes arg 1's text to the picked file, which shows that the
		// path was stored as the file the action writes.
		RunTasks.run(RunTasks.task(5, result(edit)));
		assertEquals("hello", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aCopyOutsideTheAppsFolderAsksForAllFilesAccessThenIsSaved()
	{
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		// the app has no all-files access
		Context app = RuntimeEnvironment.getApplication();
		// MODE_ERRORED for the all-files access op makes the app lack that access.
		app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
			app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ActionEdit edit = open(400, 0, null).get();
		for (int arg = 0; arg < 2; arg++) {
			edit.chooseButtons[arg].performClick();
			Intent select = shadowOf(edit).getNextStartedActivityForResult().intent;
			File path = new File(docs, arg == 0 ? "notes.txt" : "Backup");
			shadowOf(edit).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("path", path.getPath()));
		}

		pressBack(edit);
		// A path outside the app's folder first opens the system's all-files access screen, and no
		// result is set until that screen returns.
		Intent grant = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, grant.getAction());
		assertNull(shadowOf(edit).getResultIntent());
		shadowOf(edit).receiveResult(grant, Activity.RESULT_OK, null);
		// After the grant screen returns OK, the held action is saved with the Backup folder as
		// arg 1.
		assertEquals(new File(docs, "Backup").getPath(), result(edit).getStringArg(1).getValue());
	}

	@Test
	public void aRowThatHeldANumberTakesAFullTextOnceTheTypeChanges()
	{
		// code 193 holds a number in row 0; code 159, of the same category, a task name
		ActionEdit edit = open(193, 0, null).get();
		// Menu item 8 opens a dialog of actions, and clicking the one whose label is the name of
		// code 159 switches the edited action to it.
		shadowOf(edit).clickMenuItem(8);
		ListView list = TaskEditorSteps.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++)
			if (ActionRegistry.getActionName(159).equals(list.getItemAtPosition(i)))
				TaskEditorSteps.click(list, i);
		assertEquals(159, edit.action.getCode());

		String name = "A task name of more than forty characters in all";
		edit.argEdits[0].setText(name);
		// The 48-character name comes back whole, so after the switch the row takes the full text.
		assertEquals(name, edit.argEdits[0].getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void anIconArgIsDrawnAtTheButtonSize()
	{
		ActionEdit edit = open(138, 0, null).get();
		int size = edit.getResources().getDimensionPixelSize(R.dimen.ib_size);
		// At xhdpi, the icon's layout width equals R.dimen.ib_size in pixels.
		assertEquals(size, edit.icons[0].getLayoutParams().width);
	}
}
