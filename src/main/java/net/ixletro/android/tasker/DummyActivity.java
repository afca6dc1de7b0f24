/*
 * Calls finish right after super.onCreate, so it never draws a screen of its own.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

// started by the monitor when the app's task is swiped away on Android 4.1 to 4.4, which keeps the monitor's process from being ended with it; it shows nothing
public class DummyActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
