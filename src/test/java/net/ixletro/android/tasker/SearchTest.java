/*
 * Checks the Search activity end to end. The setup saves two tasks and restarts the store, so they
 * are read back from what was saved. search types into the filter, starts the search from menu
 * item 1 and returns the results list's adapter. The AsyncTask executor is replaced with one that
 * runs each job at once on the calling thread, so the search finishes inside idle() with no
 * background thread.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Before
	public void storeWithTasks()
	{
		TestStores.restart();
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable r)
			{
				r.run();
			}
		});
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		for (String name : new String [] { "Morning Alarm", "Night Light" }) {
			Task task = new Task(new BundleReader());
			task.setName(name);
			store.save(task, -1);
		}
		store.save(RuntimeEnvironment.getApplication());
		TestStores.restart();
	}

	// types the text and starts the search from the menu; the results list's adapter
	private static ListAdapter search(String text)
	{
		Search s = Robolectric.buildActivity(Search.class).setup().get();
		((EditText) s.findViewById(R.id.filter_text)).setText(text);
		// Menu item 1 starts the search; the idle that follows delivers the result to the list.
		s.onOptionsItemSelected(new RoboMenuItem(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter results = ((ListView) s.findViewById(R.id.results)).getAdapter();
		assertNotNull(results);
		return results;
	}

	@Test
	public void findsATaskByPartOfItsName()
	{
		// "rning" occurs only in "Morning Alarm", so a match on part of a name yields exactly one
		// task result.
		ListAdapter results = search("rning");
		assertEquals(1, results.getCount());
		SearchResult found = (SearchResult) results.getItem(0);
		assertEquals(ResultType.Task, found.type);
		assertEquals("Morning Alarm", found.title);
	}

	@Test
	public void findsNothingWhenNothingMatches()
	{
		assertEquals(0, search("breakfast").getCount());
		// The result tree Search keeps has no children either, not just the list.
		assertEquals(0, Search.takeResults().getChildren().size());
	}
}
