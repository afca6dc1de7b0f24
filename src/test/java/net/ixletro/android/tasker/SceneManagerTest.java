/*
 * Shows a stored scene through SceneManager and checks what appears on screen and what its
 * elements do. The setup saves a task and a 300x200 scene "Panel" holding one button whose Tap
 * event points at that task, then writes the store out. Every test works on that scene, and the
 * @After method destroys it, so SceneManager's static state starts clean for the next test. find
 * walks the shown view tree to pick out a widget by its class.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest
{
	private Context context;

	@Before
	public void storeWithASceneOfAButton()
	{
		TestStores.restart();
		context = RuntimeEnvironment.getApplication();
		ProfileStore store = ProfileStore.getEditStore(context);
		Task task = ProfileStore.newTask();
		task.addAction(new TaskAction(37));
		store.save(task, -1);

		Scene scene = new Scene();
		scene.setName("Panel");
		scene.setWidth(300);
		scene.setHeight(200);
		ElementData button = ElementData.create(context, ElementType.BUTTON);
		button.setLeft(10);
		button.setTop(10);
		button.setWidth(120);
		button.setHeight(60);
		button.setArg(1, "Go");
		// getEventIndex gives the element's own slot for the Tap event. setTaskId fills that slot
		// with the id read after the task was saved.
		button.setTaskId(button.getEventIndex(ElementEvent.Tap), task.getId());
		scene.addElement(button);
		store.save(scene, -1);
		// Writing the store out is what lets showScene find "Panel".
		store.save(context);
	}

	@After
	public void destroy()
	{
		// SceneManager is used through static methods, so a scene left shown here would still be
		// running in the next test.
		SceneManager.destroyScene(context, "Panel");
	}

	private static View find(View v, Class<?> type)
	{
		// Searches depth first and returns the first match in child order. Returns null when
		// nothing in the tree has the type.
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aTapOnTheShownButtonRunsItsTapTask()
	{
		// the SS command, as a task's Show Scene sends it
		assertTrue(SceneManager.showScene(context, "Panel", null));
		assertTrue(SceneManager.isRunning());
		Scene shown = SceneManager.getScene("Panel");
		// The button is looked up under the overlay root that OverlayScenes holds for the shown
		// scene; its text comes from the element's arg 1.
		MyButton button = (MyButton) find(OverlayScenes.getRoot(shown), MyButton.class);
		assertNotNull(button);
		assertEquals("Go", button.getText().toString());

		button.performClick();
		// Idling runs the work the click posted, before the test looks for the started service.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(ExecuteService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aShownSliderHasItsElementsOrientationMinimumAndValues()
	{
		ElementData slider = ElementData.create(context, ElementType.SLIDER);
		slider.setWidth(200);
		slider.setHeight(40);
		// With minimum 10, maximum 60 and value 30, the bar's own range is 60 - 10 = 50 and its
		// progress is 30 - 10 = 20.
		slider.setArg(1, SeekBarOrientation.VLeft.ordinal());
		slider.setArg(2, 10);
		slider.setArg(3, 60);
		slider.setArg(4, 30);
		slider.setArg(5, true);
		ProfileStore.getEditStore(context).getScene("Panel").addElement(slider);
		ProfileStore.getEditStore(context).save(context);

		SceneManager.showScene(context, "Panel", null);
		MySeekBar bar = (MySeekBar) find(OverlayScenes.getRoot(SceneManager.getScene("Panel")), MySeekBar.class);
		// The VLeft orientation turns the bar by -90 degrees.
		assertEquals(-90f, bar.getRotation(), 0);
		// RecordingCanvas collects the texts drawn on it, so the label can be checked without
		// reading pixels.
		RecordingCanvas canvas = new RecordingCanvas(200, 40);
		bar.onDraw(canvas);
		// the value shown is counted from the minimum: 30, not the bar's own 20
		assertTrue(canvas.texts.contains("30"));
	}

	@Test
	public void hideAndDestroyTakeTheSceneOffTheScreen()
	{
		SceneManager.showScene(context, "Panel", null);
		// Hide takes the scene off the screen but keeps it, so getScene still finds it; only
		// destroy drops it.
		SceneManager.handleCommand(context, "Panel", new Intent().putExtra("cmd", SceneManager.CMD_HIDE));
		assertFalse(SceneManager.isRunning());
		assertNotNull(SceneManager.getScene("Panel"));
		SceneManager.handleCommand(context, "Panel", new Intent().putExtra("cmd", SceneManager.CMD_DESTROY));
		assertEquals(null, SceneManager.getScene("Panel"));
	}

	@Test
	public void aSceneTheStoreHasNotIsNotShown()
	{
		// showScene reports false, and nothing runs, when the store has no scene of that name.
		assertFalse(SceneManager.showScene(context, "Missing", null));
		assertFalse(SceneManager.isRunning());
	}

	@Test
	public void aValueFilterStopsTheTaskOfAValueOutsideIt()
	{
		// With Greater and a match value of 50, "20" fails and "80" passes, so the string value is
		// compared as a number. The link filter passes a link containing its match text and fails
		// one without it.
		EventFilterValue filter = new EventFilterValue();
		filter.setFilterType(FilterType.Greater);
		filter.setMatchValue(50);
		assertFalse(filter.matches("20"));
		assertTrue(filter.matches("80"));
		LinkClickFilter link = new LinkClickFilter();
		link.setMatch("example");
		assertTrue(link.matches("http://example.org/x"));
		assertFalse(link.matches("http://other.org/"));
	}
}
