/*
 * Names the events a scene element can react to; EventFilter.create gives Stroke, ValueSelected,
 * LinkClick and PageLoaded a filter.
 */
package net.ixletro.android.tasker;

// the events a scene element has a task for (each of its task args is one of them)
public enum ElementEvent
{
	Tap, LongTap, ValueSelected, ItemSelected, Key, IconClick, Stroke, LinkClick, TextChanged, PageLoaded
}
