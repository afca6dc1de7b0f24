/*
 * runs ExecuteService synchronously in a test. Started services are taken from the shadow
 * application and fed to one service instance until none are left. The static service persists
 * across calls and is created on first use. reset clears it so the next test builds a fresh one.
 * The helpers build tasks and actions with their args set by position.
 */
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
		// the main looper is idled first so that posted startService calls have happened before
		// the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// only intents for ExecuteService are delivered, and other started services are
			// drained and dropped. Start ids count up from 1.
			if (ExecuteService.class.getName().equals(intent.getComponent().getClassName()))
				service().onStartCommand(intent, 0, ++count);
			// once the queue looks empty, the looper is idled again, because the service's own
			// posted work can start more services and keep the loop going.
			if (shadowOf(app).peekNextStartedService() == null)
				shadowOf(Looper.getMainLooper()).idle();
		}
		return count;
	}

	static void reset()
	{
		service = null;
	}

	// an action of the code with its args set in order (int, boolean or text)
	static TaskAction action(int code, Object... args)
	{
		TaskAction a = new TaskAction(code);
		// Integer and Boolean args use the typed setters, and anything else is cast to String, so
		// other types fail with a ClassCastException.
		for (int i = 0; i < args.length; i++)
			if (args[i] instanceof Integer)
				a.setArg(i, ((Integer) args[i]).intValue());
			else if (args[i] instanceof Boolean)
				a.setArg(i, ((Boolean) args[i]).booleanValue());
			else
				a.setArg(i, (String) args[i]);
		return a;
	}

	static TaskAction setVariable(String name, String value)
	{
		// code 547 takes the variable name as arg 0 and the value as arg 1.
		return action(547, name, value);
	}

	static Task task(int priority, TaskAction... actions)
	{
		Task task = new Task(new BundleReader());
		task.setPriority(priority);
		for (TaskAction a : actions)
			task.addAction(a);
		return task;
	}

	// queues the task and does the work it leads to
	static void run(Task task)
	{
		ExecuteService.startTask(RuntimeEnvironment.getApplication(), task, 0, -1, -1, null, null, "test", null);
		deliver();
	}
}
