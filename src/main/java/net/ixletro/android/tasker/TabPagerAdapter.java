/*
 * Couples an action bar's tabs with a ViewPager and builds Settings' pages on demand. Tabs must be
 * added through addTab before pages are built, since the tab count is the page count. That count
 * has to equal Settings.pageLayouts.length for the setup in finishUpdate to run. Each built page
 * raises built, and finishUpdate does nothing until every page exists, because its spinners and
 * check boxes live on different pages. destroy unhooks the listeners and drops Settings and the
 * pager, so no page may be built after it.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

// Settings' pages: one action bar tab per page of Settings.pageLayouts, kept in step with the pager.
// It builds each page, fills it from the preferences and, once all are built, registers Settings as the
// listener of the spinners whose changes it reports.
public class TabPagerAdapter extends PagerAdapter
implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	private final Activity activity;
	private Settings settings;
	private ViewPager pager;
	private final List<ActionBar.Tab> tabs = new ArrayList<>();
	/**
	 * Counts calls to instantiateItem, not distinct pages.
	 */
	private int built = 0;

	public TabPagerAdapter(Activity activity, Settings settings, ViewPager pager)
	{
		this.activity = activity;
		this.settings = settings;
		this.pager = pager;
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab)
	{
		tab.setTabListener(this);
		tabs.add(tab);
		// The tab is already in the list when the action bar gets it, so if adding it selects it
		// and reaches onTabSelected, getCount counts it.
		activity.getActionBar().addTab(tab);
	}

	public void destroy()
	{
		pager.setOnPageChangeListener(null);
		for (ActionBar.Tab tab : tabs)
			tab.setTabListener(null);
		tabs.clear();
		settings = null;
		pager = null;
	}

	@Override
	public int getCount()
	{
		return tabs.size();
	}

	// the page's scroll view is added to the pager first, so that Settings finds its views by id
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ScrollView page = (ScrollView) activity.getLayoutInflater().inflate(Settings.pageLayouts[position], container, false);
		container.addView(page);

		settings.setLabelTexts(page);
		settings.setHelpButtonListeners(page);
		settings.bindCheckBoxes(page);
		Settings.collectDependentViews(settings, page);

		// Page 0 gets the UI settings, 1 the monitor, 2 the actions; every later position gets the
		// update and tracking views and the remaining values.
		switch (position)
		{
		case 0:
			Settings.bindUiViews(settings, page);
			settings.loadUiValues();
			break;
		case 1:
			settings.bindMonitorViews();
			settings.loadMonitorValues();
			break;
		case 2:
			settings.bindActionViews();
			settings.loadActionValues();
			break;
		default:
			settings.bindUpdateAndTrackViews();
			settings.loadMiscValues();
			break;
		}
		built++;
		return page;
	}

	// with every page built: the check boxes, dividers and watchers, the baselines the spinners' changes
	// are measured from, the spinners' listener, and the layouts beginner mode hides
	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (built < Settings.pageLayouts.length)
			return;

		settings.loadCheckBoxes();
		settings.applyDividerColor();
		settings.addTextWatchers();

		// Baselines come from the values just loaded and are taken before the listener is set, so
		// Settings compares later selections against what the preferences held.
		settings.orientationBaseline = settings.orientationSpinner.getSelectedItemPosition();
		settings.langBaseline = settings.langSpinner.getSelectedItemPosition();
		settings.trackBaseline = settings.changeTrackSpinner.getSelectedItemPosition();
		settings.pulldownBaseline = settings.customPulldownSpinner.getSelectedItemPosition();
		settings.dragModeBaseline = settings.dragModeSpinner.getSelectedItemPosition();
		settings.themeBaseline = settings.themeSpinner.getSelectedItemPosition();

		for (Spinner spinner : new Spinner [] { settings.customPulldownSpinner, settings.changeTrackSpinner,
				settings.dragModeSpinner, settings.themeSpinner, settings.orientationSpinner, settings.langSpinner })
			spinner.setOnItemSelectedListener(settings);

		// Dependent views were gathered from every page by collectDependentViews, which is why
		// hiding waits until all pages exist.
		if (Settings.isBeginnerMode(settings.prefs))
			for (View v : settings.dependentViews)
				v.setVisibility(View.GONE);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Selecting a tab moves the pager, and moving the pager selects the tab through
		// onPageSelected. Each echo targets the position already shown.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		activity.getActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
