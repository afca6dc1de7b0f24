/*
 * DragDropHelper pairs DropBin with position -1, and List with the list position under the finger.
 */
package net.ixletro.android.tasker;

/**
 * Where a dragged list item was dropped: on the bin, or in the list.
 */
public enum DragSource
{
	DropBin, List
}
