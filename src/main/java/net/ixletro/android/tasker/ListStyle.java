/*
 * One style, Standard, the only look offered.
 */
package net.ixletro.android.tasker;

/**
 * The look of a list of actions.
 */
public enum ListStyle
{
	Standard
}
