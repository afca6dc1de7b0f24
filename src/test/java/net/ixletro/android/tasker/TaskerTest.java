/*
 * runs the main screen, Tasker, end to end under Robolectric. Dialogs are driven through
 * ShadowAlertDialog, and editors started for a result are answered by hand. TestStores.restart
 * separates the "before" and "after" of each persistence check. Helpers chain menu click, name
 * dialog, editor and result, so each step depends on the latest dialog or the next started
 * activity left by the one before.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest
{
	@Before
	public void newStore()
	{
		// each test starts from stores reloaded from what is saved, with no in-memory copy left by
		// an earlier test
		TestStores.restart();
	}

	private static Tasker start()
	{
		// the intent the launcher would use, taken from the manifest through the package manager
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Tasker.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Tasker.class, launch).setup().get();
	}

	/**
	 * depth-first search for the first EditText in the dialog's views; null if none
	 */
	private static EditText findEdit(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	// types the name into the open name dialog and presses OK
	private static void typeName(String name)
	{
		// the name dialog must be the most recent alert dialog shown
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog.getWindow().getDecorView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// runs what OK posted, such as opening the editor or refreshing the list
		ShadowLooper.idleMainLooper();
	}

	// New Task, its name, then the task editor: one action, saved with Back; the main screen gets the result
	private static void createTask(Tasker tasker, String name)
	{
		// menu item 1 is what this helper clicks to begin New Task
		shadowOf(tasker).clickMenuItem(1);
		typeName(name);
		// the editor activity the main screen started after the name was accepted
		ShadowActivity.IntentForResult editor = shadowOf(tasker).getNextStartedActivityForResult();
		MacroEdit edit = TaskEditorSteps.open(editor.intent);
		TaskEditorSteps.pickNewAction(edit, false);
		// the saved editor's result is fed back as if the editor had finished
		shadowOf(tasker).receiveResult(editor.intent, Activity.RESULT_OK, TaskEditorSteps.saveWithBack(edit));
	}

	private static ListView tasks(Tasker tasker)
	{
		return tasker.findViewById(R.id.task_list);
	}

	@Test
	public void launcherOpensTheMainScreenWithItsLists()
	{
		Tasker tasker = start();
		// a fresh store gives all three lists zero rows
		for (int id : new int[] { R.id.profile_list, R.id.task_list, R.id.scene_list })
			assertEquals(0, ((ListView) tasker.findViewById(id)).getCount());
	}

	@Test
	public void aNewTaskIsListedAgainAfterARestart()
	{
		Tasker tasker = start();
		createTask(tasker, "Morning");
		// list rows are the task names as strings
		assertEquals("Morning", tasks(tasker).getItemAtPosition(0));
		// drops the in-memory stores so the next start must read the saved task
		TestStores.restart();
		tasker = start();
		assertEquals(1, tasks(tasker).getCount());
		assertEquals("Morning", tasks(tasker).getItemAtPosition(0));
	}

	@Test
	public void aTaskIsRenamedAndDeletedFromItsLongPressMenu()
	{
		Tasker tasker = start();
		createTask(tasker, "Morning");
		ListView list = tasks(tasker);
		// the listener is called directly with a null view and row 0
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// item 0 of the long-press menu leads to the name dialog used for renaming
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		typeName("Evening");
		assertEquals("Evening", list.getItemAtPosition(0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// item 1 of the same menu deletes the task; the count after restart shows the deletion was
		// saved
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestStores.restart();
		assertEquals(0, tasks(start()).getCount());
	}

	@Test
	public void aNewTaskOfTwoActionsIsMadeInTheEditorListedAndReadBackFromTheStore()
	{
		Tasker tasker = start();
		shadowOf(tasker).clickMenuItem(1);
		typeName("Evening");
		ShadowActivity.IntentForResult editor = shadowOf(tasker).getNextStartedActivityForResult();
		MacroEdit edit = TaskEditorSteps.open(editor.intent);
		// first category then last category, so the two action codes differ
		int first = TaskEditorSteps.pickNewAction(edit, false);
		int second = TaskEditorSteps.pickNewAction(edit, true);
		assertTrue(first != second);
		Intent result = TaskEditorSteps.saveWithBack(edit);
		shadowOf(tasker).receiveResult(editor.intent, Activity.RESULT_OK, result);
		assertEquals("Evening", tasks(tasker).getItemAtPosition(0));

		TestStores.restart();
		// the store is reloaded after restart and the task is found by the id the editor returned
		// under "taskidr", or -1 if it is missing
		Task task = ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getTask(result.getIntExtra("taskidr", -1));
		assertEquals("Evening", task.getName());
		assertEquals(2, task.getActionCount());
		// the actions keep the order they were added in
		assertEquals(first, task.getAction(0).getCode());
		assertEquals(second, task.getAction(1).getCode());
		assertEquals(1, tasks(start()).getCount());
	}

	@Test
	public void aListedTaskOpensInTheEditorWithItsActions()
	{
		Tasker tasker = start();
		createTask(tasker, "Morning");
		ListView list = tasks(tasker);
		// a tap on the first task row opens it in the editor
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		ShadowActivity.IntentForResult editor = shadowOf(tasker).getNextStartedActivityForResult();
		MacroEdit edit = TaskEditorSteps.open(editor.intent);
		ListView actions = edit.findViewById(R.id.action_list);
		// the one action createTask added is listed
		assertEquals(1, actions.getCount());
	}

	// answers the editor the main screen opened last with the packed context under the key
	private static void answerEditor(Tasker tasker, Class<?> editor, String key, BundleReader context)
	{
		// the main screen must have started this editor for a result; otherwise the test fails
		// here
		ShadowActivity.IntentForResult started = shadowOf(tasker).getNextStartedActivityForResult();
		assertEquals(editor.getName(), started.intent.getComponent().getClassName());
		shadowOf(tasker).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(key, context.toBundle()));
		// runs the follow-up work the result posts, such as the task choice dialogs
		ShadowLooper.idleMainLooper();
	}

	// New Profile: its name, the context of the item of the context list from its editor, the first
	// listed task on entering and none on leaving
	private static void newProfile(Tasker tasker, String name, int item, Class<?> editor, String key, BundleReader context)
	{
		// menu item 7 is what this helper clicks to begin New Profile
		shadowOf(tasker).clickMenuItem(7);
		typeName(name);
		// item picks which kind of context the profile gets, and so which editor opens
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		answerEditor(tasker, editor, key, context);
		// the enter-task dialog's first row; a task must already be stored for it to exist
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// item 2 of the exit-task dialog
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
	}

	private static AppSelection mail(boolean apps, boolean services)
	{
		// one app entry; the two flags choose whether its foreground and its services are matched
		AppSelection mail = new AppSelection();
		mail.add("com.example.mail", "", "Mail");
		mail.setApps(apps);
		mail.setServices(services);
		return mail;
	}

	private static Task storedTask(String name)
	{
		// saved before the main screen starts, so the profile's task dialog lists it
		Task task = ProfileStore.newTask();
		task.setName(name);
		ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).save(task, -1);
		return task;
	}

	@Test
	public void anAppContextOfServicesOnlyIsStoredAndReopensSo()
	{
		storedTask("Morning");
		Tasker tasker = start();
		newProfile(tasker, "Mail", 0, AppSelect.class, "ssc", mail(false, true).pack(0));
		// the apps flag maps to wantsForeground and services to wantsServices: false and true here
		AppMatcher stored = (AppMatcher) ProfileStore.getEditStore(tasker).getProfiles().get(0).getContext(0);
		assertFalse(stored.wantsForeground());
		assertTrue(stored.wantsServices());

		((ListView) tasker.findViewById(R.id.profile_list)).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Bundle shown = shadowOf(tasker).getNextStartedActivityForResult().intent.getBundleExtra("ssc");
		assertTrue(new AppSelection(new BundleReader(shown)).isServices());
		assertFalse(new AppSelection(new BundleReader(shown)).isApps());
	}

	@Test
	public void theFirstProfileOfAFreshInstallIsWatchedWithoutReopeningTheApp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		storedTask("Morning");
		Tasker tasker = start();
		while (shadowOf(app).getNextStartedService() != null);
		newProfile(tasker, "Mail", 0, AppSelect.class, "ssc", mail(true, false).pack(0));

		// the monitor asked for is started as the system would, and the app comes to the front
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		// the service is created by hand and given the start request, since nothing runs started
		// services in a test
		MonitorService monitor = Robolectric.buildService(MonitorService.class).create().get();
		monitor.onStartCommand(started, 0, 1);
		// a broadcast reporting the mail app's Inbox as the foreground window
		app.sendBroadcast(new Intent("net.ixletro.android.tasker.NWINNY").putExtra("fscr", true)
			.putExtra("pkg", "com.example.mail").putExtra("cls", "com.example.mail.Inbox"));
		// three rounds: each idles the main looper and passes every new MonitorService start
		// request on with a rising start id (2, 3, 4); other services are skipped
		for (int startId = 2; startId < 5; startId++) {
			ShadowLooper.idleMainLooper();
			while ((started = shadowOf(app).getNextStartedService()) != null)
				if (MonitorService.class.getName().equals(started.getComponent().getClassName()))
					monitor.onStartCommand(started, 0, startId);
		}
		// the run log file in the app's files folder must record the profile turning active
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), RunLog.FILE).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("Profile Active"));
	}

	@Test
	public void theLocationEditorGetsTheOtherProfilesLocations()
	{
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		// two profiles whose context slot 3 is a location with latitudes 51.5 (Home) and 48.8
		// (Work)
		for (String name : new String[] { "Home", "Work" }) {
			LatLongUtil place = new LatLongUtil();
			place.setLat(name.equals("Home") ? 51.5 : 48.8);
			Profile p = new Profile(store.newProfileId(), name);
			p.setContext(3, place);
			store.save(p, -1);
		}
		Tasker tasker = start();
		ListView profiles = tasker.findViewById(R.id.profile_list);
		// the Work row is tapped wherever the list shows it
		profiles.performItemClick(null, profiles.getItemAtPosition(0).toString().startsWith("Work") ? 0 : 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the other profiles' locations are passed to the location editor as packed strings under
		// "olcntxt"
		List<String> others = shadowOf(tasker).getNextStartedActivityForResult().intent.getStringArrayListExtra("olcntxt");
		assertEquals(1, others.size());
		// only Home is left, so its latitude must match exactly
		assertEquals(51.5, new LatLongUtil(new BundleReader(others.get(0))).getLat(), 0);
	}

	@Test
	public void aProfileWithTwoContextsAndItsTasksIsKeptAfterARestart()
	{
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		// a task built from an empty reader and saved before the main screen starts
		Task morning = new Task(new BundleReader());
		morning.setName("Morning");
		store.save(morning, -1);
		Tasker tasker = start();
		// context item 1 opens TimeSelect; a default AlarmHelper comes back under "sTsc"
		newProfile(tasker, "Night", 1, TimeSelect.class, "sTsc", new AlarmHelper().pack(0));
		ListView profiles = tasker.findViewById(R.id.profile_list);
		profiles.performItemClick(null, 0, 0);
		// item 1 of the profile menu and then item 2 open StateEdit, which adds a second context
		// to the same profile
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answerEditor(tasker, StateEdit.class, "scntxt", new ActionArgs(30).pack(0));

		TestStores.restart();
		tasker = start();
		profiles = tasker.findViewById(R.id.profile_list);
		// the row label joins the profile name with its contexts
		assertEquals("Night: Time State", profiles.getItemAtPosition(0));
		Profile night = ProfileStore.getEditStore(tasker).getProfiles().get(0);
		// the state context sits in slot 4 and keeps the code 30 it was answered with
		assertEquals(30, ((ActionArgs) night.getContext(4)).getCode());
		assertEquals(morning.getId(), night.getTaskId(0));
		// no exit task was chosen, so slot 1 holds -1
		assertEquals(-1, night.getTaskId(1));
	}

	// the file shared to the app (IntentHandler copies it to its export folder), then imported from the main screen
	private static void shareAndImport(Tasker tasker, String name, byte[] data) throws Exception
	{
		// a new temporary folder per call, so the file names never clash
		File file = new File(Files.createTempDirectory("in").toFile(), name);
		Files.write(file.toPath(), data);
		// opening the file's Uri in IntentHandler places it where the import list reads from
		Robolectric.buildActivity(IntentHandler.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
		// menu item 8 shows the importable files
		shadowOf(tasker).clickMenuItem(8);
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		// the file is chosen by its name among the listed items, not by its position
		shadowOf(files).clickOnItem(Arrays.asList(shadowOf(files).getItems()).indexOf(name));
	}

	@Test
	public void sharedTaskAndProjectFilesAreImportedAndListedAndABadOneIsRefused() throws Exception
	{
		// a task named Lights already exists, so imported copies get numbered names
		storedTask("Lights");
		// what another install wrote: its store with the task Lights, then with its project Home of it
		ProfileStore other = new ProfileStore();
		Task lights = ProfileStore.newTask();
		lights.setName("Lights");
		other.save(lights, -1);
		Tasker tasker = start();
		shareAndImport(tasker, "Lights.tsk.xml", other.getBytes(0));
		other.getProjects().add(new Project("Home"));
		other.getProjects().get(0).addTask(lights.getId());
		// the project's bytes carry its task, so importing it adds a third Lights
		shareAndImport(tasker, "Home.prj.xml", other.getProjectStore(0).getBytes(0));
		// an empty task element is refused with a toast, and nothing is added
		shareAndImport(tasker, "Bad.tsk.xml", "<task/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("Bad.tsk.xml can't be imported", ShadowToast.getTextOfLatestToast());
		// the existing task, then "Lights 2" from the task file and "Lights 3" from the project
		// file
		assertEquals(List.of("Lights", "Lights 2", "Lights 3"), List.of(tasks(tasker).getItemAtPosition(0),
			tasks(tasker).getItemAtPosition(1), tasks(tasker).getItemAtPosition(2)));

		TestStores.restart();
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		assertEquals(3, tasks(start()).getCount());
		assertEquals("Home", store.getProjects().get(0).getName());
		// the imported project points at the renamed copy, not at the first Lights
		assertEquals("Lights 3", store.getTask(store.getProjects().get(0).getTaskIds().get(0)).getName());
	}
}
