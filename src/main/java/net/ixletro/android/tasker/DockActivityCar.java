package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

// started by the system when the device goes into a car dock (while a profile wants the dock state): tells the monitor the dock state and goes
public class DockActivityCar extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A null receiver registers nothing and just returns the sticky dock intent, or null when
		// none has been sent.
		Intent dock = registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
		if (dock != null)
			MonitorService.forwardBroadcast(this, dock, -1);
		finish();
	}
}
