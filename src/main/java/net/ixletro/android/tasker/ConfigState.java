package net.ixletro.android.tasker;

/**
 * How a screen uses the user's data: the main screen's editors change it (Active); a widget or
 * shortcut set-up only adds to it (Passive) and leaves it alone when it could not be read.
 */
public enum ConfigState
{
	Active, Passive
}
