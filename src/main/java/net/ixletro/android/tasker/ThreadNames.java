/*
 * Renames only the calling thread.
 */
package net.ixletro.android.tasker;

// names the current thread, as the log shows it
public class ThreadNames
{
	public static void set(String name)
	{
		Thread.currentThread().setName(name);
	}
}
