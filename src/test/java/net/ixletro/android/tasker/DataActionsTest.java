/*
 * runs short tasks, built with RunTasks.task and RunTasks.action, through the runner and checks
 * what they leave in global variables, the clipboard and files. Each test starts from a reset
 * runner and restarted stores, so variables and tasks from earlier tests are gone. Tasks that hand
 * work to another thread are waited for by polling the service's task list while idling the main
 * looper. Each test copies its results into capitalised names, which global then reads back
 * through VariableStore.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.action;
import static net.ixletro.android.tasker.RunTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the actions of the variables, file and code categories as a task runs them
@RunWith(RobolectricTestRunner.class)
public class DataActionsTest
{
	/**
	 * holds files placed outside the storage dir; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		RunTasks.reset();
		TestStores.restart();
	}

	// runs the task until it has ended (a shell command or a script works on a thread of its own)
	private void run(TaskAction... actions) throws InterruptedException
	{
		RunTasks.run(task(5, actions));
		// polls at most 500 times, 10 ms apart, about five seconds in all, idling the main looper
		// each time so posted steps go on; if time runs out the loop just ends and the asserts
		// fail.
		for (int i = 0; i < 500 && !RunTasks.service().getTaskIds(16, false).isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String global(String name)
	{
		return VariableStore.getValue(context, name);
	}

	@Test
	public void variablesAreSplitJoinedAndRandomized() throws Exception
	{
		// from a,b,c the split part %list2 must be b, the parts joined with + must give a+b+c, and
		// %dice, drawn between 1 and 2, may be either.
		run(action(547, "%list", "a,b,c"),
			action(590, "%list", ",", false),
			action(547, "%Second", "%list2"),
			action(592, "%list", "+"),
			action(547, "%Joined", "%list"),
			action(545, "%dice", "1", "2"),
			action(547, "%Dice", "%dice"));

		assertEquals("b", global("%Second"));
		assertEquals("a+b+c", global("%Joined"));
		assertTrue(global("%Dice").equals("1") || global("%Dice").equals("2"));
	}

	@Test
	public void searchReplaceKeepsTheMatchesAndReplacesThem() throws Exception
	{
		run(action(547, "%text", "Cat cat dog"),
			action(598, "%text", "cat", true, false, false, "%found", true, "cow"),
			action(547, "%Result", "%text %found1 %found2"),
			action(347, VarArgMode.ActionAvailable.ordinal(), ActionRegistry.getActionName(547), "%known"),
			action(547, "%Known", "%known"));

		assertEquals("cow cow dog Cat cat", global("%Result"));
		assertEquals("true", global("%Known"));
	}

	@Test
	public void theClipboardIsSetAndAddedTo() throws Exception
	{
		// the true flag of the second action adds to the clip instead of replacing it, which gives
		// hello world.
		run(action(105, "hello", false), action(105, " world", true));

		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello world", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void filesAreWrittenAddedToAndDeleted() throws Exception
	{
		// the action is given a relative path, which is resolved under the storage dir; the true
		// flag of the second write adds to the file.
		File file = new File(Utils.getStorageDir(), "notes/day.txt");
		run(action(412, "notes/day.txt", "one", false, false), action(412, "notes/day.txt", "two", true, false));
		assertEquals("onetwo", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		run(action(406, file.getAbsolutePath(), 2, false));
		assertFalse(file.exists());
	}

	@Test
	public void aZipIsUnpackedIntoTheFolder() throws Exception
	{
		File zip = tmp.newFile("pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("d/x.txt"));
			out.write("zipped".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		File dir = new File(tmp.getRoot(), "out");
		// with the last flag true, the archive itself is gone afterwards as well.
		run(action(422, zip.getAbsolutePath(), dir.getAbsolutePath(), true));

		assertEquals("zipped", new String(Files.readAllBytes(new File(dir, "d/x.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(zip.exists());
	}

	@Test
	public void anActionThatNeedsRootFails() throws Exception
	{
		File file = new File(tmp.getRoot(), "root.txt");
		// with the last flag true the write fails here: nothing is written and the task stops
		// before %After.
		run(action(412, file.getAbsolutePath(), "x", false, true), action(547, "%After", "ran"));

		assertFalse(file.exists());
		assertNull(global("%After"));
	}

	@Test
	public void aShellCommandsOutputAndErrorsAreKeptAndAFailedOneStopsTheTask() throws Exception
	{
		// output and errors go to %Out and %Err without their trailing newline, and the exit code
		// goes to %Code.
		run(action(123, "echo out; echo err >&2", 0, false, "%Out", "%Err", "%Code"));
		assertEquals("out", global("%Out"));
		assertEquals("err", global("%Err"));
		assertEquals("0", global("%Code"));

		// the exit code 3 is still kept in %Code, and being nonzero it stops the task.
		run(action(123, "exit 3", 0, false, "", "", "%Code"), action(547, "%After", "ran"));
		assertEquals("3", global("%Code"));
		assertNull(global("%After"));
	}

	@Test
	public void aScriptSetsVariablesAndAFailedOneStopsTheTask() throws Exception
	{
		// the script reads %name of the task inside a string, and the %sum it sets with setLocal
		// stays with the task for the next action.
		run(action(547, "%name", "Ann"),
			action(129, "setGlobal('%Greeting', 'hi %name'); setLocal('%sum', '' + (1 + 2));", "", true),
			action(547, "%Sum", "%sum"));
		assertEquals("hi Ann", global("%Greeting"));
		assertEquals("3", global("%Sum"));

		// a script that throws stops the task, so %After is never set.
		run(action(129, "throw 'bad';", "", false), action(547, "%After", "ran"));
		assertNull(global("%After"));
	}
}
