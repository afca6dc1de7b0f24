/*
 * Covers the intents IntentHandler and ReceiverStaticInternal act on: a task shortcut, a viewed
 * task or profile file, a file of unknown kind, monitor alarms and a notification button. Tasks
 * are built in code and either packed to text in the mcro extra or saved to the edit store. Their
 * effect is checked as a variable value once RunTasks.deliver has passed the queued work on. setUp
 * resets RunTasks and restarts the stores, so no queued task or saved data carries over from
 * another test.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		RunTasks.reset();
		TestStores.restart();
	}

	private static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void theShortcutIntentRunsItsTaskAtTheWidgetPriority()
	{
		Utils.getPrefs(context).edit().putInt("wtp", 12).commit();
		// Giving the task priority 3 and the wtp preference 12 lets the test tell which of the two
		// the handler used.
		Task task = new Task(new BundleReader());
		task.setPriority(3);
		// Action 547 takes a variable name and a value. The run is observed only by reading that
		// value back from VariableStore at the end.
		TaskAction set = new TaskAction(547);
		set.setArg(0, "%Shortcut");
		set.setArg(1, "pressed");
		task.addAction(set);

		Intent shortcut = new Intent("net.ixletro.android.tasker.WIDICKYUM")
			.setClass(context, IntentHandler.class)
			.setData(Uri.parse("task:"))
			.putExtra("mcro", task.pack(0).toText(0));
		IntentHandler handler = Robolectric.buildActivity(IntentHandler.class, shortcut).setup().get();
		assertTrue(handler.isFinishing());

		// The first broadcast recorded is the handler's. Its mcro is unpacked again to read the
		// priority it carries, which is 12 rather than the task's own 3.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(ReceiverStaticInternal.class.getName(), sent.getComponent().getClassName());
		assertEquals(12, new Task(new BundleReader(sent.getStringExtra("mcro"))).getPriority());

		// the broadcast reaches ReceiverStaticInternal, which hands the task to ExecuteService
		RunTasks.deliver();
		assertEquals("pressed", VariableStore.getValue(context, "%Shortcut"));
	}

	@Test
	public void aViewedTaskFileIsCopiedIntoTheTaskExportFolder() throws IOException
	{
		// A temp folder apart from the export folder, so the copy can be told from the original.
		File dir = Files.createTempDirectory("in").toFile();
		File file = new File(dir, "Lights.tsk.xml");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write("<task/>".getBytes(StandardCharsets.UTF_8));
		}

		Robolectric.buildActivity(IntentHandler.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();

		// The copy keeps the file's name in Task's export folder and its bytes unchanged.
		File copied = new File(Task.getExportDir(), "Lights.tsk.xml");
		assertTrue(copied.exists());
		assertEquals("<task/>", read(copied));
	}

	@Test
	public void aSharedProfileIsDownloadedIntoTheProfileExportFolder() throws Exception
	{
		final byte[] body = "<profile/>".getBytes(StandardCharsets.UTF_8);
		// This loopback server uses a free port, and every path under /shared/ gets the same body,
		// so the saved file's name comes only from the URI.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/shared/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/shared/Home.prf.xml");
			Robolectric.buildActivity(IntentHandler.class, new Intent(Intent.ACTION_VIEW, uri)).setup();

			File saved = new File(Profile.getExportDir(), "Home.prf.xml");
			// The download finishes off the test thread, so the test polls up to 100 times 50 ms,
			// about 5 seconds, until the file has the full body length. read then fails if the
			// file never appeared.
			for (int i = 0; i < 100 && !(saved.exists() && saved.length() == body.length); i++)
				Thread.sleep(50);
			assertEquals("<profile/>", read(saved));

			// a name holding a slash is saved under its last part, in the export folder itself
			uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/shared/Home%2FWork.prf.xml");
			// The name is URL-encoded with %2F, so the file only comes out as Work.prf.xml if the
			// decoded slash is honoured.
			Robolectric.buildActivity(IntentHandler.class, new Intent(Intent.ACTION_VIEW, uri)).setup();

			File work = new File(Profile.getExportDir(), "Work.prf.xml");
			for (int i = 0; i < 100 && !(work.exists() && work.length() == body.length); i++)
				Thread.sleep(50);
			assertEquals("<profile/>", read(work));
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void aFileOfNoKnownKindIsPassedOn() throws IOException
	{
		File file = File.createTempFile("notes", ".txt");
		Robolectric.buildActivity(IntentHandler.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();

		// The toast is the only sign the file was passed on; the next assertion checks it was not
		// copied as a task.
		assertEquals("#219", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Task.getExportDir(), file.getName()).exists());
	}

	@Test
	public void monitorAlarmsGoBackToTheMonitorAsItsEventTypes()
	{
		// onReceive is called on new receiver instances directly, so no broadcast delivery is
		// involved, and each intent starts MonitorService once.
		new ReceiverStaticInternal().onReceive(context, new Intent("net.ixletro.android.tasker.ANOFFCHECKORUM")
			.setClass(context, ReceiverStaticInternal.class).putExtra("repeating", false));
		new ReceiverStaticInternal().onReceive(context, new Intent("net.ixletro.android.tasker.ALARUM")
			.setClass(context, ReceiverStaticInternal.class));

		// getNextStartedService takes started services off in start order, so this one belongs to
		// the first onReceive call.
		Intent absent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MonitorService.class.getName(), absent.getComponent().getClassName());
		assertEquals(9999, absent.getIntExtra("eventType", -1));
		// The default here is true, so this only passes if repeating was passed on as false.
		assertFalse(absent.getBooleanExtra("repeating", true));
		assertEquals(9998, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("eventType", -1));
	}

	@Test
	public void theNotificationsTaskButtonRunsTheNamedTask()
	{
		Task task = new Task(new BundleReader());
		task.setName("Night Light");
		TaskAction set = new TaskAction(547);
		set.setArg(0, "%Light");
		set.setArg(1, "dim");
		task.addAction(set);
		ProfileStore store = ProfileStore.getEditStore(context);
		store.save(task, -1);
		// save(context) writes the store out, so the receiver can find the task by its name.
		store.save(context);

		new ReceiverStaticInternal().onReceive(context, new Intent("net.ixletro.android.tasker.MNUM")
			.setClass(context, ReceiverStaticInternal.class)
			.putExtra("type", 2)
			.setData(Uri.parse("task://" + Uri.encode("Night Light"))));
		RunTasks.deliver();

		assertEquals("dim", VariableStore.getValue(context, "%Light"));
	}
}
