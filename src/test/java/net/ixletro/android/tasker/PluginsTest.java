/*
 * drives plugins through the app's own screens: an action plugin in the task editor, and a
 * condition and an event plugin in their editors. The helpers pick list items in open dialogs,
 * answer the plugin's edit activity with a data bundle, and press Back to collect what an editor
 * saves. The tests then restart the stores and run the task or start the monitor. The checks are
 * on the broadcasts sent to the plugin and on what the harness logs.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

// plugins that another app adds, picked and configured on the app's screens, then run or queried
@RunWith(RobolectricTestRunner.class)
public class PluginsTest extends MonitorHarness
{
	// the item that shows the text in the list of a picker dialog that is open
	private static void pick(String item)
	{
		// every dialog that has been shown is searched, but only while it is still showing, so
		// earlier closed pickers are skipped and the first matching item is clicked.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			ListView list = TaskEditorSteps.findList(dialog.getWindow().getDecorView());
			for (int i = 0; dialog.isShowing() && list != null && i < list.getCount(); i++)
				if (item.equals(list.getAdapter().getItem(i).toString())) {
					TaskEditorSteps.click(list, i);
					return;
				}
		}
		// reached when no showing list has the text, so a missing item fails the test here rather
		// than later.
		throw new AssertionError("no " + item + " to pick");
	}

	// the edit button of row 0 starts the plugin's edit activity, which answers with its data
	private static void configure(HasArgsEdit editor, ComponentName plugin, String action, Bundle data)
	{
		// the click must start the plugin's edit activity for a result, with the plugin as
		// component and the edit action. The reply carries the bundle and a blurb under the plugin
		// extra keys.
		editor.argConfigButtons[0].performClick();
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(plugin, started.intent.getComponent());
		assertEquals(action, started.intent.getAction());
		Intent answer = new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", data)
			.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", "configured");
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, answer);
	}

	// Back saves: what the editor returns under the key
	private static Bundle back(Activity editor, String key)
	{
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the result is set after work posted to the main looper, so it is idled before the result
		// code is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent().getBundleExtra(key);
	}

	// the plugin's data in a fire or query broadcast
	private static Bundle pluginData(Intent sent)
	{
		return sent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	}

	@Test
	public void aPluginActionIsPickedInTheTaskEditorConfiguredRunAndWaitedFor()
	{
		// installPlugin registers an app answering this edit action, and its resolved label is the
		// text picked in the second dialog.
		String setting = CodeNames.editAction(CodeType.Action);
		ComponentName plugin = installPlugin(setting, null);
		// tid -1 opens the editor on a new task named Greet.
		MacroEdit tasks = TaskEditorSteps.open(new Intent(app, MacroEdit.class).putExtra("tid", -1).putExtra("amt", -1)
			.putExtra("name", "Greet"));
		tasks.findViewById(R.id.button_new).performClick();
		pick(StringResources.getString(app, ActionRegistry.PLUGIN));
		pick(app.getPackageManager().resolveActivity(new Intent(setting), 0).loadLabel(app.getPackageManager()).toString());
		ShadowActivity.IntentForResult started = shadowOf(tasks).getNextStartedActivityForResult();

		ActionEdit editor = Robolectric.buildActivity(ActionEdit.class, started.intent).setup().get();
		Bundle data = new Bundle();
		data.putString("greeting", "hello %Who");
		// the data also carries a requested timeout under the app's extras key, alongside the
		// plugin's own greeting.
		data.putInt("net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT", 20000);
		configure(editor, plugin, setting, data);
		// the action editor's saved bundle is handed back to the task editor under the same key,
		// as if ActionEdit had returned it.
		shadowOf(tasks).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("actisss", back(editor, "actisss")));
		Intent saved = TaskEditorSteps.saveWithBack(tasks);

		// reopened after a restart, the action shows its plugin's edit button, its type picker the plugins
		TestStores.restart();
		// the saved task's id comes from the task editor's result, and the task is read from the
		// reloaded edit store.
		Task task = ProfileStore.getEditStore(app).getTask(saved.getIntExtra("taskidr", -1));
		ActionEdit reopened = Robolectric.buildActivity(ActionEdit.class, new Intent(app, ActionEdit.class)
			.putExtra("actioncode", 0).putExtra("aci", task.getAction(0).pack(0).toBundle())).setup().get();
		assertTrue(reopened.argConfigButtons[0].isShown());
		// menu item 8 opens the action type picker, and its title shows it is listed under Plugin.
		shadowOf(reopened).clickMenuItem(8);
		assertEquals(StringResources.getString(app, ActionRegistry.PLUGIN), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// %Who is set before running, so the fired bundle shows the variable expanded inside the
		// plugin's text.
		VariableStore.setValue(app, "%Who", "Ann");
		RunTasks.run(task);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// the fire broadcast is the last one sent, and it is addressed to the plugin's package
		// alone.
		Intent fired = sent.get(sent.size() - 1);
		assertEquals(CodeNames.FIRE_ACTION, fired.getAction());
		assertEquals(plugin.getPackageName(), fired.getPackage());
		assertEquals("hello Ann", pluginData(fired).getString("greeting"));

		// the task waits until the plugin says it is done
		int run = fired.getIntExtra(CodeNames.EXTRA_RUN, -1);
		// the run id from the broadcast still has a task entry, so the run is held open. After the
		// finished broadcast is delivered, the entry is gone.
		assertNotNull(RunTasks.service().getTaskEntry(run));
		app.sendBroadcast(new Intent(ExecuteService.ACTION_PLUGIN_FINISHED).setPackage(app.getPackageName())
			.putExtra(CodeNames.EXTRA_RUN, run));
		RunTasks.deliver();
		assertNull(RunTasks.service().getTaskEntry(run));
	}

	@Test
	public void aPluginStatePickedInTheStateEditorIsQueriedByTheMonitorAfterARestart() throws Exception
	{
		String condition = CodeNames.editAction(CodeType.Condition);
		ComponentName plugin = installPlugin(condition, new MonitorJobsTest.ConditionPlugin());
		// answer and queries are static on the plugin class, so they are reset here before the
		// monitor can query it.
		MonitorJobsTest.ConditionPlugin.answer = PluginInfo.RESULT_SATISFIED;
		MonitorJobsTest.ConditionPlugin.queries = 0;
		StateEdit editor = Robolectric.buildActivity(StateEdit.class, new Intent(app, StateEdit.class)).setup().get();
		int code = CodeNames.codeFor(CodeType.Condition, null, plugin.getClassName());
		pick(ArgHelper.getName(code));
		Bundle data = new Bundle();
		data.putString("place", "home");
		configure(editor, plugin, condition, data);
		ActionArgs state = new ActionArgs(new BundleReader(back(editor, "scntxt")));
		// the saved state keeps the plugin's class name as its third string arg, which is how it
		// is found again after the restart.
		assertEquals(plugin.getClassName(), state.getStringArg(2).getValue());

		// the profile is saved and the stores reloaded before the monitor starts, so the monitor
		// reads the plugin's data from storage.
		Profile p = profile("Plugged", 4, state);
		TestStores.restart();
		start();
		assertTrue(MonitorJobsTest.ConditionPlugin.queries > 0);
		assertEquals("home", pluginData(MonitorJobsTest.ConditionPlugin.last).getString("place"));
		assertEquals(List.of(entered(p)), runLog());
	}

	@Test
	public void aPluginEventPickedInItsCategoryFiresWhenTheMonitorQueriesIt() throws Exception
	{
		String condition = CodeNames.editAction(CodeType.Condition);
		ComponentName plugin = installPlugin(condition, new MonitorBroadcastsTest.EventPlugin());
		MonitorBroadcastsTest.EventPlugin.answer = PluginInfo.RESULT_SATISFIED;
		EventEdit editor = Robolectric.buildActivity(EventEdit.class, new Intent(app, EventEdit.class)).setup().get();
		int code = CodeNames.codeFor(CodeType.Event, null, plugin.getClassName());
		// event plugins sit under their own category, so the category is picked first, then the
		// plugin by its name.
		pick(ButtonTypes.getCategoryName(ButtonTypes.CATEGORY_PLUGIN));
		pick(ButtonTypes.getName(code));
		Bundle data = new Bundle();
		data.putString("door", "front");
		configure(editor, plugin, condition, data);
		ExtraSource event = new ExtraSource(new BundleReader(back(editor, "scntxt")));

		Profile p = profile("Plugged", 7, event);
		TestStores.restart();
		start();
		assertEquals("front", pluginData(MonitorBroadcastsTest.EventPlugin.last).getString("door"));
		assertEquals(List.of(fired(p)), runLog());
	}
}
