/*
 * An activity with no screen: it forwards one broadcast and finishes within onCreate.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// started by the system on a long press of the search key (while a profile has that event, 216): tells the monitor and goes
public class LongPressSearch extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The intent is built here with ACTION_SEARCH_LONG_PRESS, so the monitor gets it as it
		// would a received broadcast.
		MonitorService.forwardBroadcast(this, new Intent(Intent.ACTION_SEARCH_LONG_PRESS), -1);
		finish();
	}
}
