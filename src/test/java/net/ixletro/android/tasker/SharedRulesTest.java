/*
 * Checks rules shared through AppUtil and Utils: how often a tip is shown, the licence state, how
 * hidden strings are formatted, and the return value of the error helpers.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest
{
	@Test
	public void aTipIsShownAsOftenAsAskedThenNoMore()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Three calls for the same tip: the first two show it, and the third shows nothing.
		assertTrue(AppUtil.showTip(activity, 1, 480, 2));
		assertTrue(AppUtil.showTip(activity, 1, 480, 2));
		assertFalse(AppUtil.showTip(activity, 1, 480, 2));
		// another tip keeps its own count
		assertTrue(AppUtil.showTip(activity, 0, 210, 1));
	}

	@Test
	public void nothingUnlocksTheLicence()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A stored "unlocked" flag is not enough: isUnlocked stays false and a prompt is still
		// needed.
		Utils.getPrefs(activity).edit().putBoolean("unlocked", true).commit();
		assertFalse(AppUtil.isUnlocked(activity));
		assertTrue(AppUtil.needsPrompt(activity));
		assertFalse(AppUtil.isExitHidden(activity));
	}

	@Test
	public void aHiddenFormatShowsAsPlaceholderWithItsArgs()
	{
		String hidden = StringResources.getString(RuntimeEnvironment.getApplication(), 1116);
		// A hidden string formats as '#' and its number followed by the args, while an ordinary
		// format string is filled in as usual.
		assertEquals("#1116 backup.xml", Utils.format(hidden, "backup.xml"));
		assertEquals("2 active profiles", Utils.format("%d active profiles", 2));
	}

	@Test
	public void aMessageCheckFailsItsCheck()
	{
		// Both error helpers return false, so a caller can return their result directly as a
		// failed check.
		assertFalse(Utils.showError(RuntimeEnvironment.getApplication(), 320, "Name"));
		assertFalse(Utils.showErrorText(RuntimeEnvironment.getApplication(), "oops"));
	}
}
