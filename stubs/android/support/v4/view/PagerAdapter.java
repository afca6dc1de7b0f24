package android.support.v4.view;

import android.view.ViewGroup;

// Stands in for the support library's android.support.v4.view.PagerAdapter (com.android.support:support-v4,
// which no registry here serves): the pages a ViewPager shows, with only the members the app uses.
public abstract class PagerAdapter
{
	private ViewPager pager;

	public abstract int getCount();

	// makes page position and adds its view to the container
	public abstract Object instantiateItem(ViewGroup container, int position);

	// called when a round of instantiateItem calls is over
	public void finishUpdate(ViewGroup container)
	{
	}

	public void notifyDataSetChanged()
	{
		if (pager != null)
			pager.dataSetChanged();
	}

	void setPager(ViewPager pager)
	{
		this.pager = pager;
	}
}
