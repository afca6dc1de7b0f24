/*
 * Keeps at most one wake lock per tag in a static map, with a parallel map of which locks are
 * full. Every access holds the class monitor. acquire and release pair up per tag, and
 * scheduleCheck releases a tag's lock later, on the main thread, unless the lock was replaced in
 * the meantime.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's wake locks, one per tag (the monitor's, the sensors', an editor's cell scan...):
 * partial (the CPU stays on) or full (the screen too).
 */
public class CellMonitorHelper
{
	// how long a lock is kept after scheduleCheck, for the work that follows a start to run
	static final long CHECK_DELAY = 5000;

	private static final Map<String, PowerManager.WakeLock> locks = new HashMap<>();
	/**
	 * Has the same keys as locks; acquire and release change both maps together.
	 */
	private static final Map<String, Boolean> full = new HashMap<>();

	/**
	 * Takes the tag's lock, full or partial. With once, a lock the tag holds already is kept as
	 * it is; otherwise it is replaced.
	 */
	public static synchronized void acquire(Context context, String tag, boolean fullLock, boolean once)
	{
		if (locks.containsKey(tag)) {
			if (once)
				return;
			release(context, tag);
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			Logger.warn("CellMonitorHelper", "no power manager for " + tag);
			return;
		}
		PowerManager.WakeLock lock = pm.newWakeLock(fullLock ? PowerManager.FULL_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK, "tasker:" + tag);
		// The lock is not reference counted, so one release frees it however often it was
		// acquired.
		lock.setReferenceCounted(false);
		lock.acquire();
		locks.put(tag, lock);
		full.put(tag, fullLock);
	}

	public static synchronized void release(Context context, String tag)
	{
		PowerManager.WakeLock lock = locks.remove(tag);
		full.remove(tag);
		// Checking isHeld first skips a lock that has already been let go.
		if (lock != null && lock.isHeld())
			lock.release();
	}

	public static synchronized boolean isHeld(String tag)
	{
		return locks.containsKey(tag);
	}

	public static synchronized boolean isFull(String tag)
	{
		return Boolean.TRUE.equals(full.get(tag));
	}

	public static synchronized void releaseAll()
	{
		for (PowerManager.WakeLock lock : locks.values())
			if (lock.isHeld())
				lock.release();
		locks.clear();
		full.clear();
	}

	// the tag's lock is let go after CHECK_DELAY unless it is taken again before
	public static void scheduleCheck(final Context context, final String tag)
	{
		final PowerManager.WakeLock held;
		synchronized (CellMonitorHelper.class) {
			// The lock object is captured now; a lock made later for the same tag is a different
			// object.
			held = locks.get(tag);
		}
		if (held == null)
			return;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				synchronized (CellMonitorHelper.class) {
					// The lock is released only if the same object is still mapped. A release
					// followed by a new acquire, or an acquire without once, replaces the object
					// and cancels this release. An acquire with once keeps the object, so it is
					// still let go.
					if (locks.get(tag) == held)
						release(context, tag);
				}
			}
		}, CHECK_DELAY);
	}
}
