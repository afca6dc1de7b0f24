package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's calendars (CalendarContract) as the calendar action args pick from them: calendars by
 * name, and the titles and locations of a calendar's events (all calendars for an empty name).
 */
public class CalendarSource
{
	// name -> id of the calendars; access > 0 keeps those with at least that access level,
	// visibleOnly the shown ones, syncedOnly the synced ones
	public static Map<String, Long> getCalendars(ContentResolver cr, int access, boolean visibleOnly, boolean syncedOnly)
	{
		Map<String, Long> calendars = new LinkedHashMap<>();
		String[] columns = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE,
			CalendarContract.Calendars.SYNC_EVENTS};
		try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, null))
		{
			while (c != null && c.moveToNext())
				if ((access <= 0 || c.getInt(2) >= access) && (!visibleOnly || c.getInt(3) != 0)
						&& (!syncedOnly || c.getInt(4) != 0))
					calendars.put(c.getString(1), c.getLong(0));
		}
		catch (RuntimeException e)
		{
			Logger.warn("CalendarSource", "getCalendars: " + e);
		}
		return calendars;
	}

	public static List<String> getTitles(ContentResolver cr, String calendar)
	{
		return eventValues(cr, calendar, CalendarContract.Events.TITLE);
	}

	public static List<String> getLocations(ContentResolver cr, String calendar)
	{
		return eventValues(cr, calendar, CalendarContract.Events.EVENT_LOCATION);
	}

	// the different non-empty values of a column of the calendar's events
	private static List<String> eventValues(ContentResolver cr, String calendar, String column)
	{
		List<String> values = new ArrayList<>();
		boolean all = calendar == null || calendar.isEmpty();
		try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[] {column},
				all ? null : CalendarContract.Events.CALENDAR_DISPLAY_NAME + " = ?", all ? null : new String[] {calendar}, null))
		{
			while (c != null && c.moveToNext()) {
				String value = c.getString(0);
				if (value != null && !value.isEmpty() && !values.contains(value))
					values.add(value);
			}
		}
		catch (RuntimeException e)
		{
			Logger.warn("CalendarSource", "eventValues: " + e);
		}
		return values;
	}

	// --- a calendar spec of a state arg: one calendar name, or several separated by "/"

	public static boolean isSingleName(String spec)
	{
		return !spec.contains("/");
	}

	// the calendar's name in a spec; null when there is none
	public static String getCalendarName(String spec)
	{
		String name = spec.trim();
		return name.isEmpty() ? null : name;
	}

	// the access level a calendar of the spec needs to be listed (0: any)
	public static int getSourceId(String spec)
	{
		return 0;
	}

	public static boolean namesMatch(String specName, String calendarName)
	{
		return specName.equalsIgnoreCase(calendarName);
	}

	// --- times of day

	public static Calendar now()
	{
		return Calendar.getInstance();
	}

	public static int toMinutes(int hour, int minute)
	{
		return hour * 60 + minute;
	}
}
