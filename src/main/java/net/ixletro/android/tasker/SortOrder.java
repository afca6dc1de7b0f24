/*
 * A single listing order, alphabetical, for names read from the store.
 */
package net.ixletro.android.tasker;

// the order of names listed from the store
public enum SortOrder
{
	Alpha
}
