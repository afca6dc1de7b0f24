/*
 * Puts a logging handler in front of the default handler for uncaught exceptions.
 */
package net.ixletro.android.tasker;

import android.content.Context;

// logs an exception that nothing caught, under the tag of the part that installed it, then lets the default handler end the app
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final String tag;
	private final Thread.UncaughtExceptionHandler next;

	private ExceptionHandler(String tag, Thread.UncaughtExceptionHandler next)
	{
		this.tag = tag;
		this.next = next;
	}

	public static void install(Context context, String tag)
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// However often install runs, only one ExceptionHandler goes in, so each error is logged
		// once, under the first tag given.
		if (!(current instanceof ExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(tag, current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		Logger.error(tag, "uncaught in " + thread.getName() + ": " + android.util.Log.getStackTraceString(e));
		// With no earlier default handler, the error is only logged.
		if (next != null)
			next.uncaughtException(thread, e);
	}
}
