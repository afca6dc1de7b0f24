/*
 * checks that UpdateChecker gathers the hardware features and permissions that the saved task's
 * actions need, from the edit store.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest
{
	@Test
	public void theFeaturesAndPermissionsOfTheTasksActionsAreCollected()
	{
		Context context = RuntimeEnvironment.getApplication();
		// the task must be the only saved one, so the store is reset first
		TestStores.restart();
		ProfileStore store = ProfileStore.getEditStore(context);
		Task task = new Task(new BundleReader());
		task.setName("Away");
		task.addAction(new TaskAction(425));
		task.addAction(new TaskAction(294));
		store.save(task, -1);

		Set<String> features = UpdateChecker.collectFeatures(store, false);
		assertTrue(features.contains("android.hardware.wifi"));
		assertTrue(features.contains("android.hardware.bluetooth"));
		Set<String> permissions = UpdateChecker.collectPermissions(store, false);
		assertTrue(permissions.contains("android.permission.CHANGE_WIFI_STATE"));
		// exactly two permissions across both actions, one of them CHANGE_WIFI_STATE
		assertEquals(2, permissions.size());
	}
}
