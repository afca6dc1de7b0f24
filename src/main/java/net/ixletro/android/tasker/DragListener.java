/*
 * DragDropHelper calls it once per drag, when the finger lifts. A cancelled drag calls nothing.
 */
package net.ixletro.android.tasker;

/**
 * Told by DragDropHelper where a dragged list item was dropped: on the bin, or at a list position
 * (-1 for none).
 */
public interface DragListener
{
	void onItemDropped(DragSource source, int position);
}
