/*
 * Turns the system's voice-search launch into a headset hook press forwarded to MonitorService,
 * then finishes at once without showing anything.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Started by the system on a long press of the headset button, which asks for a voice search
 * (while a media button profile holds the button): tells the monitor of the press as a media
 * button down and up, and goes.
 */
public class WebSearchHandler extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Down is sent before up, so the pair reads as one complete press.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			MonitorService.forwardBroadcast(this, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), -1);
		finish();
	}
}
