/*
 * Holds a countdown as stored seconds plus, while it runs, an absolute end time, so the time left
 * is computed from the clock rather than counted down. start, pause, end and reset move it between
 * running and stopped. The whole state round-trips through BundleReader under the keys "dur",
 * "rem", "end" and "st", which the constructor and pack must keep matching.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

/**
 * The countdown timer of a widget's task: a time it is set to, the time left, and while it runs
 * the moment it reaches zero (then the widget runs its task). Kept with the task (Task.getTimer).
 */
public class WidgetType
{
	// seconds
	private int duration = 0;
	private int remaining = 0;
	// wall-clock ms at which a running timer reaches zero; 0 when it is not running
	private long endTime = 0;
	// it has been started since it was last reset
	private boolean started = false;

	public WidgetType()
	{
	}

	public WidgetType(BundleReader r)
	{
		duration = r.getInt("dur", 0);
		remaining = r.getInt("rem", 0);
		endTime = r.getLong("end", 0);
		started = r.getBoolean("st", false);
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader().put("dur", duration).put("rem", remaining).put("end", endTime).put("st", started);
	}

	// seconds left
	public int getRemaining()
	{
		if (endTime == 0)
			return remaining;
		// Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1,
		// and an end time already passed gives 0.
		return (int) Math.max(0, (endTime - System.currentTimeMillis() + 999) / 1000);
	}

	public long getEndTime()
	{
		return endTime;
	}

	public boolean isRunning()
	{
		return endTime != 0;
	}

	public boolean wasStarted()
	{
		return started;
	}

	public void start()
	{
		// Starts from the stored remaining seconds, not from a running end time, so those seconds
		// must be current: pause and setRemaining keep them so.
		endTime = System.currentTimeMillis() + remaining * 1000L;
		started = true;
	}

	public void pause()
	{
		// Freezes the time left before clearing endTime, because getRemaining reads the clock only
		// while endTime is set.
		remaining = getRemaining();
		endTime = 0;
	}

	public void end()
	{
		remaining = 0;
		endTime = 0;
	}

	// back to the time it was set to, stopped
	public void reset()
	{
		remaining = duration;
		endTime = 0;
		started = false;
	}

	public void setRemaining(int days, int hours, int minutes, int seconds)
	{
		remaining = toSeconds(days, hours, minutes, seconds);
		// A running timer restarts from the new value, while a stopped one only stores it.
		if (endTime != 0)
			start();
	}

	// the time reset goes back to
	public void setDuration(int days, int hours, int minutes, int seconds)
	{
		duration = toSeconds(days, hours, minutes, seconds);
	}

	private static int toSeconds(int days, int hours, int minutes, int seconds)
	{
		// Example: 1 day, 1 hour, 1 minute and 1 second give 90061 seconds.
		return ((days * 24 + hours) * 60 + minutes) * 60 + seconds;
	}

	// the time left as [d:]h:mm:ss
	public CharSequence getLabel()
	{
		int s = getRemaining();
		String time = String.format("%d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
		// Hours are taken mod 24 because whole days go in front: 90061 s gives "1:1:01:01", and
		// 3725 s gives "1:02:05".
		return s >= 86400 ? (s / 86400) + ":" + time : time;
	}

	/**
	 * Tells the monitor of a change of the task's timer (its event 303: the task's name and the
	 * event), and keeps it as the timer state (ExecuteService.getTimerState).
	 */
	public static void fireEvent(Context context, Task task, TimerEvent event)
	{
		// The state string is "name,EVENT" with the enum name, while the broadcast carries the
		// event's ordinal as "amt".
		ExecuteService.timerState = task.getName() + "," + event.name();
		context.sendBroadcast(new Intent("net.ixletro.android.tasker.TIMERY")
			.setPackage(context.getPackageName())
			.putExtra("name", task.getName())
			.putExtra("amt", event.ordinal()));
	}
}
