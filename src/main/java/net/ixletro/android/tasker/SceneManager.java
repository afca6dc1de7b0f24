/*
 * Keeps a static map of scene copies keyed by name, guarded by the class lock. showScene fills the
 * map from the run store and hands the copy to OverlayScenes, and hideScene and destroyScene undo
 * those steps in reverse order. handleCommand and handleEvent route intents to these methods.
 * runElementTask is reached from a shown scene's onElementEvent or from handleEvent; it builds
 * local variables and starts the element's task.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scenes created from tasks and commands (MonitorService's SS, CE and DE intents, the scene
 * actions): a scene is created from the run store and shown (OverlayScenes puts it on the screen),
 * hidden (kept, off the screen) or destroyed. An event of a shown element runs the element's task
 * for it through ExecuteService, with the event's values as its local variables.
 */
public class SceneManager
{
	private static final String TAG = "SceneManager";

	// CE's "cmd" extra
	public static final String CMD_SHOW = "show", CMD_HIDE = "hide", CMD_DESTROY = "destroy";

	// the created scenes, by name, shown or hidden
	private static final Map<String, Scene> scenes = new LinkedHashMap<>();

	// a scene is on the screen
	public static synchronized boolean isRunning()
	{
		for (Scene s : scenes.values())
			if (s.isRunning())
				return true;
		return false;
	}

	// the created scene of the name, or null
	public static synchronized Scene getScene(String name)
	{
		return scenes.get(name);
	}

	/**
	 * Shows the scene of the name, creating it from the run store first when it isn't created
	 * yet. False when the store has no such scene.
	 */
	public static synchronized boolean showScene(Context context, String name, Bundle extras)
	{
		Scene scene = scenes.get(name);
		if (scene == null) {
			ProfileStore store = ProfileStore.getRunStore(context);
			if (!store.exists(name)) {
				Logger.warn(TAG, "show: no scene " + name);
				return false;
			}
			// The map holds a snapshot, so the shown copy shares no elements with the store's
			// scene. Changes in the store reach it only after it is destroyed and shown again.
			scene = store.getScene(name).snapshot();
			scenes.put(name, scene);
		}
		// Showing a scene that is already shown adds nothing to OverlayScenes. A hidden scene goes
		// back on screen with the state it kept.
		if (!scene.isRunning()) {
			OverlayScenes.add(context, scene);
			scene.setRunning(true);
		}
		return true;
	}

	// takes the scene off the screen, keeping it created
	public static synchronized void hideScene(Context context, String name)
	{
		Scene scene = scenes.get(name);
		if (scene != null && scene.isRunning()) {
			// running is cleared before the removal, so no element event runs a task while the
			// scene leaves the screen.
			scene.setRunning(false);
			OverlayScenes.remove(context, scene);
		}
	}

	public static synchronized void destroyScene(Context context, String name)
	{
		// The scene is hidden first, so it is off the screen before its views get Destroy and are
		// released. Destroying an unknown name does nothing.
		hideScene(context, name);
		Scene scene = scenes.remove(name);
		if (scene != null) {
			scene.dispatch(LifecycleEvent.Destroy, null);
			scene.release();
		}
	}

	// CE: the command in extra "cmd" (show, hide, destroy) for the scene of the name
	public static void handleCommand(Context context, String name, Intent intent)
	{
		// This method is not synchronized itself, but each of the three calls takes the class
		// lock. A null or unknown command is only logged.
		String cmd = intent.getStringExtra("cmd");
		if (CMD_SHOW.equals(cmd))
			showScene(context, name, intent.getExtras());
		else if (CMD_HIDE.equals(cmd))
			hideScene(context, name);
		else if (CMD_DESTROY.equals(cmd))
			destroyScene(context, name);
		else
			Logger.warn(TAG, "command: unknown " + cmd);
	}

	/**
	 * DE: the event in extra "ev" (an ElementEvent name) of the element named in extra "el" of
	 * the scene, with its values in extra "vals": the element's task for it runs.
	 */
	public static void handleEvent(Context context, String name, Intent intent)
	{
		Scene scene = getScene(name);
		// A scene that isn't created, or that lacks the element, ends with a warning.
		ElementData element = scene == null ? null : scene.getElement(intent.getStringExtra("el"));
		if (element == null) {
			Logger.warn(TAG, "event: no element " + intent.getStringExtra("el") + " in " + name);
			return;
		}
		// valueOf throws IllegalArgumentException for a name that isn't an ElementEvent constant,
		// and NullPointerException when the ev extra is missing.
		int index = element.getEventIndex(ElementEvent.valueOf(intent.getStringExtra("ev")));
		String[] values = intent.getStringArrayExtra("vals");
		// An index of -1 means the element has no handler for the event. Missing vals become an
		// empty array, so later reads of values stay in range.
		if (index != -1)
			runElementTask(context, scene, element, index, values == null ? new String[0] : values);
	}

	/**
	 * Runs the element's task of the event, when it has one and the event's first value passes
	 * its filter. The task gets the event's values in its local variables, and %scene_name.
	 */
	static void runElementTask(Context context, Scene scene, ElementData element, int eventIndex, String[] values)
	{
		int taskId = element.getTaskId(eventIndex);
		// A negative id means the event has no task.
		if (taskId < 0)
			return;
		// The filter is given the first value, or null when there are no values.
		if (element.hasFilter(eventIndex) && !element.getFilter(eventIndex).matches(values.length > 0 ? values[0] : null))
			return;
		Task task = ProfileStore.getRunStore(context).getTask(taskId);
		if (task == null) {
			Logger.warn(TAG, scene.getName() + "/" + element.getName() + ": no task " + taskId);
			return;
		}
		Bundle localVars = new Bundle();
		java.util.List<String> names = element.getEventVariables(eventIndex);
		// Names and values are paired by position, stopping at the shorter list: three names and
		// two values set only the first two.
		for (int i = 0; i < names.size() && i < values.length; i++)
			localVars.putString(names.get(i), values[i]);
		// This is set after the loop, so it wins over an event variable with the same name.
		localVars.putString("%scene_name", scene.getName());
		// ExecuteService is given task.copy(), the label "scene" and the local variables bundle.
		ExecuteService.startTask(context, task.copy(), 0, -1, -1, null, null, "scene", localVars);
	}

	// a global variable changed: shown elements showing it show its new value
	public static synchronized void onVariableChange(Context context, String name, String priorValue)
	{
		// Every shown scene reloads, whichever variable changed.
		for (Scene s : scenes.values())
			if (s.isRunning())
				s.reload();
	}

	// a variable of one scene changed
	public static synchronized void onSceneVariableChange(Context context, String sceneName, String name, String value)
	{
		// Only the named scene reloads, and only while it is shown.
		Scene s = scenes.get(sceneName);
		if (s != null && s.isRunning())
			s.reload();
	}
}
