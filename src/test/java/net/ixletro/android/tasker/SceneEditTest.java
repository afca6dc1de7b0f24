/*
 * Drives the scene editor activity under Robolectric through the same entry points a user would.
 * start opens the editor on a named scene, addElement goes through the add menu and answers the
 * element editor with the bundle it was sent, and drag and setTouchMode feed raw touches and the
 * touch mode. The tests then read edit.scene back. Screen rects are taken at the editor's current
 * scale, and values in the store are compared only after dividing by scene.getScale().
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SceneEditTest
{
	@Before
	public void newStore()
	{
		TestStores.restart();
	}

	private static SceneEdit start(String name)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEdit.class).putExtra("name", name);
		// setup() takes the activity through create, start and resume. Idling the looper then runs
		// whatever the editor posted to the main thread during startup, before the test touches
		// its views.
		SceneEdit edit = Robolectric.buildActivity(SceneEdit.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return edit;
	}

	// adds an element of the type through the add menu, the element editor returning it unchanged
	private static void addElement(SceneEdit edit, ElementType type)
	{
		// The item index is the element type's ordinal, so this relies on the add menu listing
		// types in ElementType's declaration order.
		new SceneEdit.AddMenuListener(edit, -1, -1).onItemSelected(type.ordinal());
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(SceneEditElement.class.getName(), started.intent.getComponent().getClassName());
		// Sending back under "el" the same bundle the element editor was started with returns the
		// element unchanged, at the size and place the editor gave it.
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("el", started.intent.getBundleExtra("el")));
		// Idling runs any work the result handler posted, before the caller counts the scene's
		// elements.
		ShadowLooper.idleMainLooper();
	}

	private static void drag(SceneEdit edit, int x, int y, int toX, int toY)
	{
		// All four events share the down time t and are 50 ms apart. The move goes through the
		// midpoint: from (100,100) to (160,180) it passes (130,140), so the editor sees a gesture
		// in progress rather than a single jump.
		long t = SystemClock.uptimeMillis();
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static void setTouchMode(SceneEdit edit, TouchMode mode)
	{
		// Like the add menu, the touch-mode list is addressed by enum ordinal.
		new SceneEdit.TouchModeListener(edit).onItemSelected(mode.ordinal());
	}

	@Test
	public void sceneOfTwoElementsMovedAndResizedIsSavedAndReadBack()
	{
		SceneEdit edit = start("Panel");
		// Zoom is pressed before any element is added, and later checks divide screen rects by
		// getScale() rather than assume a scale of 1.
		edit.findViewById(R.id.button_zoom).performClick();
		addElement(edit, ElementType.BUTTON);
		addElement(edit, ElementType.TEXT);
		assertEquals(2, edit.scene.size());

		// the text (on top) moves right and down
		setTouchMode(edit, TouchMode.MOVE);
		// Elements keep the order they were added in, so index 1 is the text, and a touch at its
		// centre reaches it rather than the button.
		Rect text = edit.scene.getElement(1).getRect();
		drag(edit, text.centerX(), text.centerY(), text.centerX() + 60, text.centerY() + 80);
		Rect moved = edit.scene.getElement(1).getRect();
		assertTrue(moved.left > text.left);
		assertTrue(moved.top > text.top);
		// A move may change only left and top, never the size.
		assertEquals(text.width(), moved.width());

		// the button grows from its bottom right corner
		setTouchMode(edit, TouchMode.RESIZE);
		Rect button = edit.scene.getElement(0).getRect();
		// The drag starts 2 pixels inside the bottom right corner, so in resize mode it grabs that
		// corner; growing about 60 pixels each way must leave the left edge in place.
		drag(edit, button.right - 2, button.bottom - 2, button.right + 60, button.bottom + 60);
		Rect resized = edit.scene.getElement(0).getRect();
		assertTrue(resized.width() > button.width());
		assertTrue(resized.height() > button.height());
		assertEquals(button.left, resized.left);

		// The scale is taken before leaving the editor, because the stored values are compared
		// after dividing by it.
		double scale = edit.scene.getScale();
		edit.onBackPressed();
		edit.onBackPressed();
		// RESULT_OK and the scene name under "sc" are expected only after the second Back.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Panel", shadowOf(edit).getResultIntent().getStringExtra("sc"));

		// in the store at scale 1, and again after a restart
		ProfileStore.getEditStore(edit).save(edit);
		TestStores.restart();
		Scene saved = ProfileStore.getEditStore(edit).getScene("Panel");
		assertNotNull(saved);
		assertEquals(2, saved.size());
		assertEquals(ElementType.BUTTON, saved.getElement(0).getType());
		assertEquals(ElementType.TEXT, saved.getElement(1).getType());
		// Stored values are at scale 1. A screen left of 300 at scale 1.5 gives round(300 / 1.5) =
		// 200, and the delta of 1 allows rounding either way.
		assertEquals(Math.round(moved.left / scale), saved.getElement(1).getLeft(), 1);
		assertEquals(Math.round(resized.width() / scale), saved.getElement(0).getWidth(), 1);
	}

	@Test
	public void undoPutsTheMovedElementBack()
	{
		SceneEdit edit = start("Undo");
		edit.findViewById(R.id.button_zoom).performClick();
		addElement(edit, ElementType.RECT);
		setTouchMode(edit, TouchMode.MOVE);
		Rect before = edit.scene.getElement(0).getRect();
		// The element moves 70 pixels right only.
		drag(edit, before.centerX(), before.centerY(), before.centerX() + 70, before.centerY());
		assertTrue(edit.scene.getElement(0).getLeft() > before.left);

		edit.findViewById(R.id.button_undo).performClick();
		// Undo must restore the exact rect, not just shift the element back to the left.
		assertEquals(before, edit.scene.getElement(0).getRect());
	}

	@Test
	public void aTapThatChangesNothingLeavesNothingToUndo()
	{
		SceneEdit edit = start("Taps");
		edit.findViewById(R.id.button_zoom).performClick();
		// The undo button's visibility stands for whether anything can be undone; the value before
		// the tap is recorded rather than assumed.
		int undos = edit.findViewById(R.id.button_undo).getVisibility();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point (5,5), with no move between them, make a tap.
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		edit.onTouch(edit.elementContainer, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(undos, edit.findViewById(R.id.button_undo).getVisibility());
	}

	@Test
	public void mainScreenOpensTheSceneEditorOnANewScene()
	{
		Tasker tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		// editScene only starts the editor. The scene reaches the store after the editor's result
		// is passed back to the main screen.
		tasker.editScene("Fresh");
		Intent started = shadowOf(tasker).getNextStartedActivity();
		assertEquals(SceneEdit.class.getName(), started.getComponent().getClassName());
		assertEquals("Fresh", started.getStringExtra("name"));

		// the editor stores the scene; the main screen writes the store out and lists it
		SceneEdit edit = Robolectric.buildActivity(SceneEdit.class, started).setup().get();
		ShadowLooper.idleMainLooper();
		edit.onBackPressed();
		// The editor's result intent is handed to the main screen as if the editor had finished;
		// the restart then shows that the scene was written out.
		shadowOf(tasker).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		TestStores.restart();
		assertTrue(ProfileStore.getEditStore(tasker).exists("Fresh"));
	}
}
