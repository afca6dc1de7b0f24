package net.ixletro.android.tasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// runs the tasks handed to ExecuteService (startService) in one service, until its queue is empty:
// the tasks started together are all queued before it runs
class RunTasks
{
	static ExecuteService service = null;

	static ExecuteService service()
	{
		if (service == null)
			service = Robolectric.buildService(ExecuteService.class).create().get();
		return service;
	}

	// the intents started for ExecuteService go to it, then its work is done
	static int deliver()
	{
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (ExecuteService.class.getName().equals(intent.getComponent().getClassName()))
				service().onStartCommand(intent, 0, ++count);
			if (shadowOf(app).peekNextStartedService() == null)
				shadowOf(Looper.getMainLooper()).idle();
		}
		return count;
	}

	static void reset()
	{
		service = null;
	}
}
