/*
 * Lists the map operations; declaration order matters, since moving or inserting a constant shifts
 * every later spinner index.
 */
package net.ixletro.android.tasker;

/**
 * What the map element control action (code 64) does, by its spinner index; the Move and SetZoom
 * ones take a position or zoom (arg 3).
 */
public enum MapAction
{
	MoveToMarker, MoveToMarkerAnimated, MoveToPoint, MoveToPointAnimated, SetZoom, ZoomIn, ZoomOut, ClearMarkers
}
