/*
 * Looks up the labels of the list sources in the string array resource list_sources.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The list sources a menu element offers to fill its items from (variables the app fills).
 */
public class ArgListAdapter
{
	public static String[] getSourceLabels(Resources res)
	{
		return res.getStringArray(R.array.list_sources);
	}
}
