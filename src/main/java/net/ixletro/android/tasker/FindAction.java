/*
 * Web element control actions, whose ordinals serve as spinner indices.
 */
package net.ixletro.android.tasker;

/**
 * What the web element control action (code 53) does, by its spinner index; Find and LoadURL take
 * text (arg 3).
 */
public enum FindAction
{
	Find, FindNext, FindPrevious, LoadURL, Reload, Stop, GoBack, GoForward
}
