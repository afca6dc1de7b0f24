package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KidConfigTest
{
	private int taskId;

	// a store with the project "Home" and its one task "Lights"
	@Before
	public void projectWithATask()
	{
		TestStores.restart();
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		store.getProjects().add(new Project("Home"));
		Task task = new Task(new BundleReader());
		task.setName("Lights");
		store.save(task, 0);
		taskId = task.getId();
		store.save(RuntimeEnvironment.getApplication());
	}

	private static KidConfig open(Intent intent)
	{
		return Robolectric.buildActivity(KidConfig.class, intent).setup().get();
	}

	private static Intent configOf(int project)
	{
		ProfileStore store = ProfileStore.getEditStore(RuntimeEnvironment.getApplication());
		return new Intent(RuntimeEnvironment.getApplication(), KidConfig.class)
			.putExtra("d", ByteCodec.encode(store.getEntityAt(project).getBytes(0)));
	}

	@Test
	public void theEditedConfigIsReturned()
	{
		KidConfig config = open(configOf(0));
		config.argEdits[0].setText("com.example.home");
		config.argEdits[1].setText("Lights on and off");
		config.argEdits[5].setText("30");
		config.onBackPressed();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		EntityConfig back = new EntityConfig(new BundleReader(shadowOf(config).getResultIntent().getStringExtra("b")));
		assertEquals("com.example.home", back.getName());
		assertEquals("Lights on and off", back.getDescription());
		assertEquals(30, back.getInterval());
		// the project's only task is its target
		assertEquals(taskId, back.getEntityIndex());
	}

	@Test
	public void aBadPackageNameIsRefused()
	{
		for (String bad : new String[] { "home", "com.1home.app", "Com.example", "com..example", "net.ixletro.home" }) {
			KidConfig config = open(configOf(0));
			config.argEdits[0].setText(bad);
			config.onBackPressed();
			assertFalse(bad, config.isFinishing());
		}
	}

	@Test
	public void theConfigIsKeptWithItsProjectFromTheMainScreen()
	{
		Tasker tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		tasker.configureApp(0);
		Intent started = shadowOf(tasker).getNextStartedActivityForResult().intent;
		KidConfig config = open(started);
		config.argEdits[0].setText("com.example.home");
		config.onBackPressed();
		shadowOf(tasker).receiveResult(started, Activity.RESULT_OK, shadowOf(config).getResultIntent());
		ShadowLooper.idleMainLooper();
		TestStores.restart();
		Project home = ProfileStore.getEditStore(RuntimeEnvironment.getApplication()).getProjects().get(0);
		assertEquals("com.example.home", home.getConfig().getName());
	}
}
