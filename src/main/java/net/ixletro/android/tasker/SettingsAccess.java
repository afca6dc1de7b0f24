/*
 * Reads an integer device setting by trying the platform's settings tables in turn, falling
 * through when a table lacks the name.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.provider.Settings;

// a device setting by name, looked for in the global, then the secure, then the system table
public class SettingsAccess
{
	// 0 when no table has it
	public static Integer getInt(ContentResolver cr, String name)
	{
		try {
			return Settings.Global.getInt(cr, name);
		}
		catch (Settings.SettingNotFoundException e) {
		}
		try {
			return Settings.Secure.getInt(cr, name);
		}
		catch (Settings.SettingNotFoundException e) {
		}
		// Only this last lookup has a default, so a name absent everywhere yields 0 instead of an
		// exception.
		return Settings.System.getInt(cr, name, 0);
	}
}
