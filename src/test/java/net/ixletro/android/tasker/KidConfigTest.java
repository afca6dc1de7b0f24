/*
 * Tests KidConfig, which edits a project's EntityConfig, and the main screen's path into it. Each
 * test starts from a store holding project Home with its single task Lights. configOf packs that
 * project's store into the d extra, and the edited config comes back as text in the b extra once
 * Back is pressed. The main-screen tests call Tasker.configureApp, open the activity it started
 * for result and feed the result back so Tasker saves it. They then restart the stores to read
 * what was written.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KidConfigTest
{
	/**
	 * Holds the id given to Lights when it was saved, which is compared with the config's target
	 * task.
	 */
	private int taskId;

	// a store with the project "Home" and its one task "Lights"
	@Before
	public void projectWithATask()
	{
		TestStores.restart();
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		store.getProjects().add(new Project("Home"));
		Task task = new Task(new BundleReader());
		task.setName("Lights");
		// The task is saved into project 0, the Home just added, and save(context) writes it out
		// so reads after a restart see it.
		store.save(task, 0);
		taskId = task.getId();
		store.save(RuntimeEnvironment.getApplication());
	}

	private static KidConfig open(Intent intent)
	{
		return Robolectric.buildActivity(KidConfig.class, intent).setup().get();
	}

	private static Intent configOf(int project)
	{
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		return new Intent(RuntimeEnvironment.getApplication(), KidConfig.class)
			.putExtra("d", ByteCodec.encode(store.getProjectStore(project).getBytes(0)));
	}

	@Test
	public void theEditedConfigIsReturned()
	{
		KidConfig config = open(configOf(0));
		// argEdits is read directly. As the assertions below pair them, index 0 is the package
		// name, 1 the description and 5 the interval.
		config.argEdits[0].setText("com.example.home");
		config.argEdits[1].setText("Lights on and off");
		config.argEdits[5].setText("30");
		config.onBackPressed();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		EntityConfig back = new EntityConfig(new BundleReader(shadowOf(config).getResultIntent().getStringExtra("b")));
		assertEquals("com.example.home", back.getName());
		assertEquals("Lights on and off", back.getDescription());
		assertEquals(30, back.getInterval());
		// the project's only task is its target
		assertEquals(taskId, back.getTaskId());
	}

	@Test
	public void aBadPackageNameIsRefused()
	{
		// Each name is tried on a fresh activity, and a refusal shows up as Back not finishing.
		for (String bad : new String[] { "home", "com.1home.app", "Com.example", "com..example", "net.ixletro.home" }) {
			KidConfig config = open(configOf(0));
			config.argEdits[0].setText(bad);
			config.onBackPressed();
			assertFalse(bad, config.isFinishing());
		}
	}

	// the main screen opens KidConfig on the project at index; the package name typed in is saved with
	// Back, and a rename confirmed
	private static KidConfig configure(Tasker tasker, int index, String packageName, boolean renamed)
	{
		tasker.configureApp(index);
		// The started intent is taken off the queue so that KidConfig's result can be matched back
		// to it later.
		Intent started = shadowOf(tasker).getNextStartedActivityForResult().intent;
		KidConfig config = open(started);
		config.argEdits[0].setText(packageName);
		config.onBackPressed();
		// The looper is idled so the dialog expected on a changed package name is showing before
		// its positive button is clicked.
		ShadowLooper.idleMainLooper();
		if (renamed)
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// receiveResult hands KidConfig's result to Tasker as if the activity had returned, and
		// the last idle lets Tasker store it.
		shadowOf(tasker).receiveResult(started, Activity.RESULT_OK, shadowOf(config).getResultIntent());
		ShadowLooper.idleMainLooper();
		return config;
	}

	@Test
	public void aProjectConfiguredTwiceAndRenamedKeepsTheSecondResult()
	{
		Tasker tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		configure(tasker, 0, "com.example.home", false);
		KidConfig again = configure(tasker, 0, "com.example.house", true);
		// The second KidConfig's title already holds the first package name, so the first result
		// was saved before the second run began.
		assertTrue(again.getTitle().toString().contains("Home [com.example.home]"));

		// Restarting the stores rereads what was written. The config name is the second package,
		// and the first one remains in the permissions.
		TestStores.restart();
		Project home = ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getProjects().get(0);
		assertEquals("com.example.house", home.getConfig().getName());
		assertEquals("com.example.home", home.getConfig().getPermissions().iterator().next());
	}

	@Test
	public void aProjectMadeOnTheMainScreenOpensInKidConfigWithItsTasks()
	{
		Task other = new Task(new BundleReader());
		other.setName("Other");
		ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).save(other, -1);
		Tasker tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		// Menu item 3, list item 1, a name dialog and then a task-choice dialog together make a
		// project named Lamps.
		shadowOf(tasker).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Lamps");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog tasks = ShadowAlertDialog.getLatestAlertDialog();
		// the tasks in order of name: Lights, Other
		shadowOf(tasks).clickOnItem(0);
		tasks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		TestStores.restart();
		tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		// Index 1 is the project just made, since Home sits at 0.
		tasker.configureApp(1);
		KidConfig config = open(shadowOf(tasker).getNextStartedActivityForResult().intent);
		assertEquals(1, config.store.getTaskCount());
		// argEdits[3] shows the name of the target task.
		assertEquals("Lights", config.argEdits[3].getText().toString());
	}
}
