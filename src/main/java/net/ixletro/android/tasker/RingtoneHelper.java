/*
 * Looks up system sounds by title through RingtoneManager. getDefaultName reads the type's default
 * URI and turns it into a title via getTitle. findRingtone walks the manager's cursor for the type
 * to map a title back to a URI. The title is the only key, so two sounds with the same title
 * resolve to the first in cursor order.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Ringtones of a type (RingtoneManager.TYPE_RINGTONE, _NOTIFICATION, _ALARM) by title: the title an
 * action stores, the current default's, and the sound a title stands for.
 */
public class RingtoneHelper
{
	// the title of the type's current default sound, or null when there is none (silent)
	public static String getDefaultName(Context context, int type)
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		return uri == null ? null : getTitle(context, type, uri, false);
	}

	// the sound of the type with that title, or null
	public static Uri findRingtone(Context context, int type, String title)
	{
		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		if (cursor == null)
			return null;
		try
		{
			// This is a linear scan: the first row whose title matches exactly, case included,
			// wins. getRingtoneUri takes the cursor's current position. The title must not be
			// null, as equals is called on it.
			while (cursor.moveToNext())
				if (title.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
					return manager.getRingtoneUri(cursor.getPosition());
		}
		finally
		{
			// The cursor is closed on every path, including the early return on a match.
			cursor.close();
		}
		return null;
	}

	// the title of a picked sound; null for none (silent) unless silentName, which gives "Silent"
	public static String getTitle(Context context, int type, Uri uri, boolean silentName)
	{
		if (uri == null)
			return silentName ? "Silent" : null;
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// A URI the system can't turn into a Ringtone gives null, never "Silent".
		return ringtone == null ? null : ringtone.getTitle(context);
	}
}
