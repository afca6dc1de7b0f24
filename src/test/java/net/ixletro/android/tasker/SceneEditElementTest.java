package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SceneEditElementTest
{
	@Before
	public void newStore()
	{
		TestStores.restart();
	}

	private static SceneEditElement start(ElementData element)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditElement.class)
			.putExtra("el", element.pack(0).toBundle())
			.putExtra("sc", new Scene().pack(0).toBundle())
			.putExtra("flags", 0);
		SceneEditElement editor = Robolectric.buildActivity(SceneEditElement.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	@Test
	public void buttonWithATapTaskComesBackInEl()
	{
		ElementData button = ElementData.create(null, ArgType2.BUTTON);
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
		assertNotEquals(-1, taskId);
		Task task = ProfileStore.getEditStore(editor).getTask(taskId);
		assertNotNull(task);
		assertEquals(37, task.getAction(0).getCode());
	}

	@Test
	public void argsTypedOnTheFirstTabComeBackInEl()
	{
		ElementData button = ElementData.create(null, ArgType2.BUTTON);
		SceneEditElement editor = start(button);
		editor.argEdits[1].setText("Go");
		editor.onBackPressed();
		ElementData back = ElementData.fromData(new BundleReader(shadowOf(editor).getResultIntent().getBundleExtra("el")));
		assertEquals("Go", back.getStringArg(1).getValue());
	}

	@Test
	public void sliderWithMaxNotAboveMinIsRefused()
	{
		SceneEditElement editor = start(ElementData.create(null, ArgType2.SLIDER));
		editor.argEdits[2].setText("50");
		editor.argEdits[3].setText("10");
		editor.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void theSceneEditorEditsTheSceneProperties()
	{
		Scene scene = new Scene();
		scene.setName("Props");
		scene.setWidth(300);
		scene.setHeight(200);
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
		if (result.hasExtra("gm")) {
			Scene sized = new Scene();
			sized.restoreFrom(result.getStringExtra("gm"));
			assertEquals(300, sized.getWidth());
		}
	}
}
