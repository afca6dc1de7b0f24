/*
 * Names the two selection choices, None and Single, for items of an action list.
 */
package net.ixletro.android.tasker;

/**
 * Whether an item of a list of actions can be selected.
 */
public enum SelectionMode
{
	None, Single
}
