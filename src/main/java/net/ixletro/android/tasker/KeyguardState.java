/*
 * Asks the system keyguard service whether the device is locked.
 */
package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.content.Context;

// whether the lock screen is up
public class KeyguardState
{
	public static boolean isLocked(Context context)
	{
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A missing KeyguardManager counts as unlocked.
		return km != null && km.isKeyguardLocked();
	}
}
