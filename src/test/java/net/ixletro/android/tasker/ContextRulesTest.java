/*
 * exercises the time calculations, the state and event matching and the change reporting of the
 * monitor's contexts, using fixed inputs instead of live sensors or clocks. Every time is made by
 * at on one fixed day, 30 seconds past the minute, so results can be checked field by field. The
 * state tests pass sample arrays straight into matchesSamples and then read isActive. For the
 * other contexts the return value of an update tells whether the context changed.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashSet;

// the rules by which the monitor's contexts hold, change and fire
@RunWith(RobolectricTestRunner.class)
public class ContextRulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * the 30 seconds show that the results below are set to second 0 rather than carried over from
	 * now.
	 */
	private static Calendar at(int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 10, hour, minute, 30);
		return c;
	}

	@Test
	public void nextAlarmIsTheStartTheMinuteAfterTheEndOrMidnight()
	{
		AlarmHelper time = new AlarmHelper();
		time.setFrom(9, 0);
		time.setTo(17, 0);
		// before the window, the next change is its start, 9:00:00.
		Calendar next = AlarmHelper.nextOccurrence(context, at(8, 10), time, 0, 0);
		assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
		assertEquals(0, next.get(Calendar.SECOND));
		// inside the window, the next change is the minute after the end, 17:01.
		next = AlarmHelper.nextOccurrence(context, at(12, 0), time, 0, 0);
		assertEquals(17, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, next.get(Calendar.MINUTE));
		// after the end, the next change is midnight, hour 0 of the next day.
		next = AlarmHelper.nextOccurrence(context, at(20, 0), time, 0, 0);
		assertEquals(11, next.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		// a day context alone changes at midnight
		assertEquals(11, AlarmHelper.nextOccurrence(context, at(8, 10), null, 0, 0).get(Calendar.DAY_OF_MONTH));
		time.setRepeat(2, 15);
		// with setRepeat(2, 15), 10:07 gives 10:15, the next repeat slot, instead of the end of
		// the window.
		next = AlarmHelper.nextOccurrence(context, at(10, 7), time, 0, 0);
		assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, next.get(Calendar.MINUTE));
	}

	@Test
	public void variableTimesReadAsHoursAndMinutes()
	{
		// the result is minutes since midnight, and either : or . separates hours from minutes, so
		// 8:05 gives 485; an hour of 25 and text that is not a time both give -1.
		assertEquals(8 * 60 + 5, AlarmHelper.parseTime("8:05"));
		assertEquals(21 * 60 + 30, AlarmHelper.parseTime("21.30"));
		assertEquals(-1, AlarmHelper.parseTime("25:00"));
		assertEquals(-1, AlarmHelper.parseTime("soon"));
	}

	@Test
	public void powerStateHoldsForItsSourceAndTellsChanges()
	{
		ActionArgs ac = new ActionArgs(10);
		ac.setArg(0, 1);
		// the return value says whether the state changed: the same samples give true the first
		// time and false the second; a second value other than the one set in arg 0 turns the
		// state off and again reports a change.
		assertTrue(ac.matchesSamples(context, new String[] { "true" }, new String[] { "1" }, null, null));
		assertTrue(ac.isActive());
		assertFalse(ac.matchesSamples(context, new String[] { "true" }, new String[] { "1" }, null, null));
		assertTrue(ac.matchesSamples(context, new String[] { "true" }, new String[] { "2" }, null, null));
		assertFalse(ac.isActive());
		// when inverted, samples that do not match make the state active.
		ac.setInverted(true);
		ac.matchesSamples(context, new String[] { "false" }, new String[] { "0" }, null, null);
		assertTrue(ac.isActive());
	}

	@Test
	public void unknownStateDoesNotHold()
	{
		ActionArgs headset = new ActionArgs(30);
		// null samples leave the state off; with arg 0 at its default these samples turn it on,
		// and with arg 0 set to 1 the same samples no longer hold.
		headset.matchesSamples(context, null, null, null, null);
		assertFalse(headset.isActive());
		headset.matchesSamples(context, new String[] { "false" }, new String[] { "true" }, null, null);
		assertTrue(headset.isActive());
		headset.setArg(0, 1);
		headset.matchesSamples(context, new String[] { "false" }, new String[] { "true" }, null, null);
		assertFalse(headset.isActive());
	}

	@Test
	public void eventMatchesOnItsCodeAndTheArgsItSets()
	{
		// arg 1 set to 0 still matches the 7 of the click, while arg 2 must be equal.
		ExtraSource wanted = new ExtraSource(462);
		wanted.setArg(1, 0);
		wanted.setArg(2, 2);
		ExtraSource click = new ExtraSource(462);
		click.setArg(1, 7);
		click.setArg(2, 2);
		assertTrue(wanted.matches(click, context));
		click.setArg(2, 1);
		assertFalse(wanted.matches(click, context));
		assertFalse(wanted.matches(new ExtraSource(461), context));
		// an arg the event does not report does not filter
		assertTrue(wanted.matches(new ExtraSource(462), context));
	}

	@Test
	public void appAndLocationContextsTellWhenTheyChange()
	{
		// the empty class entry lets any class of the package match, so only entering maps and
		// then leaving it for mail report a change; moving to another class of maps reports none.
		AppMatcher app = new AppMatcher(new String[] { "com.example.maps" }, new String[] { "" }, true, false);
		assertTrue(app.update(context, "com.example.maps", "Main", null));
		assertFalse(app.update(context, "com.example.maps", "Other", new HashSet()));
		assertTrue(app.update(context, "com.example.mail", "Inbox", null));
		assertFalse(app.isActive());

		LatLongUtil home = new LatLongUtil();
		home.setLat(51.5);
		home.setLng(-0.12);
		home.setRadius(100);
		// the first fix is 0.0003 degrees of latitude away, about 33 m, inside the radius of 100,
		// so it turns the context on; the closer second fix changes nothing.
		assertTrue(home.update(51.5003, -0.12, 10, LocationManager.NETWORK_PROVIDER, true));
		assertTrue(home.isActive());
		assertFalse(home.update(51.5002, -0.12, 10, LocationManager.NETWORK_PROVIDER, true));
	}

	@Test
	public void dayContextTakesTodayWhenDue()
	{
		// with all-zero args the day context is due at once; the first check turns it on and
		// reports it, and the second check reports nothing new.
		ConditionTimer everyDay = new ConditionTimer(0, 0, 0);
		assertTrue(everyDay.checkDue());
		assertTrue(everyDay.isActive());
		assertFalse(everyDay.checkDue());
	}
}
