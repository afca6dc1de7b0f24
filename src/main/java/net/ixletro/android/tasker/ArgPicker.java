/*
 * Three marking modes whose ordinal is the spinner position.
 */
package net.ixletro.android.tasker;

// how a menu element marks its chosen items, by position in its spinner
public enum ArgPicker
{
	None, Single, Multiple
}
