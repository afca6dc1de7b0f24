/*
 * checks that ProfileStore keeps edits apart from the running copy until saved, and reloads
 * everything after a restart. Each test starts from TestStores.restart, so stores from earlier
 * tests are gone. Tasks are built with one action so they have something to save and run.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newStore()
	{
		// every test gets empty stores, since the edit and run stores live beyond a single test.
		TestStores.restart();
	}

	private static Task task(String name)
	{
		Task task = new Task(new BundleReader());
		task.setName(name);
		task.addAction(new TaskAction(130));
		return task;
	}

	@Test
	public void whatIsSavedIsLoadedAgainAndRun()
	{
		ProfileStore store = ProfileStore.getEditStore(context);
		store.getProjects().add(new Project("Home"));
		// beta goes into project 0, while Alpha's -1 puts it in no project.
		store.save(task("beta"), 0);
		store.save(task("Alpha"), -1);
		Profile profile = new Profile(store.newProfileId(), "Night");
		profile.setTaskId(0, store.getTask("beta").getId());
		store.save(profile, 0);
		Scene scene = new Scene();
		scene.setName("Panel");
		store.save(scene, 0);
		// the run store does not see an edit until the store is saved to the context.
		assertNull(ProfileStore.getRunStore(context).getTask("beta"));
		assertTrue(store.save(context));
		assertEquals(store.pack(0).toText(0), ProfileStore.getRunStore(context).pack(0).toText(0));
		TestStores.restart();
		ProfileStore loaded = ProfileStore.getEditStore(context);
		assertEquals(store.pack(0).toText(0), loaded.pack(0).toText(0));
		// -2 lists every task sorted by name, while 0 lists only project 0's tasks.
		assertEquals(Arrays.asList("Alpha", "beta"), loaded.getTaskNames(-2, SortOrder.Alpha));
		assertEquals(Arrays.asList("beta"), loaded.getTaskNames(0, SortOrder.Alpha));
		// the profile still points at beta's id after reloading, so ids are kept and not
		// renumbered.
		assertEquals(loaded.getTask("beta").getId(), loaded.getProfile(profile.getId()).getTaskId(0));
		assertTrue(loaded.exists("Panel"));
	}

	@Test
	public void newThingsGetIdsOfTheirOwn()
	{
		ProfileStore store = ProfileStore.getEditStore(context);
		Task a = task("a"), b = task("b");
		store.save(a, -1);
		store.save(b, -1);
		int profileId = store.newProfileId();
		// two new tasks and a new profile id are all different.
		assertEquals(3, Arrays.asList(a.getId(), b.getId(), profileId).stream().distinct().count());
		// saving a task that already has an id replaces it instead of adding a third.
		store.save(a, -1);
		assertEquals(2, store.getTaskNames(-2, SortOrder.Alpha).size());
	}
}
