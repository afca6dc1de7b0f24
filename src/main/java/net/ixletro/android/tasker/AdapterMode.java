/*
 * An enum with a single value, Build.
 */
package net.ixletro.android.tasker;

/**
 * How a list of actions is shown: Build is the list builder of an action's items.
 */
public enum AdapterMode
{
	Build
}
