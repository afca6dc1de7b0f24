/*
 * drives the app picker activity under Robolectric against two launcher apps added to the shadow
 * package manager. Each test opens the picker with an intent from AppSelect.createIntent, taps
 * grid entries by label and then checks whether the activity finished and what selection it sent
 * back. The setup must run before every open: it makes background work run inline and drops the
 * cached app list, so the grid shows exactly the apps installed for that test. The selection is
 * read from the bundle extra "ssc" of the result intent.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppSelectTest
{
	@Before
	public void apps()
	{
		// the list is built in the background: run it at once, and build it anew for each test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppSelect.invalidateCache();
		// the two labels differ so tap can find each one, and Maps is expected to sort before
		// Notes.
		install("com.example.maps", "Main", "Maps");
		install("com.example.notes", "Start", "Notes");
	}

	/**
	 * registers pkg.cls as an exported activity labelled label, with a MAIN/LAUNCHER filter on it;
	 * addActivityIfNotPresent returns the existing ActivityInfo if the name was already added, so
	 * a second call relabels that one.
	 */
	private static void install(String pkg, String cls, String label)
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName main = new ComponentName(pkg, pkg + "." + cls);
		ActivityInfo activity = pm.addActivityIfNotPresent(main);
		activity.nonLocalizedLabel = label;
		activity.exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * setup takes the activity through create, start and resume; idling the main looper afterwards
	 * runs what is still posted there, such as the result of building the list, so the grid is
	 * filled when this returns.
	 */
	private static AppSelect open(Intent intent)
	{
		AppSelect select = Robolectric.buildActivity(AppSelect.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return select;
	}

	/**
	 * clicks the first position whose AppEntry label is equal to label, through the grid's own
	 * item click path with no view and id 0; a label that is not listed fails the test instead of
	 * doing nothing.
	 */
	private static void tap(AppSelect select, String label)
	{
		GridView grid = select.findViewById(R.id.target_grid);
		for (int i = 0; i < grid.getCount(); i++)
			if (((AppEntry) grid.getItemAtPosition(i)).label.equals(label)) {
				grid.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(label + " is not listed");
	}

	private static AppSelection result(AppSelect select)
	{
		// checked first, so a cancelled or unset result fails here before the bundle is read.
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		return new AppSelection(new BundleReader(shadowOf(select).getResultIntent().getBundleExtra("ssc")));
	}

	@Test
	public void theInstalledAppsAreListedByLabel()
	{
		GridView grid = open(AppSelect.createIntent(true, false, false, false, false, false, null, null)).findViewById(R.id.target_grid);
		int maps = -1, notes = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			String label = ((AppEntry) grid.getItemAtPosition(i)).label;
			if (label.equals("Maps"))
				maps = i;
			if (label.equals("Notes"))
				notes = i;
		}
		// both labels must be listed and Maps must come first, for example at positions 0 and 1;
		// other entries may sit around them.
		assertTrue(maps >= 0 && notes > maps);
	}

	@Test
	public void aTapInPickModeReturnsTheApp()
	{
		// with the first flag true, a single tap finishes the activity.
		AppSelect select = open(AppSelect.createIntent(true, false, false, false, false, false, null, null));
		tap(select, "Notes");
		assertTrue(select.isFinishing());
		AppSelection chosen = result(select);
		assertEquals(1, chosen.getCount());
		assertEquals("com.example.notes", chosen.getFirstPackage());
		assertEquals("com.example.notes.Start", chosen.getFirstClassName());
		assertEquals("Notes", chosen.getFirstLabel());
	}

	@Test
	public void severalAppsAreChosenAndASecondTapDropsOne()
	{
		// the picker starts with Maps chosen, so the tap on Notes adds it and the tap on Maps
		// removes it again, which leaves only Notes.
		AppSelection before = new AppSelection();
		before.add("com.example.maps", "com.example.maps.Main", "Maps");
		AppSelect select = open(AppSelect.createIntent(false, false, false, false, false, false, null, before));
		tap(select, "Notes");
		tap(select, "Maps");
		// in this mode taps never finish the activity; only back returns the result.
		assertFalse(select.isFinishing());
		select.onBackPressed();
		AppSelection chosen = result(select);
		assertEquals(1, chosen.getCount());
		assertEquals("com.example.notes", chosen.getFirstPackage());
	}

	@Test
	public void anEmptyChoiceIsRefusedWhenOneIsRequired()
	{
		// with the sixth flag true and no starting selection, back is refused and the activity
		// stays open.
		AppSelect select = open(AppSelect.createIntent(false, false, false, false, false, true, null, null));
		select.onBackPressed();
		assertFalse(select.isFinishing());
	}
}
