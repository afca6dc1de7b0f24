/*
 * Tests one calendar event against fixed criteria, every one of which must hold for a match.
 */
package net.ixletro.android.tasker;

/**
 * What a calendar state context (code 5) looks for in the events going on now: title, location
 * and description patterns (empty for any), the availability wanted (0 any, 1 busy, 2 free), which
 * lengths of event count (0 timed only, 1 all-day only, 2 either) and the calendar's name pattern.
 */
public class EventMatcher
{
	final String title;
	final String location;
	final String description;
	final int availability;
	final int lengths;
	final String calendar;

	public EventMatcher(String title, String location, String description, int availability, int lengths, String calendar)
	{
		this.title = title;
		this.location = location;
		this.description = description;
		this.availability = availability;
		this.lengths = lengths;
		this.calendar = calendar;
	}

	// an event going on now matches (busy: it shows its time as busy)
	public boolean matches(String eventTitle, String eventLocation, String eventDescription, boolean busy, boolean allDay, String calendarName)
	{
		// availability and lengths compare a code with a flag. Availability 2 needs (2 == 1) ==
		// busy, so the event must be free. Lengths 0 needs allDay to be false, so only timed
		// events count.
		return fits(title, eventTitle) && fits(location, eventLocation) && fits(description, eventDescription)
			&& fits(calendar, calendarName) && (availability == 0 || (availability == 1) == busy)
			&& (lengths == 2 || (lengths == 1) == allDay);
	}

	private static boolean fits(String pattern, String value)
	{
		// An empty or null pattern accepts anything, a null value included. A set pattern needs a
		// non-null value that PatternMatcher accepts.
		return pattern == null || pattern.length() == 0 || value != null && PatternMatcher.matches(pattern, value);
	}
}
