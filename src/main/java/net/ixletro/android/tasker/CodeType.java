package net.ixletro.android.tasker;

/**
 * What a plugin code stands for: an action, a state (condition) or an event.
 */
public enum CodeType
{
	Action, Condition, Event
}
