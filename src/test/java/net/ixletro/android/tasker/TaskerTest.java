package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest
{
	@Before
	public void newStore()
	{
		TestStores.restart();
	}

	private static Tasker start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Tasker.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Tasker.class, launch).setup().get();
	}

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
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog.getWindow().getDecorView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static ListView tasks(Tasker tasker)
	{
		return tasker.findViewById(R.id.task_list);
	}

	@Test
	public void launcherOpensTheMainScreenWithItsLists()
	{
		Tasker tasker = start();
		for (int id : new int[] { R.id.profile_list, R.id.task_list, R.id.scene_list })
			assertEquals(0, ((ListView) tasker.findViewById(id)).getCount());
	}

	@Test
	public void aNewTaskIsListedAgainAfterARestart()
	{
		Tasker tasker = start();
		shadowOf(tasker).clickMenuItem(1);
		typeName("Morning");
		assertEquals("Morning", tasks(tasker).getItemAtPosition(0));
		TestStores.restart();
		tasker = start();
		assertEquals(1, tasks(tasker).getCount());
		assertEquals("Morning", tasks(tasker).getItemAtPosition(0));
	}

	@Test
	public void aTaskIsRenamedAndDeletedFromItsLongPressMenu()
	{
		Tasker tasker = start();
		shadowOf(tasker).clickMenuItem(1);
		typeName("Morning");
		ListView list = tasks(tasker);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		typeName("Evening");
		assertEquals("Evening", list.getItemAtPosition(0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestStores.restart();
		assertEquals(0, tasks(start()).getCount());
	}
}
