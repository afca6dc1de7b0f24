/*
 * The four comparisons a value event filter can apply to a new value.
 */
package net.ixletro.android.tasker;

// how a value event filter compares the new value with its match value
public enum FilterType
{
	Any, Equal, Less, Greater
}
