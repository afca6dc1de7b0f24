package net.ixletro.android.tasker;

import android.content.res.Resources;

public class StringResources
{
	// a named resource id (R.string.*) gives its text; the app's own hidden numeric ids are not
	// decoded and show as a visible placeholder

	public static String getString(Resources res, int id)
	{
		if ((id >>> 24) != 0)
			return res.getString(id);
		return "#" + id;
	}

	public static String[] getStrings(Resources res, int[] ids)
	{
		String[] strings = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			strings[i] = getString(res, ids[i]);
		return strings;
	}
}
