package net.ixletro.android.tasker;

/**
 * The timer widget: a task widget set up by TimerWidgetConfigure, so its task has a countdown
 * timer (drawn and run as TaskerAppWidgetProvider does).
 */
public class TimerWidgetProvider extends TaskerAppWidgetProvider
{
}
