/*
 * checks VariableStore's name rules and the storing, listing and clearing of global values.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VariableStoreTest
{
	@Test
	public void nameRules()
	{
		// a name needs a leading %, a letter after it, at least two characters and no spaces
		assertTrue(VariableStore.isValidName("%count_2"));
		assertFalse(VariableStore.isValidName("count"));
		assertFalse(VariableStore.isValidName("%2abc"));
		assertFalse(VariableStore.isValidName("%a"));
		assertFalse(VariableStore.isValidName("%ab c"));
		// lower case marks a local name and a capital a global one, which is still not built in
		assertTrue(VariableStore.isLocalName("%priority"));
		assertTrue(VariableStore.isGlobal("%Priority"));
		assertFalse(VariableStore.isBuiltIn("%Priority"));
		assertTrue(VariableStore.isBuiltIn("%TIME"));
		assertTrue(VariableStore.containsVariable("at %Hour o'clock"));
		// a lone trailing % holds no variable
		assertFalse(VariableStore.containsVariable("100%"));
	}

	@Test
	public void globalsAreKeptAndListed()
	{
		Context context = RuntimeEnvironment.getApplication();
		VariableStore.setValue(context, "%Colour", "red");
		VariableStore.setValue(context, "%Amount", "3");
		assertEquals("red", VariableStore.getValue(context, "%Colour"));
		// names come back sorted, the given extra merged in among the stored ones
		assertEquals(Arrays.asList("%Amount", "%Colour", "%Extra"),
			VariableStore.getVariableNames(context, new ArrayList<>(Arrays.asList("%Extra"))));
		VariableStore.clearVariable(context, "%Colour");
		// a cleared variable reads back as null
		assertNull(VariableStore.getValue(context, "%Colour"));
	}
}
