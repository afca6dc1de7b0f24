/*
 * runs tasks against Robolectric shadows of the system settings, the UI mode, the keyguard, the
 * camera, notifications, the activity and package managers, and a scene shown through
 * SceneManager. It then reads the effects back from those shadows and from global variables. The
 * runner and stores are reset before every test, and the scene Page is destroyed after every test
 * so a later test does not find it still shown. run does not wait, so the asserts rely on these
 * actions being done when RunTasks.run returns. A setVariable placed after the action under test
 * shows, by staying unset, that a failed action stopped the task.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.RunTasks.action;
import static net.ixletro.android.tasker.RunTasks.setVariable;
import static net.ixletro.android.tasker.RunTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

// the display, alert, scene, app and task actions of the runner, read back from the device's shadows
@RunWith(RobolectricTestRunner.class)
public class DisplayAppTaskActionsTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		RunTasks.reset();
		TestStores.restart();
	}

	@After
	public void destroyScene()
	{
		// called after every test, including tests that never show Page.
		SceneManager.destroyScene(context, "Page");
	}

	private void run(TaskAction... actions)
	{
		RunTasks.run(task(5, actions));
	}

	private String global(String name)
	{
		return VariableStore.getValue(context, name);
	}

	@Test
	public void systemSettingsTakeTheBrightnessTimeoutAndRotation() throws Exception
	{
		// rotation starts off, so reading 1 afterwards shows that the last action turned it on.
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		run(action(810, 120, false, false, false), action(812, 30, 2, 0), action(511, 2));

		assertEquals(120, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// 150000 is (2 × 60 + 30) × 1000, with the 30 and the 2 of the timeout action taken as
		// seconds and minutes.
		assertEquals(150000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void carAndNightModesAreSetThroughTheUiModeManager()
	{
		TaskAction car = action(988, false, true);
		// the car action's bool arg 0 is switched by index, here to 1, before the run.
		car.setBoolArgIndex(0, 1);
		run(car, action(989, UiModeManager.MODE_NIGHT_YES));

		UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		assertEquals(Configuration.UI_MODE_TYPE_CAR, um.getCurrentModeType());
		assertEquals(UiModeManager.MODE_NIGHT_YES, um.getNightMode());
	}

	@Test
	public void theScreenLocksOnlyForADeviceAdministrator()
	{
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// with no active admin the lock action fails: the keyguard stays unlocked and the task
		// stops before %Locked.
		run(new TaskAction(16), setVariable("%Locked", "past"));
		assertFalse(km.isKeyguardLocked());
		assertNull(global("%Locked"));

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// once the app's admin receiver is active, the same action locks the keyguard.
		shadowOf(dpm).setActiveAdmin(MyDeviceAdminReceiver.getComponent(context));
		run(new TaskAction(16));
		assertTrue(km.isKeyguardLocked());
	}

	@Test
	public void theTorchModeTurnsOnTheFlashOfACamera()
	{
		CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		// one camera with id 0 that reports a flash, so the torch action has a flash to turn on.
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics sc = Shadow.extract(c);
		sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		ShadowCameraManager shadow = Shadow.extract(cm);
		shadow.addCamera("0", c);
		TaskAction torch = action(133, 1, false, false);
		torch.setBoolArgIndex(2, 1);
		run(torch);

		assertTrue(shadow.getTorchMode("0"));
	}

	@Test
	public void aNotificationVariantPostsItsTitleAndText()
	{
		TaskAction notify = action(536, "Backup", "done at noon");
		run(notify);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// exactly one notification is posted, and its title is the first arg.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Backup", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
	}

	@Test
	public void sceneElementsGetTextVisibilityAndAnAddress()
	{
		ProfileStore store = ProfileStore.getEditStore(context);
		Scene scene = new Scene();
		scene.setName("Page");
		scene.setWidth(300);
		scene.setHeight(400);
		ElementData text = ElementData.create(context, ElementType.TEXT);
		text.setArg(0, "Title");
		scene.addElement(text);
		ElementData web = ElementData.create(context, ElementType.WEB);
		web.setArg(0, "Browser");
		scene.addElement(web);
		// the scene is saved into the edit store and the store is then saved, so the show action
		// can load Page by name.
		store.save(scene, -1);
		store.save(context);

		// an element as the element editor packs it for the add element action
		ElementData note = ElementData.create(context, ElementType.TEXT);
		note.setArg(0, "Note");
		note.setArg(1, "Added");
		// as the asserts read back, these show Page, give Title the text Hello, hide the elements
		// that match Ti*, load the address into Browser and add the packed Note element.
		run(action(47, "Page"), action(51, "Page", "Title", false, "Hello", false),
			action(65, "Page", "Ti*", false, 0), action(53, "Page", "Browser", FindAction.LoadURL.ordinal(), "http://localhost/x"),
			action(69, "Page", java.util.Arrays.asList(ElementData.getTypes()).indexOf(ElementType.TEXT), "", note.pack(0).toText(0)));

		Scene shown = SceneManager.getScene("Page");
		ElementData title = shown.getElement("Title");
		assertEquals("Hello", ((android.widget.TextView) title.getDisplay()).getText().toString());
		assertEquals(View.INVISIBLE, title.getDisplay().getVisibility());
		WebView view = (WebView) shown.getElement("Browser").getDisplay();
		assertEquals("http://localhost/x", shadowOf(view).getLastLoadedUrl());
		android.widget.TextView added = (android.widget.TextView) shown.getElement("Note").getDisplay();
		assertEquals("Added", added.getText().toString());
		// having a parent shows that the added element was placed in the shown scene's view tree.
		assertNotNull(added.getParent());
	}

	@Test
	public void appActionsKillShareAndReadAVersion()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.notes";
		info.versionName = "2.5";
		shadowOf(context.getPackageManager()).installPackage(info);
		TaskAction kill = new TaskAction(18);
		kill.setAppArg(0, "com.example.notes", "", "Notes");
		kill.setArg(1, false);
		TaskAction share = new TaskAction(252);
		share.setAppArg(0, "com.example.notes", "com.example.notes.Share", "Notes");
		share.setArg(1, "%Said");
		// %Said is set first, so the share sends its value, hi, as EXTRA_TEXT.
		run(setVariable("%Said", "hi"), kill, share, action(344, AppInfoMode.PackageVersionLabel.ordinal(), "com.example.notes", "%Version"));

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// the shadow records the package given to the last killBackgroundProcesses call.
		assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.notes.Share", sent.getComponent().getClassName());
		assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("2.5", global("%Version"));
	}

	@Test
	public void gotoGoesToALabelledAnchorOrAnIndex()
	{
		TaskAction anchor = new TaskAction(300);
		anchor.setLabel("end");
		// the first goto jumps to the label end and skips %Skipped; the second jumps to index 6,
		// counted from 0 over the seven actions, which is the last one, so %Skipped2 is passed
		// over.
		run(action(135, 1, 0, "end"), setVariable("%Skipped", "ran"), anchor, setVariable("%After", "ran"),
			action(135, 0, 6, ""), setVariable("%Skipped2", "ran"), setVariable("%After2", "ran"));

		assertNull(global("%Skipped"));
		assertEquals("ran", global("%After"));
		assertNull(global("%Skipped2"));
		assertEquals("ran", global("%After2"));
	}

	@Test
	public void anActionWithoutAnApiFailsAndStopsTheTask()
	{
		TaskAction powerSave = new TaskAction(150);
		// this action fails here, and since a failed action stops the task, %AfterPowerSave is
		// never set.
		powerSave.setBoolArgIndex(0, 1);
		run(powerSave, setVariable("%AfterPowerSave", "ran"));

		assertNull(global("%AfterPowerSave"));
	}
}
