/*
 * Four constants, one per activity event that a scene forwards to its element views.
 */
package net.ixletro.android.tasker;

// the activity events a shown scene passes on to its element views
public enum LifecycleEvent
{
	Resume, Pause, Destroy, LowMemory
}
