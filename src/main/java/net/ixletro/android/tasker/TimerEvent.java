/*
 * Lists what can happen to a widget's task timer, reported by its ordinal.
 */
package net.ixletro.android.tasker;

/**
 * What happened to a widget's task timer, as told to the monitor (WidgetType.fireEvent): its
 * ordinal is the event's "amt".
 */
public enum TimerEvent
{
	Started, Stopped, Paused, Restarted, Reset
}
