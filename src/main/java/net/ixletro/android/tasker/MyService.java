/*
 * Services extend this to get no binding and receivers that are registered as exported on API 33
 * and later.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Base of the app's started services: they are not bound, and the receivers they register in code
 * get broadcasts from other apps and the system (Android 13 on wants that said).
 */
public abstract class MyService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// Routes the short form through the long one so both take the same version check.
		return registerReceiver(receiver, filter, null, null);
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler)
	{
		// From API 33, a receiver registered in code must state whether other apps may send to it;
		// RECEIVER_EXPORTED allows it.
		if (Build.VERSION.SDK_INT >= 33)
			return super.registerReceiver(receiver, filter, permission, scheduler, Context.RECEIVER_EXPORTED);
		return super.registerReceiver(receiver, filter, permission, scheduler);
	}
}
