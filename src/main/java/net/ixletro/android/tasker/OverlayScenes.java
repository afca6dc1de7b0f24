/*
 * Shows scenes in their own windows over other apps and keeps a record of which are shown. add
 * lays a scene out in a new root view, connects it to the run store, resumes it and hands the root
 * to the window manager. remove pauses and clears the scene and removes its window, and
 * refreshLayout redoes the layout of each shown scene after a rotation. The windows map, shared by
 * these under the class lock, says which scenes are up, and the newline-separated name list in the
 * settings lets reshow bring them back.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The windows of the scenes SceneManager shows over other apps: one overlay window per scene,
 * holding its element views at scale 1 in the middle of the screen. The names of the shown scenes
 * are kept in the settings (pref "ovsc"), so a restarted monitor shows them again (reshow).
 */
public class OverlayScenes
{
	private static final String PREF_SHOWN = "ovsc";

	/**
	 * Holds each shown scene with the root view added for it, keyed on the Scene object itself.
	 */
	private static final Map<Scene, RelativeLayout> windows = new HashMap<>();

	private static WindowManager windowManager(Context context)
	{
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	// puts the scene on the screen
	static synchronized void add(Context context, Scene scene)
	{
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(scene.backgroundColour(context));
		scene.setOrientation(context.getResources().getConfiguration().orientation);
		// The scene gets its orientation, its attachment and its parent root before it is laid
		// out, connected and resumed.
		scene.attach(context, 0);
		scene.setParentView(root);
		// Laid out to the whole display's pixel size; layoutParams then reads the scene's width
		// and height, so the layout has to come before the window is added.
		scene.layoutScene(context.getResources().getDisplayMetrics().widthPixels,
			context.getResources().getDisplayMetrics().heightPixels, false, "OverlayScenes/add");
		scene.connect(context, ProfileStore.getRunStore(context), 0);
		scene.dispatch(LifecycleEvent.Resume, null);
		// The scene is recorded and its name saved only after addView returns.
		windowManager(context).addView(root, layoutParams(scene));
		windows.put(scene, root);
		saveShown(context, scene.getName(), true);
	}

	private static WindowManager.LayoutParams layoutParams(Scene scene)
	{
		// From API 26 a window over other apps must use TYPE_APPLICATION_OVERLAY; older versions
		// use TYPE_PHONE.
		int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
			: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(scene.getWidth(), scene.getHeight(), type,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.CENTER;
		return lp;
	}

	// takes the scene off the screen
	static synchronized void remove(Context context, Scene scene)
	{
		RelativeLayout root = windows.remove(scene);
		// A scene that isn't shown is neither paused nor cleared, but its name is still dropped
		// from the saved list.
		if (root != null) {
			scene.dispatch(LifecycleEvent.Pause, null);
			scene.clear();
			windowManager(context).removeView(root);
		}
		saveShown(context, scene.getName(), false);
	}

	// the root view of a shown scene, or null
	static synchronized RelativeLayout getRoot(Scene scene)
	{
		return windows.get(scene);
	}

	// the orientation changed: each shown scene takes its geometry for it
	public static synchronized void refreshLayout(Context context)
	{
		int orientation = context.getResources().getConfiguration().orientation;
		for (Map.Entry<Scene, RelativeLayout> e : windows.entrySet()) {
			Scene scene = e.getKey();
			scene.setOrientation(orientation);
			scene.rebuild();
			// rebuild makes new element views, so they are connected to the run store again before
			// the window takes the new size.
			scene.connect(context, ProfileStore.getRunStore(context), 0);
			windowManager(context).updateViewLayout(e.getValue(), layoutParams(scene));
		}
	}

	// shows again the scenes shown when the monitor stopped
	public static void reshow(Context context)
	{
		// A missing or empty list splits into one empty name, which the length check skips.
		String shown = Utils.getPrefs(context).getString(PREF_SHOWN, "");
		for (String name : shown.split("\n"))
			if (name.length() > 0)
				SceneManager.showScene(context, name, null);
	}

	private static void saveShown(Context context, String name, boolean shown)
	{
		SharedPreferences prefs = Utils.getPrefs(context);
		StringBuilder names = new StringBuilder();
		// Example: with a and b saved, showing a gives b then a, and hiding b leaves only a. A
		// name is always dropped first, so it is never listed twice, and a shown one moves to the
		// end.
		for (String n : prefs.getString(PREF_SHOWN, "").split("\n"))
			if (n.length() > 0 && !n.equals(name))
				names.append(n).append('\n');
		if (shown)
			names.append(name).append('\n');
		// apply writes to disk later, but the in-memory preferences already hold the new list for
		// the next read.
		prefs.edit().putString(PREF_SHOWN, names.toString()).apply();
	}
}
