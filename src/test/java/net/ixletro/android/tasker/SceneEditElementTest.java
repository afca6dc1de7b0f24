/*
 * opens SceneEditElement on one element and checks what it returns under el when Back is pressed.
 * open passes the packed element, an empty scene and flags 0, then idles the main looper so posted
 * setup is done. Tab 0 of the action bar edits args, and each later tab edits one event of the
 * element. Tasks created on event tabs are saved to the edit store, and only their ids are kept in
 * the returned element.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SceneEditElementTest
{
	@Before
	public void newStore()
	{
		// fresh stores, so the task ids a test finds were saved by that test.
		TestStores.restart();
	}

	private static SceneEditElement start(ElementData element)
	{
		return open(element).get();
	}

	private static ActivityController<SceneEditElement> open(ElementData element)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditElement.class)
			.putExtra("el", element.pack(0).toBundle())
			.putExtra("sc", new Scene().pack(0).toBundle())
			.putExtra("flags", 0);
		ActivityController<SceneEditElement> controller = Robolectric.buildActivity(SceneEditElement.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void buttonWithATapTaskComesBackInEl()
	{
		ElementData button = ElementData.create(null, ElementType.BUTTON);
		SceneEditElement editor = start(button);

		// tab 0 the args, then one tab per event: Tap is tab 1
		editor.getActionBar().setSelectedNavigationItem(1 + button.getEventIndex(ElementEvent.Tap));
		ShadowLooper.idleMainLooper();
		MacroEditView taskEdit = (MacroEditView) editor.findViewById(R.id.task_edit_view);
		taskEdit.getTask().addAction(new TaskAction(37));

		editor.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Bundle el = shadowOf(editor).getResultIntent().getBundleExtra("el");
		ElementData back = ElementData.fromData(new BundleReader(el));
		int taskId = back.getTaskId(back.getEventIndex(ElementEvent.Tap));
		// -1 would mean no task was attached, so a real id shows the editor saved the task and
		// linked it.
		assertNotEquals(-1, taskId);
		Task task = ProfileStore.getEditStore(editor).getTask(taskId);
		assertNotNull(task);
		assertEquals(37, task.getAction(0).getCode());
	}

	@Test
	public void anUnsavedTapTaskOutlivesARotation()
	{
		ElementData button = ElementData.create(null, ElementType.BUTTON);
		ActivityController<SceneEditElement> controller = open(button);
		controller.get().getActionBar().setSelectedNavigationItem(1 + button.getEventIndex(ElementEvent.Tap));
		ShadowLooper.idleMainLooper();
		((MacroEditView) controller.get().findViewById(R.id.task_edit_view)).getTask().addAction(new TaskAction(37));

		// recreate simulates a rotation, so the unsaved action must survive the saved instance
		// state.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		SceneEditElement editor = controller.get();
		editor.onBackPressed();
		ElementData back = ElementData.fromData(new BundleReader(shadowOf(editor).getResultIntent().getBundleExtra("el")));
		Task task = ProfileStore.getEditStore(editor).getTask(back.getTaskId(back.getEventIndex(ElementEvent.Tap)));
		assertNotNull(task);
		assertEquals(37, task.getAction(0).getCode());
	}

	@Test
	public void aClearedMatchValueOfASliderFilterIsSavedAsZero()
	{
		ElementData slider = ElementData.create(null, ElementType.SLIDER);
		int event = slider.getEventIndex(ElementEvent.ValueSelected);
		SceneEditElement editor = start(slider);
		editor.getActionBar().setSelectedNavigationItem(1 + event);
		ShadowLooper.idleMainLooper();
		((EditText) editor.findViewById(R.id.edittext_match)).setText("7");
		// to the first tab and back, then the value is cleared and the element saved
		editor.getActionBar().setSelectedNavigationItem(0);
		editor.getActionBar().setSelectedNavigationItem(1 + event);
		ShadowLooper.idleMainLooper();
		EditText match = (EditText) editor.findViewById(R.id.edittext_match);
		assertEquals("7", match.getText().toString());
		match.setText("");
		editor.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		ElementData back = ElementData.fromData(new BundleReader(shadowOf(editor).getResultIntent().getBundleExtra("el")));
		// an empty match value is stored as 0, not dropped.
		assertEquals(0, ((EventFilterValue) back.getFilter(event)).getMatchValue());
	}

	@Test
	public void argsTypedOnTheFirstTabComeBackInEl()
	{
		ElementData button = ElementData.create(null, ElementType.BUTTON);
		SceneEditElement editor = start(button);
		editor.argEdits[1].setText("Go");
		editor.onBackPressed();
		ElementData back = ElementData.fromData(new BundleReader(shadowOf(editor).getResultIntent().getBundleExtra("el")));
		assertEquals("Go", back.getStringArg(1).getValue());
	}

	@Test
	public void sliderWithMaxNotAboveMinIsRefused()
	{
		SceneEditElement editor = start(ElementData.create(null, ElementType.SLIDER));
		// args 2 and 3 are set to 50 and 10 so the maximum is below the minimum. Back then cancels
		// instead of saving.
		editor.argEdits[2].setText("50");
		editor.argEdits[3].setText("10");
		editor.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void aColourPickedForARectangleComesBackInItsArg()
	{
		ElementData rect = ElementData.create(null, ElementType.RECT);
		SceneEditElement editor = start(rect);
		int colourArg = 0;
		// the colour arg is found by its subtype "col" rather than a fixed index.
		while (!rect.getArgSubType(colourArg).equals("col"))
			colourArg++;
		editor.chooseButtons[colourArg].performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout sliders = (LinearLayout) shadowOf(dialog).getView();
		int[] argb = { 255, 200, 30, 60 };
		// the picker's children from index 1 are the alpha, red, green and blue sliders. 255, 200,
		// 30 and 60 give FF, C8, 1E and 3C, shown as #FFC81E3C.
		for (int i = 0; i < argb.length; i++)
			((SeekBar) sliders.getChildAt(1 + i)).setProgress(argb[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("#FFC81E3C", editor.argEdits[colourArg].getText().toString());
	}

	@Test
	public void theSceneEditorEditsTheSceneProperties()
	{
		Scene scene = new Scene();
		scene.setName("Props");
		scene.setWidth(300);
		scene.setHeight(200);
		// createElement(true) gives the element that carries the scene's own properties, here
		// opened with no flags extra.
		ElementData props = scene.createElement(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditElement.class)
			.putExtra("el", props.pack(0).toBundle())
			.putExtra("sc", scene.pack(0).toBundle());
		SceneEditElement editor = Robolectric.buildActivity(SceneEditElement.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		editor.onBackPressed();
		Intent result = shadowOf(editor).getResultIntent();
		TaskArgs back = (TaskArgs) ElementData.fromData(new BundleReader(result.getBundleExtra("el")));
		assertEquals(scene.getGridSize(), back.getGridSize());
		// the gm extra is only checked when present, and then the scene restored from it must keep
		// its width.
		if (result.hasExtra("gm")) {
			Scene sized = new Scene();
			sized.restoreFrom(result.getStringExtra("gm"));
			assertEquals(300, sized.getWidth());
		}
	}
}
