/*
 * Adapts AppSelect's appList to grid cells. It reads the package manager and the selection
 * straight from the AppSelect it was given, so changes to either show on the next redraw.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The cells of AppSelect's grid: each listed activity's icon and label, with the chosen ones
 * highlighted.
 */
public class AppListAdapter extends BaseAdapter
{
	private static final int CHOSEN_COLOUR = 0x603f9fdf;

	private final AppSelect select;
	private final int iconSize;

	public AppListAdapter(AppSelect select)
	{
		this.select = select;
		iconSize = Utils.dpToPx(48);
	}

	public int getCount()
	{
		return select.appList.size();
	}

	public Object getItem(int position)
	{
		return select.appList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses a recycled TextView. Every attribute is set again below because a reused cell
		// keeps the previous entry's text, icon and background.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(select);
		AppEntry entry = (AppEntry) getItem(position);
		cell.setText(entry.label);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setMaxLines(2);
		Drawable icon;
		try
		{
			icon = select.packageManager.getActivityIcon(new ComponentName(entry.packageName, entry.activityName));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			icon = select.packageManager.getDefaultActivityIcon();
		}
		// setCompoundDrawables draws the icon at the bounds given, so the icon gets a fixed square
		// of 48 dp converted to pixels.
		icon.setBounds(0, 0, iconSize, iconSize);
		cell.setCompoundDrawables(null, icon, null, null);
		// The 0 clears a highlight left on a recycled cell.
		cell.setBackgroundColor(select.selection.contains(entry.packageName, entry.activityName) ? CHOSEN_COLOUR : 0);
		return cell;
	}
}
