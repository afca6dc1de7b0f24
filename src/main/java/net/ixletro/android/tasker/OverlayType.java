/*
 * Names the six ways a scene can be shown, from overlay to full activity.
 */
package net.ixletro.android.tasker;

/**
 * How a scene is shown (code 47, spinner 1): over other apps, as a dialog or as an activity.
 */
public enum OverlayType
{
	Overlay, OverlayBlocking, Dialog, DialogDimBehind, Activity, ActivityFullWindow
}
