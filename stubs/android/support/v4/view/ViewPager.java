package android.support.v4.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// Stands in for the support library's android.support.v4.view.ViewPager (com.android.support:support-v4,
// which no registry here serves), with only the members the app uses: the adapter's pages are made when
// the pager is attached to its window (or later, when the adapter's data change), all of them stay
// attached, and the current one is shown. There is no swiping: pages change by setCurrentItem.
public class ViewPager extends FrameLayout
{
	// told when another page becomes the current one
	public interface OnPageChangeListener
	{
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private int currentItem = 0;
	private int made = 0;

	public ViewPager(Context context)
	{
		super(context);
	}

	// all pages are kept in any case
	public void setOffscreenPageLimit(int limit)
	{
	}

	public void setAdapter(PagerAdapter adapter)
	{
		this.adapter = adapter;
		adapter.setPager(this);
		if (isAttachedToWindow())
			populate();
	}

	public PagerAdapter getAdapter()
	{
		return adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		this.listener = listener;
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Unlike the library's ViewPager, an index out of range is not clamped (every page goes GONE),
	 * and the listener gets only onPageSelected, never the scroll calls.
	 */
	public void setCurrentItem(int item)
	{
		boolean changed = item != currentItem;
		currentItem = item;
		showCurrent();
		if (changed && listener != null)
			listener.onPageSelected(item);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		populate();
	}

	void dataSetChanged()
	{
		if (isAttachedToWindow())
			populate();
	}

	// makes the pages not made yet
	private void populate()
	{
		// Pages are never destroyed, as the library would do, so a count that shrinks leaves the
		// extra pages attached.
		if (adapter == null || made >= adapter.getCount())
			return;
		while (made < adapter.getCount())
			adapter.instantiateItem(this, made++);
		adapter.finishUpdate(this);
		showCurrent();
	}

	private void showCurrent()
	{
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i == currentItem ? View.VISIBLE : View.GONE);
	}
}
