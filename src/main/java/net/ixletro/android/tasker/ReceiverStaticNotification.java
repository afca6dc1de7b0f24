/*
 * Passes each received broadcast unchanged to MonitorService, but only while the static flag is
 * on; the flag starts off.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// the notification listener's broadcasts (a notification posted, removed, tapped), passed to the monitor while it wants them (setEnabled)
public class ReceiverStaticNotification extends BroadcastReceiver
{
	/**
	 * volatile, so onReceive sees a change made on another thread.
	 */
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean on)
	{
		enabled = on;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (enabled)
			MonitorService.forwardBroadcast(context, intent, -1);
	}
}
