/*
 * Lists, index by index, the broadcasts that become event 447 and the extras read from each.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts that become event 447, in three parallel arrays: the action, the int extra that is
 * the event's arg 1, and the list extra (or null) whose items, one a line, are its arg 2.
 */
public class PluginClassTable
{
	public static final String[] actions = { "android.intent.action.PACKAGE_CHANGED" };
	public static final String[] intExtraKeys = { "android.intent.extra.UID" };
	/**
	 * Null means the broadcast carries no list, so the event gets no arg 2.
	 */
	public static final String[] listExtraKeys = { null };
}
