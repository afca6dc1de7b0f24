/*
 * Names the portrait and landscape cases a scene keeps separate geometry for.
 */
package net.ixletro.android.tasker;

// the two screen orientations a scene and its elements keep a geometry for
public enum Orientation
{
	Port, Land
}
