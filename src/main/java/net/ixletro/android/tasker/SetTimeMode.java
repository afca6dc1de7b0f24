/*
 * Each constant selects one branch of the timer handling for widget tasks.
 */
package net.ixletro.android.tasker;

/**
 * What TaskerAppWidgetConfigure.applyTimerAction does to the timers of widget tasks: redraw them,
 * end, pause, resume or reset them, or set their time.
 */
public enum SetTimeMode
{
	Update, End, Pause, Resume, Reset, SetTime
}
