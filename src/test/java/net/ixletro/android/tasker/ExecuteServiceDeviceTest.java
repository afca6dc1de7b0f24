/*
 * Runs tasks of actions that change the device through RunTasks against Robolectric shadows, then
 * reads the resulting state back from those shadows: audio mode, settings, SMS and call intents, a
 * TCP socket, text to speech, the VPN service start and the camera. setUp resets RunTasks and
 * TestStores before every test so that no task, service or stored value carries over from one test
 * to the next. run appends a last action that writes "yes" to %Ended, so a null %Ended afterwards
 * means the task stopped before reaching its end. awaitEnd is used where the work happens off the
 * main thread; it alternates real sleeps with advancing the shadow main looper until the marker
 * appears.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.action;
import static net.ixletro.android.tasker.RunTasks.task;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVpnService;

// the actions of the net, phone, location, settings and audio categories change the device
@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceDeviceTest
{
	private Application context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		RunTasks.reset();
		TestStores.restart();
	}

	// the task's actions, then one that marks its end in %Ended
	private void run(TaskAction... actions)
	{
		Task task = task(5, actions);
		// The marker goes last, so it runs only when every earlier action let the task go on; the
		// final test relies on exactly this.
		task.addAction(action(547, "%Ended", "yes"));
		RunTasks.run(task);
	}

	// lets a task that waits for work off the main thread go on until it has ended
	private void awaitEnd() throws InterruptedException
	{
		// The loop makes at most 100 rounds of a 20 ms real sleep, about 2 s of wall time in all.
		// Each round also advances the main looper clock by 100 ms, so that delayed posts fire as
		// well as work handed back from other threads.
		for (int i = 0; i < 100 && VariableStore.getValue(context, "%Ended") == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("yes", VariableStore.getValue(context, "%Ended"));
	}

	@Test
	public void audioActionsSetTheModeTheBluetoothVoiceAndTheDefaultSound()
	{
		AudioManager am = (AudioManager) context.getSystemService(AudioManager.class);
		// A ringtone is set first, so that the null read afterwards shows that the task cleared it
		// rather than that it was never set.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/internal/audio/media/7"));
		run(action(256, true), action(296, true), action(457, 0, "Silent"));

		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		assertTrue(am.isBluetoothScoOn());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void settingsActionsWriteTheLocationModeBatterySaverAirplaneRadiosAndBluetoothName()
	{
		ContentResolver cr = context.getContentResolver();
		// The power save mode goes in as the enum's ordinal, an int arg, and the result is read
		// back as the Global "low_power" value 1.
		run(action(312, 0), action(175, PowerSaveMode.BatterySaver.ordinal()),
			action(323, true, false, false, true, false), action(295, "Kitchen phone"));

		assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE, -1));
		assertEquals(1, Settings.Global.getInt(cr, "low_power", 0));
		assertEquals("bluetooth,wifi", Settings.Global.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS));
		assertEquals("Kitchen phone", BluetoothHelper.getAdapter(context).getName());
	}

	@Test
	public void phoneActionsSendATextAndCallANumber()
	{
		// Sending messages is only expected to happen with the telephony messaging feature
		// switched on in the shadow package manager.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		run(action(41, "555 0101, 555 0102", "On my way", false), action(42, "5550103", true));

		// The destination field holds two numbers separated by a comma, and the last message sent
		// went to the second one, with its space kept.
		assertEquals("555 0102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		Intent call = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550103", call.getDataString());
	}

	@Test
	public void aTextIsSentOverTcpBeforeTheTaskGoesOn() throws Exception
	{
		InetAddress local = InetAddress.getByName("localhost");
		// Port 0 lets the system pick a free port, and the backlog of 1 holds the task's
		// connection until accept is called after the task has ended. readAllBytes then returns at
		// end of stream, which relies on the sender having closed its socket.
		try (ServerSocket server = new ServerSocket(0, 1, local)) {
			run(action(118, "localhost", server.getLocalPort(), "hello there", 5));
			awaitEnd();
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				assertEquals("hello there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void sayWaitsUntilTheTextHasBeenSpoken() throws Exception
	{
		run(action(559, "Dinner is ready", "default:default", 3, 5, 5, false, false));
		// Right after run the marker is still unset and a voice is active, so the task is waiting
		// on the speech engine rather than running on.
		assertNull(VariableStore.getValue(context, "%Ended"));
		assertTrue(ExecuteService.isVoiceActive());

		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never initialises by itself, so reporting SUCCESS here is what lets
		// the task speak and go on.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		awaitEnd();
		assertEquals("Dinner is ready", shadowOf(tts).getLastSpokenText());
		// The stream arg 3 reaches the engine as its KEY_PARAM_STREAM parameter.
		assertEquals(3, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertTrue(shadowOf(tts).isShutdown());
		assertFalse(ExecuteService.isVoiceActive());
	}

	@Test
	public void aCancelledSayStopsItsSpeechEngine()
	{
		run(action(559, "Dinner is ready", "default:default", 3, 5, 5, false, false));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ExecuteService service = RunTasks.service();
		// The task is cancelled while it is still waiting for the engine, and that alone must shut
		// the engine down and clear the active voice.
		service.cancelTask(service.getTaskEntry(service.getTaskIds(1, false).get(0)), false, false);

		assertTrue(shadowOf(tts).isShutdown());
		assertFalse(ExecuteService.isVoiceActive());
	}

	@Test
	public void theVpnStartsForTheChosenApps()
	{
		// the user has allowed the app's VPN
		ShadowVpnService.setPrepareResult(null);
		TaskAction vpn = action(173, 0);
		vpn.setAppArg(1, "com.example.browser", "", "Browser");
		// A bare task is used without the marker. onStartCommand is called by hand with the intent
		// that startTask sent, so the service handles it inside this test.
		Task task = new Task(new BundleReader());
		task.addAction(vpn);
		ExecuteService.startTask(context, task, 0, -1, -1, null, null, "test", null);
		RunTasks.service().onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// The next started service after the task service's own start intent is the VPN service,
		// which carries the chosen app's package in EXTRA_APPS.
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(MyVpnService.class.getName(), started.getComponent().getClassName());
		assertEquals(new ArrayList<>(Arrays.asList("com.example.browser")), started.getStringArrayListExtra(MyVpnService.EXTRA_APPS));
	}

	@Test
	public void aPhotoIsTakenWithTheChosenCameraAtItsLargestSize() throws Exception
	{
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 keeps the default facing and camera 1 faces front, so the asserts can tell
		// which id the action opened.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		// front camera, flash on (index 2)
		run(action(101, 1, "Pictures/snap", 0, false, false, "", 0, 0, 2, 0));
		awaitEnd();

		// The path given as the action's argument is resolved under the storage directory, and
		// ".jpg" is appended to it.
		assertTrue(new java.io.File(Utils.getStorageDir(), "Pictures/snap.jpg").isFile());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters taken = Camera.open(1).getParameters();
		assertEquals("800x600", taken.get("picture-size"));
		assertEquals("on", taken.getFlashMode());
	}

	@Test
	public void anActionThatOnlyAHiddenSystemMethodDoesFailsAndStopsTheTask()
	{
		// Each of the two actions leaves %Ended unset, so each failure stops its task before the
		// marker.
		run(action(433, true));
		assertNull(VariableStore.getValue(context, "%Ended"));
		run(action(732, true));
		assertNull(VariableStore.getValue(context, "%Ended"));
	}
}
