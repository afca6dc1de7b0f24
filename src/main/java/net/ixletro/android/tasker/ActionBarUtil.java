/*
 * Static helpers that prepare an Activity's platform action bar and add items to a Menu. Each add
 * method returns the new MenuItem so that callers can adjust it further. Titles come from
 * StringResources by id. Items are added with no group and the same order value, so they appear in
 * the order they are added.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

// the screens' action bar: its set-up and the items the screens put on it
public class ActionBarUtil
{
	private static final String TAG = "ActionBarUtil";

	// shows the bar with the home button going up (or not); null when the screen has no bar
	public static ActionBar setup(Activity activity, boolean homeAsUp)
	{
		ActionBar bar = getBar(activity, "setup");
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(homeAsUp);
			// Home-as-up and the home button are switched together, so the home icon can be
			// clicked only when it shows the up arrow.
			bar.setHomeButtonEnabled(homeAsUp);
			bar.show();
		}
		return bar;
	}

	public static ActionBar getBar(Activity activity, String where)
	{
		ActionBar bar = activity.getActionBar();
		// A missing bar is logged with the caller's tag so that the screen can be found; callers
		// must handle the null that comes back.
		if (bar == null)
			Logger.warn(TAG, where + ": no action bar");
		return bar;
	}

	// an action item showing its title
	public static MenuItem addItem(Activity activity, int id, int strId, Menu menu)
	{
		MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, StringResources.getString(activity, strId));
		// IF_ROOM sends the item to the overflow menu when the bar is full, and WITH_TEXT shows
		// the title next to any icon.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return item;
	}

	// an action item showing the icon of a theme attribute
	public static MenuItem addItem(Activity activity, int id, Menu menu, int strId, int iconAttr)
	{
		MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, StringResources.getString(activity, strId));
		item.setIcon(AttrUtil.getResourceId(activity, iconAttr));
		// This variant shows only the icon when there is room; the title is used in the overflow
		// menu.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return item;
	}

	// an action item showing a view of the screen
	public static MenuItem addIconItem(Activity activity, int id, View actionView, Menu menu)
	{
		// A view can have only one parent, so a view reused when the menu is rebuilt is detached
		// from its old parent before it becomes the action view.
		if (actionView.getParent() != null)
			((ViewGroup) actionView.getParent()).removeView(actionView);
		MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, "");
		item.setActionView(actionView);
		// ALWAYS keeps the view on the bar even when room runs short.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return item;
	}

	public static MenuItem addCancelItem(Activity activity, int id, Menu menu)
	{
		return addItem(activity, id, menu, R.string.button_label_cancel, R.attr.iconCancel);
	}

	public static MenuItem addHelpItem(Activity activity, int id, Menu menu)
	{
		MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, StringResources.getString(activity, R.string.help));
		// NEVER keeps help in the overflow menu at all times.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return item;
	}

	public static MenuItem addSearchItem(Activity activity, int id, Menu menu)
	{
		return addItem(activity, id, R.string.bl_search, menu);
	}

	// to the parent folder
	public static MenuItem addUpItem(Activity activity, int id, Menu menu)
	{
		return addItem(activity, id, R.string.button_label_up, menu);
	}

	// to the previous page
	public static MenuItem addBackItem(Activity activity, int id, Menu menu)
	{
		return addItem(activity, id, R.string.button_label_back, menu);
	}
}
