/*
 * Handles one drag at a time: dragIndex is -1 while idle and the dragged item's list position
 * while dragging. init supplies the views and listener, and attach supplies the activity. The bin
 * icon swaps only when both the button and the activity are set. During a drag, onTouch takes
 * every list touch: it scrolls on moves over an indicator and reports the drop once on release.
 * endDrag then resets the index, the icon, the indicators and the scroller. destroy drops every
 * reference the helper holds.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Drags an item of a list builder to another place in the list, or onto the bin: while an item is
 * dragged (startDrag, from the item's handle) the list's new-item button shows as the bin, and the
 * up and down indicators show while the list can scroll that way. The list's touches go to onTouch;
 * the drop is told to the DragListener.
 */
public class DragDropHelper
{
	private ListView list = null;
	private ImageView binButton = null;
	private View upIndicator = null;
	private View downIndicator = null;
	private MyScrollView scroller = null;
	private DragListener listener = null;
	private Activity activity = null;
	/**
	 * -1 means no drag, which isDragging and onTouch test before doing anything.
	 */
	private int dragIndex = -1;

	public DragDropHelper()
	{
	}

	// newButton doubles as the bin; the indicators and the scroller may be null
	public void init(ListView list, ImageView newButton, boolean unused, View upIndicator, View downIndicator,
		MyScrollView scroller, DragListener listener)
	{
		this.list = list;
		this.binButton = newButton;
		this.upIndicator = upIndicator;
		this.downIndicator = downIndicator;
		this.scroller = scroller;
		this.listener = listener;
	}

	public void attach(Activity activity, ListView list)
	{
		this.activity = activity;
		this.list = list;
	}

	public void startDrag(int position)
	{
		dragIndex = position;
		// Shows the bin in place of the add icon for the length of the drag. endDrag puts the add
		// icon back.
		if (binButton != null && activity != null)
			binButton.setImageResource(AttrUtil.getResourceId(activity, R.attr.iconTrash));
		showIndicators();
	}

	public int getDragIndex()
	{
		return dragIndex;
	}

	public boolean isDragging()
	{
		return dragIndex != -1;
	}

	private void showIndicators()
	{
		boolean dragging = isDragging();
		if (upIndicator != null)
			upIndicator.setVisibility(dragging && list.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
		if (downIndicator != null)
			downIndicator.setVisibility(dragging && list.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A missing or not-visible view never counts. The test compares the raw screen coordinates
	 * with the view's visible rect on screen, so the bin may lie outside the list.
	 */
	private static boolean isOver(View view, MotionEvent event)
	{
		if (view == null || view.getVisibility() != View.VISIBLE)
			return false;
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		return r.contains((int) event.getRawX(), (int) event.getRawY());
	}

	// true while a drag takes the touches
	public boolean onTouch(MotionEvent event)
	{
		if (!isDragging())
			return false;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			// Each move event over an indicator scrolls by a quarter of the list's height over 100
			// ms. A finger held still sends no moves and so stops scrolling.
			if (isOver(upIndicator, event))
				list.smoothScrollBy(-list.getHeight() / 4, 100);
			else if (isOver(downIndicator, event))
				list.smoothScrollBy(list.getHeight() / 4, 100);
			showIndicators();
			break;
		case MotionEvent.ACTION_UP:
			if (isOver(binButton, event))
				listener.onItemDropped(DragSource.DropBin, -1);
			else
				listener.onItemDropped(DragSource.List, list.pointToPosition((int) event.getX(), (int) event.getY()));
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag ends without telling the listener.
			endDrag();
			break;
		default:
			break;
		}
		// Every action is consumed while dragging, including the up or cancel that ends the drag.
		return true;
	}

	private void endDrag()
	{
		dragIndex = -1;
		if (binButton != null && activity != null)
			binButton.setImageResource(AttrUtil.getResourceId(activity, R.attr.iconAdd));
		showIndicators();
		// Lets the enclosing scroll view intercept touches again once the drag is over.
		if (scroller != null)
			scroller.requestDisallowInterceptTouchEvent(false);
	}

	public void destroy()
	{
		list = null;
		binButton = null;
		upIndicator = null;
		downIndicator = null;
		scroller = null;
		listener = null;
		activity = null;
	}
}
