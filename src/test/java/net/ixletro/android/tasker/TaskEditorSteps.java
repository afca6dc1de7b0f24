/*
 * drives MacroEdit in a test the way a user would, and plays back ActionEdit's answers. open binds
 * the editor to a local ExecuteService binder, pickNewAction walks the add button and the action
 * type dialog, and actionEditAnswers hands back a fresh TaskAction of the requested code.
 * saveWithBack ends the session and returns the result intent. Calls must follow that order, since
 * actionEditAnswers consumes the next activity the editor started for a result.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// steps a user takes in the task editor (MacroEdit), with ActionEdit's answers played back
class TaskEditorSteps
{
	// opens the editor as the main screen asked for it; ExecuteService answers its binding
	static MacroEdit open(Intent intent)
	{
		// without a registered binder the editor's bindService to ExecuteService would get no
		// connection; the binder is built with null
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), ExecuteService.class), new ServiceBinding.LocalBinder(null));
		// fails early if the main screen opened some other activity than the editor
		assertEquals(MacroEdit.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MacroEdit.class, intent).setup().get();
	}

	/**
	 * depth-first search of the view tree; returns the first ListView found, or null when there is
	 * none
	 */
	static ListView findList(View v)
	{
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	static void click(ListView list, int position)
	{
		// builds the row view with no view to reuse and passes the position as the row id too
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// lets the click's posted work run before the next step reads the dialog
		ShadowLooper.idleMainLooper();
	}

	// the add button, a category, then its first action: ActionEdit opens for a new action of that code
	static int pickNewAction(MacroEdit edit, boolean lastCategory)
	{
		edit.findViewById(R.id.button_new).performClick();
		ActionTypeDialog dialog = (ActionTypeDialog) ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		// with lastCategory the bottom row is picked, so two calls with false and true pick
		// different categories
		click(list, lastCategory ? list.getAdapter().getCount() - 1 : 0);
		// the same dialog now lists the chosen category's actions, so its list is looked up again
		click(findList(dialog.getWindow().getDecorView()), 0);
		// -1 as position marks the answer as a new action rather than an edit of an existing one
		return actionEditAnswers(edit, -1);
	}

	// ActionEdit, opened by the editor, returns the action of the code it was opened for at its position
	static int actionEditAnswers(MacroEdit edit, int position)
	{
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(ActionEdit.class.getName(), started.intent.getComponent().getClassName());
		// the action code the editor asked ActionEdit for; -1 if the extra is absent
		int code = started.intent.getIntExtra("actionindex", -1);
		Intent result = new Intent();
		result.putExtra("actisss", new TaskAction(code).pack(0).toBundle());
		result.putExtra("actionindex", position);
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result);
		return code;
	}

	// Back saves: the task's id comes back as "taskidr"
	static Intent saveWithBack(MacroEdit edit)
	{
		edit.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}
}
