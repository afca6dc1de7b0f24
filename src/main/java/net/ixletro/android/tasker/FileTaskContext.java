/*
 * Registers script functions by name with their implementing classes, in insertion order.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The functions a script can call, by name, each with the class that implements it.
 */
public class FileTaskContext
{
	/**
	 * Names come back in the order they were added; adding a name again replaces its class but
	 * keeps its place.
	 */
	private final Map<String, Class> functions = new LinkedHashMap<>();

	void add(String name, Class implementation)
	{
		functions.put(name, implementation);
	}

	// a new list the caller may add to
	public List<String> getFunctionNames()
	{
		return new ArrayList<>(functions.keySet());
	}

	// null for an unknown function
	public Class getFunctionClass(String name)
	{
		return functions.get(name);
	}
}
