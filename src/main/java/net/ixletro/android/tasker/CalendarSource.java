/*
 * Reads the calendar provider through a ContentResolver in two ways. Static queries list calendars
 * and the distinct titles or locations of their events. An instance bound to one source index
 * watches that provider and tells which events are on now and when the next start or end falls. It
 * is used by calling start with a listener, then findCurrentEvents and getNextChange as needed,
 * and stop to unregister. The static time helpers format times with US digits or in the device's
 * formats.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device's calendars (CalendarContract) as the calendar action args pick from them: calendars by
 * name, and the titles and locations of a calendar's events (all calendars for an empty name).
 * For the monitor: the calendar sources it watches for the calendar state, and its time formats.
 */
public class CalendarSource
{
	// name -> id of the calendars; access > 0 keeps those with at least that access level,
	// visibleOnly the shown ones, syncedOnly the synced ones
	public static Map<String, Long> getCalendars(ContentResolver cr, int access, boolean visibleOnly, boolean syncedOnly)
	{
		// LinkedHashMap keeps the provider's order. Two calendars with one display name leave only
		// the later id, at the first one's place.
		Map<String, Long> calendars = new LinkedHashMap<>();
		String[] columns = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE,
			CalendarContract.Calendars.SYNC_EVENTS};
		try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, null))
		{
			// The column indexes follow the columns array: 2 is the access level, 3 the visible
			// flag and 4 the sync flag. A null cursor gives an empty map.
			while (c != null && c.moveToNext())
				if ((access <= 0 || c.getInt(2) >= access) && (!visibleOnly || c.getInt(3) != 0)
						&& (!syncedOnly || c.getInt(4) != 0))
					calendars.put(c.getString(1), c.getLong(0));
		}
		catch (RuntimeException e)
		{
			// A refused or failed query is logged (SecurityException is a RuntimeException), and
			// the calendars read so far are still returned.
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
		// A null or empty name drops the selection, so the events of every calendar are read.
		boolean all = calendar == null || calendar.isEmpty();
		try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[] {column},
				all ? null : CalendarContract.Events.CALENDAR_DISPLAY_NAME + " = ?", all ? null : new String[] {calendar}, null))
		{
			while (c != null && c.moveToNext()) {
				String value = c.getString(0);
				// The contains check on the list keeps values in first-seen order.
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
		// Only the whitespace around the name is trimmed, and a blank spec gives null.
		String name = spec.trim();
		return name.isEmpty() ? null : name;
	}

	// the access level a calendar of the spec needs to be listed (0: any)
	public static int getSourceId(String spec)
	{
		// Always 0, which getCalendars takes as no access filter.
		return 0;
	}

	public static boolean namesMatch(String specName, String calendarName)
	{
		// Case is ignored, so Work matches work.
		return specName.equalsIgnoreCase(calendarName);
	}

	// --- times of day

	public static Calendar now()
	{
		return Calendar.getInstance();
	}

	public static int toMinutes(int hour, int minute)
	{
		// Minutes since midnight: 13 and 45 give 825.
		return hour * 60 + minute;
	}

	// --- the calendar sources the monitor watches for the calendar state (code 5): the calendar
	// providers, by authority

	private static final String[] AUTHORITIES = { CalendarContract.AUTHORITY };
	// how far ahead getNextChange looks for the start or end of an event
	private static final long LOOK_AHEAD_MS = 7 * 24 * 3600 * 1000L;
	// the columns of an event instance that findCurrentEvents and getNextChange read
	private static final String[] INSTANCE_COLUMNS = { CalendarContract.Instances.TITLE,
		CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.DESCRIPTION,
		CalendarContract.Instances.AVAILABILITY, CalendarContract.Instances.ALL_DAY,
		CalendarContract.Instances.CALENDAR_DISPLAY_NAME, CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END };

	private final ContentResolver resolver;
	/**
	 * An index into AUTHORITIES, so it must be from 0 to getSourceCount() - 1. With one authority,
	 * only 0 is valid, and any other index throws in getName, isAvailable and the queries.
	 */
	private final int source;
	/**
	 * Non-null exactly between start and stop; isStarted reads it.
	 */
	private CalendarObserver observer = null;

	public CalendarSource(ContentResolver resolver, int source)
	{
		this.resolver = resolver;
		this.source = source;
	}

	public static int getSourceCount()
	{
		return AUTHORITIES.length;
	}

	public static String getName(int source)
	{
		return AUTHORITIES[source];
	}

	// the device has the source's provider
	public static boolean isAvailable(PackageManager pm, int source)
	{
		// resolveContentProvider gives null when no installed provider has the authority.
		return pm.resolveContentProvider(AUTHORITIES[source], 0) != null;
	}

	// the time zone and its offset now: when it changes, the events fall at other times of the day
	public static String getSignature()
	{
		TimeZone zone = TimeZone.getDefault();
		// The offset is in milliseconds and includes daylight saving, so a switch into or out of
		// summer time changes the signature even though the zone id stays the same.
		return zone.getID() + "/" + zone.getOffset(System.currentTimeMillis());
	}

	public boolean isStarted()
	{
		return observer != null;
	}

	// the listener hears of each change to the source's data until stop
	public void start(CalendarChangeListener listener, Context context)
	{
		// The handler on the main looper makes onChange, and so the listener, run on the main
		// thread.
		observer = new CalendarObserver(new Handler(context.getMainLooper()), listener);
		// With notifyForDescendants true, a change under any path of the provider fires the
		// observer, whether it is to events, instances or calendars.
		resolver.registerContentObserver(Uri.parse("content://" + AUTHORITIES[source]), true, observer);
	}

	public void stop()
	{
		if (observer != null) {
			// Clearing the field lets start register again and makes isStarted false.
			resolver.unregisterContentObserver(observer);
			observer = null;
		}
	}

	// for each matcher (null: none) whether an event of the source going on now matches it
	public boolean[] findCurrentEvents(Context context, EventMatcher[] matchers)
	{
		boolean[] found = new boolean[matchers.length];
		long now = System.currentTimeMillis();
		// A one-millisecond window returns every instance that overlaps now, with recurring events
		// expanded by the provider.
		try (Cursor c = queryInstances(now, now + 1))
		{
			// The column indexes follow INSTANCE_COLUMNS. Availability counts as busy only for
			// AVAILABILITY_BUSY, and any non-zero all-day flag counts as true. One row can set
			// several matchers.
			while (c != null && c.moveToNext())
				for (int i = 0; i < matchers.length; i++)
					if (matchers[i] != null && matchers[i].matches(c.getString(0), c.getString(1), c.getString(2),
							c.getInt(3) == CalendarContract.Events.AVAILABILITY_BUSY, c.getInt(4) != 0, c.getString(5)))
						found[i] = true;
		}
		return found;
	}

	// the next time an event of the source starts or ends; with none in LOOK_AHEAD_MS, the end of
	// that time (to look again then); 0 when the source can't be read
	public long getNextChange(Context context)
	{
		long now = System.currentTimeMillis();
		// Starts at the end of the look-ahead, 604,800,000 ms or seven days, which stays the
		// answer when no event falls inside it.
		long next = now + LOOK_AHEAD_MS;
		try (Cursor c = queryInstances(now, next))
		{
			while (c != null && c.moveToNext()) {
				long begin = c.getLong(6);
				long end = c.getLong(7);
				// An event that has already begun counts by its end. At 10:00, an event from 09:00
				// to 11:00 and one from 10:30 to 12:00 give the candidates 11:00 and 10:30, so
				// 10:30 is returned. An event beginning exactly now counts by its end.
				if (begin > now)
					next = Math.min(next, begin);
				else if (end > now)
					next = Math.min(next, end);
			}
		}
		catch (RuntimeException e)
		{
			Logger.warn("CalendarSource", "getNextChange: " + e);
			return 0;
		}
		return next;
	}

	// the instances of the source's events that overlap the time from begin to end
	private Cursor queryInstances(long begin, long end)
	{
		Uri.Builder uri = Uri.parse("content://" + AUTHORITIES[source] + "/instances/when").buildUpon();
		ContentUris.appendId(uri, begin);
		ContentUris.appendId(uri, end);
		return resolver.query(uri.build(), INSTANCE_COLUMNS, null, null, null);
	}

	// --- times as the monitor logs them and sets them in variables

	public static long startOfMinute(long millis)
	{
		// 125,000 gives 120,000: the seconds and milliseconds are dropped.
		return millis - millis % 60000L;
	}

	public static Calendar toCalendar(long millis)
	{
		// Made by Calendar.getInstance, so the default time zone and locale apply.
		Calendar c = now();
		c.setTimeInMillis(millis);
		return c;
	}

	// hours and minutes: "HH.MM"
	public static String formatTime(Calendar c)
	{
		return formatTime(c, false);
	}

	// "HH.MM", with the seconds "HH.MM.SS"
	public static String formatTime(Calendar c, boolean seconds)
	{
		// Locale.US keeps ASCII digits whatever the device language. 9:05:07 gives 09.05, or
		// 09.05.07 with seconds.
		String time = String.format(Locale.US, "%02d.%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		return seconds ? time + String.format(Locale.US, ".%02d", c.get(Calendar.SECOND)) : time;
	}

	public static String formatTime(long millis)
	{
		return formatTime(toCalendar(millis), true);
	}

	// the time of day as the device's settings show it
	public static String formatTimeLocal(Context context, Calendar c)
	{
		// This DateFormat is Android's, so it follows the device's 12 or 24 hour setting.
		return DateFormat.getTimeFormat(context).format(c.getTime());
	}

	// the date as the device's settings show it
	public static String formatDate(Context context, Calendar c)
	{
		return DateFormat.getDateFormat(context).format(c.getTime());
	}

	// "YYYY-MM-DD HH.MM.SS"
	public static String formatDateTime(Calendar c)
	{
		// %tF formats the date part as year-month-day joined by dashes.
		return String.format(Locale.US, "%tF ", c) + formatTime(c, true);
	}

	// tells the listener of changes to a source's data
	private static class CalendarObserver extends ContentObserver
	{
		private final CalendarChangeListener listener;

		CalendarObserver(Handler handler, CalendarChangeListener listener)
		{
			super(handler);
			this.listener = listener;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// selfChange is ignored, and every notification calls the listener.
			listener.onCalendarChange();
		}
	}
}
