/*
 * Round-trips tasks and their actions through the pack format, both as text and as a Bundle, and
 * checks arg typing, action order, copying and app selections. sample builds a two-action task
 * whose second action has an arg of each kind in slots 0 to 6. The tests compare packed text, so
 * any field lost along the way shows up as a text difference.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDataTest
{
	private static final int UNKNOWN_CODE = 9990;

	// a task whose second action has an arg of each type, a label, continue-on-error and two
	// conditions joined by Or
	private static Task sample()
	{
		Task task = new Task(new BundleReader());
		task.setName("Lights");
		task.setPriority(9);
		task.getIcon().setResource("net.ixletro.android.tasker", "ic_launcher");

		// a code the registry does not know: no args until the test sets them
		TaskAction a = new TaskAction(UNKNOWN_CODE);
		a.setArg(0, "Other");
		a.getIntArg(1).setVariable("%priority");
		a.setArg(2, true);
		a.setAppArg(3, "com.example", "com.example.Main", "Example");
		a.getImageArg(4).setFile("/sdcard/icon.png");
		Bundle plugin = new Bundle();
		plugin.putString(BundleSource.BLURB, "level 3");
		plugin.putInt("level", 3);
		a.setBundleArg(5, plugin);
		a.setArg(6, 42);
		a.setLabel("go");
		a.setStopOnError(false);
		SourceWrapper ifs = new SourceWrapper(new SourceFactory(CompareOp.Matches, "%a", "x*"));
		ifs.setBoolOp(0, BoolOp.Or);
		ifs.addCondition(new SourceFactory(CompareOp.IsSet, "%b", ""));
		a.setConditions(ifs);

		task.addAction(a);
		// insertAction at 0 puts the new action first, so the sample action ends up at index 1.
		task.insertAction(0, new TaskAction(37));
		return task;
	}

	@Test
	public void aTaskPacksToABundleAndToTextAndComesBackEqual()
	{
		Task task = sample();
		String text = task.pack(0).toText(0);
		Task fromText = new Task(new BundleReader(text));
		// Packing the task read from text must give the same text again, and so must the route
		// through a Bundle.
		assertEquals(text, fromText.pack(0).toText(0));
		assertEquals(text, new Task(new BundleReader(task.pack(0).toBundle())).pack(0).toText(0));

		TaskAction a = fromText.getAction(1);
		// By slot: "Other" is type 1, the int variable and 42 are type 0, the bool is 3, the app
		// is 2, the image is 4 and the bundle is 5.
		int[] types = { 1, 0, 3, 2, 4, 5, 0 };
		assertEquals(types.length, a.getArgCount());
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], a.getArgType(i));
		assertEquals("Other", a.getStringArg(0).getValue());
		assertEquals("%priority", a.getIntArg(1).getVariable());
		assertTrue(a.getBoolArg(2).isOn());
		assertEquals("com.example.Main", a.getAppArg(3).getFirstClassName());
		assertTrue(a.getImageArg(4).isFile());
		assertEquals("level 3", a.getBundleArg(5).getBlurb());
		assertEquals(42, a.getIntArg(6).getValue());
		assertEquals("go", a.getLabel());
		assertFalse(a.stopsOnError());
		assertEquals(2, a.conditions().size());
		assertEquals(BoolOp.Or, a.conditions().getBoolOp(0));
		assertEquals(CompareOp.IsSet, a.conditions().get(1).getOp());
		assertEquals("Lights", fromText.getName());
		assertEquals("ic_launcher", fromText.getIcon().getResourceName());
	}

	@Test
	public void anIntArgHoldsANumberOrAVariableAndFreeSlotsHaveNoType()
	{
		TaskAction a = new TaskAction(UNKNOWN_CODE);
		a.getAppArg(1).add("com.example", "", "Example");
		// Only slot 1 is set, yet the count is 2, so the count runs to the highest set slot plus
		// one. Slot 0 before it, and slot 5 past it, have type -1.
		assertEquals(2, a.getArgCount());
		assertEquals(-1, a.getArgType(0));
		assertEquals(-1, a.getArgType(5));

		a.getIntArg(2).setVariable("%level");
		assertTrue(a.getIntArg(2).isVariable());
		// An int arg holding a variable does not count as a set number.
		assertFalse(a.getIntArg(2).isSet());
		// Setting a number replaces the variable.
		a.setArg(2, 7);
		assertFalse(a.getIntArg(2).isVariable());
		assertEquals("7", a.getIntArg(2).getValueString());

		// The packed action goes straight into the constructor; slot 0 stays untyped, and the
		// unused bundle slot 3 reads as not valid.
		TaskAction back = new TaskAction(a.pack(0));
		assertEquals(-1, back.getArgType(0));
		assertEquals("Example", back.getAppArg(1).getDisplayName());
		assertFalse(back.getBundleArg(3).isValid());
	}

	@Test
	public void actionsMoveAndACopyIsItsOwn()
	{
		Task task = sample();
		task.addAction(new TaskAction(5));
		// The order goes from 37, UNKNOWN_CODE, 5 to 5, 37, UNKNOWN_CODE. The copy drops its own
		// first action and keeps two, while the task still starts with 5.
		task.moveAction(2, 0);
		Task copy = task.copy();
		copy.removeAction(0);
		assertEquals(5, task.getAction(0).getCode());
		assertEquals(37, task.getAction(1).getCode());
		assertEquals(2, copy.getActionCount());
		assertEquals(37, copy.getAction(0).getCode());
		// A task without a name is named from the app's resources, which here come out in the '#'
		// placeholder form.
		assertEquals("#1412", new Task(new BundleReader()).getName(RuntimeEnvironment.getApplication().getResources()));
	}

	@Test
	public void anAppSelectionKeepsItsToggles()
	{
		AppSelection s = new AppSelection();
		s.add("com.a", "com.a.Main", "A");
		s.add("com.b", "com.b.Main", "B");
		s.setInverted(true);
		s.setServices(true);
		// Removing a class that was never added leaves com.a.Main selected, while removing
		// com.b.Main takes B out, so A's name is the display name.
		s.remove("com.a", "com.a.Other");
		s.remove("com.b", "com.b.Main");
		// The inverted and services flags must survive both packing through a Bundle and copy().
		AppSelection back = new AppSelection(new BundleReader(s.pack(0).toBundle())).copy();
		assertEquals("A", back.getDisplayName());
		assertTrue(back.contains("com.a", "com.a.Main"));
		assertTrue(back.isInverted() && back.isServices() && back.isApps());
	}
}
