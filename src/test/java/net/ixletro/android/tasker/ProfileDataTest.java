/*
 * round-trips profiles, scenes and projects through their bundle and text forms, and checks the
 * matching rules of the context types. Each round-trip packs an object to text, parses it back
 * from text and from a bundle, and compares the texts again. This catches any field one form
 * loses. The remaining tests call the matching helpers directly with fixed inputs.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileDataTest
{
	/**
	 * contexts go in slots 0, 1, 3, 5 and 7, so five are used. Slot 7 holds the event, and two
	 * task ids are set.
	 */
	private static Profile profile()
	{
		Profile p = new Profile(3, "Night");
		AlarmHelper time = new AlarmHelper();
		time.setFrom(22, 0);
		// the end of the time window is a variable name rather than a time, so its text form has
		// to survive the round-trip.
		time.setToVariable("%WAKE");
		p.setContext(1, time);
		p.setContext(0, new AppMatcher(new String[] { "com.example.mail" }, new String[] { "" }, true, false));
		LatLongUtil home = new LatLongUtil();
		home.setLat(51.5);
		home.setLng(-0.12);
		home.setRadius(100);
		home.setGps(true);
		p.setContext(3, home);
		ActionArgs cells = new ActionArgs(7);
		cells.setArg(0, "123 / -80");
		cells.setArg(2, true);
		// the cell context is inverted, and that flag must also come back.
		cells.setInverted(true);
		p.setContext(5, cells);
		ExtraSource event = new ExtraSource(3000);
		event.setArg(0, 42);
		event.setAppArg(1, "com.example.mail", "com.example.mail.Main", "Mail");
		Bundle plugin = new Bundle();
		plugin.putString("blurb", "on");
		event.setBundleArg(2, plugin);
		event.setPriority(2);
		event.setAbort(true);
		p.setContext(7, event);
		p.setTaskId(0, 11);
		p.setTaskId(1, 12);
		return p;
	}

	@Test
	public void profileWithSeveralContextsComesBackFromBundleAndText()
	{
		Profile p = profile();
		String text = p.pack(0).toText(0);
		Profile fromText = new Profile(new BundleReader(text));
		Profile fromBundle = new Profile(new BundleReader(p.pack(0).toBundle()));
		// both the text and the bundle form must give back exactly the same text as the original.
		assertEquals(text, fromText.pack(0).toText(0));
		assertEquals(text, fromBundle.pack(0).toText(0));
		assertEquals(5, fromText.getContextCount());
		assertEquals(5, fromText.getUsedContextType(3));
		assertTrue(((ActionArgs) fromText.getContext(5)).isInverted());
		assertEquals("%WAKE", ((AlarmHelper) fromText.getContext(1)).getToVariable());
		ExtraSource event = (ExtraSource) fromText.getContext(7);
		assertEquals(3000, event.getCode());
		assertEquals("com.example.mail.Main", event.getAppArg(1).getFirstClassName());
		assertEquals("on", event.getBundleArg(2).getBundle().getString("blurb"));
		assertEquals(12, fromText.getTaskId(1));
	}

	@Test
	public void profileIsActiveWhenAllButItsEventAre()
	{
		Profile p = profile();
		// the four non-event slots are activated and slot 7 is left alone.
		for (int slot : new int[] { 0, 1, 3, 5 })
			p.getContext(slot).setActive(true);
		assertTrue(p.isActive());
		assertTrue(p.isInstant());
		// deactivate clears every context, so the active count drops to zero.
		p.deactivate();
		assertFalse(p.isActive());
		assertEquals(0, p.getActiveContextCount());
	}

	@Test
	public void cooldownRunsFromTheLastFiring()
	{
		Profile p = new Profile(new BundleReader().put("id", 1).put("cool", 60));
		long now = System.currentTimeMillis();
		// with a 60-second cooldown, a firing 30 s ago is still within it and one 61 s ago is not,
		// leaving 0 remaining.
		assertTrue(p.checkCooldown(now - 30000));
		assertFalse(p.checkCooldown(now - 61000));
		assertEquals(0, p.getCooldownRemaining(now - 61000L));
	}

	@Test
	public void sceneWithTwoElementsComesBackFromBundleAndText()
	{
		Scene scene = new Scene();
		scene.setName("Panel");
		scene.setWidth(400);
		scene.setHeight(300);
		ElementData title = new ElementData(ElementType.TEXT, "Title");
		title.setLeft(10);
		title.setTop(20);
		title.setWidth(200);
		title.setHeight(40);
		scene.addElement(title);
		// the slider is created without a position, which hasLeft reports below.
		scene.addElement(ElementData.create(null, ElementType.SLIDER));
		String text = scene.pack(0).toText(0);
		Scene back = new Scene(new BundleReader(text));
		assertEquals(text, back.pack(0).toText(0));
		assertEquals(text, new Scene(new BundleReader(scene.pack(0).toBundle())).pack(0).toText(0));
		// each entry pairs an element's name with its type, in element order.
		assertEquals(Arrays.asList("Title::dvd::TEXT", "SLIDER::dvd::SLIDER"), back.getEntries());
		// the text element covers x 10 to 209 and y 20 to 59, so 209,59 is inside and x 210 is
		// just past its right edge.
		assertTrue(back.getElement(0).containsPoint(209, 59));
		assertFalse(back.getElement(0).containsPoint(210, 30));
		assertFalse(back.getElement(1).hasLeft());
		// moving the slider to index 0 pushes Title to index 1.
		back.moveElement(1, 0);
		assertEquals("Title", back.getElement(1).getName());
		assertEquals(1, back.countOf(ElementType.SLIDER));
	}

	@Test
	public void projectWithAppSettingsComesBack()
	{
		Project project = new Project("Home");
		project.addProfile(3);
		project.addTask(11);
		project.addScene("Panel");
		EntityConfig config = new EntityConfig();
		config.setName("com.example.home");
		config.setTaskId(11);
		config.addPermission("android.permission.VIBRATE");
		config.setFeature("android.hardware.camera", false);
		config.addPluginTag("abc");
		project.setConfig(config);
		String text = project.pack(0).toText(0);
		Project back = new Project(new BundleReader(text));
		assertEquals(text, back.pack(0).toText(0));
		// a project accepts only the task ids it holds, so 11 is in and 12 is not.
		assertTrue(back.accepts(11));
		assertFalse(back.accepts(12));
		// a feature saved as not required must read back as false.
		assertFalse(back.getConfig().getFeatureSetting("android.hardware.camera"));
	}

	@Test
	public void timeWindowRunsAcrossMidnight()
	{
		AlarmHelper time = new AlarmHelper();
		time.setFrom(22, 0);
		time.setTo(6, 0);
		assertTrue(time.isActiveAt(23, 30));
		// the window wraps past midnight and its end minute counts, so 6:00 matches and 6:01 does
		// not.
		assertTrue(time.isActiveAt(6, 0));
		assertFalse(time.isActiveAt(6, 1));
		assertFalse(time.isActiveAt(12, 0));
		// with no end, the window runs only to the end of the day, so 0:00 no longer matches.
		time.clearTo();
		assertTrue(time.isActiveAt(23, 59));
		assertFalse(time.isActiveAt(0, 0));
	}

	@Test
	public void repeatHoldsOnlyAtEachStep()
	{
		AlarmHelper time = new AlarmHelper();
		time.setFrom(8, 0);
		time.setTo(12, 0);
		time.setRepeat(1, 2);
		// with a repeat of 2 in the first unit from 8:00, 10:00 falls on a step and 11:00 does
		// not.
		assertTrue(time.isActiveAt(10, 0));
		assertFalse(time.isActiveAt(11, 0));
		time.setRepeat(2, 45);
		// 9:30 is 90 minutes, or 2 steps of 45, after 8:00, while 13:00 lies past the window's
		// end.
		assertTrue(time.isActiveAt(9, 30));
		assertFalse(time.isActiveAt(13, 0));
	}

	@Test
	public void locationMatchesWithinItsRadiusFromItsProviders()
	{
		LatLongUtil home = new LatLongUtil();
		home.setLat(51.5);
		home.setLng(-0.12);
		home.setRadius(100);
		// 0.0005 degrees of latitude is about 56 m, 0.005 about 556 m
		assertTrue(home.matches(51.5005, -0.12, 5, LocationManager.NETWORK_PROVIDER, true));
		assertFalse(home.matches(51.505, -0.12, 5, LocationManager.NETWORK_PROVIDER, true));
		// with an accuracy of 500 m, the fix 556 m away now counts as inside the 100 m radius.
		assertTrue(home.matches(51.505, -0.12, 500, LocationManager.NETWORK_PROVIDER, true));
		// only the network provider is on by default, so the same close fix from GPS is refused.
		assertFalse(home.matches(51.5005, -0.12, 5, LocationManager.GPS_PROVIDER, true));
		home.setNet(false);
		home.setGps(true);
		assertFalse(home.matches(51.5005, -0.12, 5, LocationManager.NETWORK_PROVIDER, true));
		assertTrue(home.matches(51.5005, -0.12, 5, LocationManager.NETWORK_PROVIDER, false));
		assertTrue(home.isValid());
		// a new location with no values set is not valid.
		assertFalse(new LatLongUtil().isValid());
	}

	@Test
	public void latLongTextParses()
	{
		assertEquals(-0.12, LatLongUtil.parse("51.5, -0.12")[1], 0);
		// a latitude of 91 is out of range, and a variable name is not a coordinate, so both parse
		// to null.
		assertNull(LatLongUtil.parse("91,0"));
		assertNull(LatLongUtil.parse("%HOME"));
	}

	@Test
	public void dayContextMatchesItsDays()
	{
		ConditionTimer mondays = new ConditionTimer(1 << 1, 0, 0);
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MAY, 6);
		// the single-bit mask matches the first day set here but not the day after. The third
		// timer is built on a month bit the date is not in.
		assertTrue(mondays.matches(day));
		day.set(2024, Calendar.MAY, 7);
		assertFalse(mondays.matches(day));
		assertFalse(new ConditionTimer(0, 1 << 4, 1 << Calendar.JUNE).matches(day));
	}

	@Test
	public void cellListParsesAndRejects()
	{
		List names = new ArrayList();
		// cells sit one per line and blank lines are skipped. The text after " / " and a trailing
		// "<" are allowed, and only the cell names are collected.
		assertTrue(ActionArgs.parseCells("GSM:1.2 / -80 <\n\nGSM:3.4", names));
		assertEquals(Arrays.asList("GSM:1.2", "GSM:3.4"), names);
		// a cell with no ":" or with a non-numeric signal is refused, and the null list is never
		// touched.
		assertFalse(ActionArgs.parseCells("GSM 1 / -80", null));
		assertFalse(ActionArgs.parseCells("GSM:1 / strong", null));
	}

	@Test
	public void stateReferencesAVariableOnlyAsAWholeName()
	{
		ActionArgs state = new ActionArgs(165);
		state.setArg(0, "%WIFI.");
		// the dot ends the name, so %WIFI matches as a whole name while its prefix %WIF does not.
		assertTrue(state.referencesVariable("%WIFI"));
		assertFalse(state.referencesVariable("%WIF"));
		AlarmHelper time = new AlarmHelper();
		time.setFromVariable("%WAKE");
		assertTrue(time.referencesVariable("%WAKE"));
	}
}
