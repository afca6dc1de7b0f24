/*
 * Looks a class up with Class.forName, which also initialises it, and gives null for a missing
 * class or a linkage failure.
 */
package net.ixletro.android.tasker;

/**
 * Java classes by name, for the Java function action.
 */
public class ReflectUtil
{
	// null when there is no such class
	public static Class findClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return null;
		}
	}
}
