/*
 * A scroll view whose interception of touches can be turned off, so that scrolling content nested
 * inside it gets the gesture.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// the editors' scrolling content (layouts name it)
public class MyScrollView extends ScrollView
{
	private boolean nestingWorkaround = false;

	public MyScrollView(Context context)
	{
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// when on, a touch is left to the scrolling list inside it (the list builder) instead of scrolling this view
	public void setNestingWorkaround(boolean on)
	{
		nestingWorkaround = on;
	}

	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev)
	{
		// While the workaround is on it never intercepts; otherwise ScrollView decides as usual.
		return !nestingWorkaround && super.onInterceptTouchEvent(ev);
	}
}
