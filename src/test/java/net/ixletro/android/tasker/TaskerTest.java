package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest
{
	@Test
	public void launcherOpensTheMainScreenWithItsLists()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Tasker.class.getName(), launch.getComponent().getClassName());
		Tasker tasker = Robolectric.buildActivity(Tasker.class, launch).setup().get();
		for (int id : new int[] { R.id.profile_list, R.id.task_list, R.id.scene_list })
			assertEquals(0, ((ListView) tasker.findViewById(id)).getCount());
	}
}
