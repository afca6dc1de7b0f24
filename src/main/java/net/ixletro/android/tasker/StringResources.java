package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

public class StringResources
{
	// a named resource id (R.string.*, R.array.*) gives its text; the app's own hidden numeric ids are not
	// decoded and show as a visible placeholder: #id, followed by the arguments where there are any

	// number of items of each hidden array, as many as its callers index
	private static final SparseIntArray arraySizes = new SparseIntArray();

	private static boolean isNamed(int id)
	{
		return (id >>> 24) != 0;
	}

	public static String getString(Resources res, int id)
	{
		if (isNamed(id))
			return res.getString(id);
		return "#" + id;
	}

	public static String getString(Context context, int id, Object... args)
	{
		if (isNamed(id))
			return args.length == 0 ? context.getString(id) : context.getString(id, args);
		StringBuilder s = new StringBuilder("#").append(id);
		for (Object arg : args)
			s.append(' ').append(arg);
		return s.toString();
	}

	public static String[] getStrings(Resources res, int[] ids)
	{
		String[] strings = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			strings[i] = getString(res, ids[i]);
		return strings;
	}

	public static String[] getStringArray(Context context, int id)
	{
		if (isNamed(id))
			return context.getResources().getStringArray(id);
		String[] items = new String[arraySizes.get(id)];
		for (int i = 0; i < items.length; i++)
			items[i] = "#" + id + "." + i;
		return items;
	}

	// the strings again after another app changed (a language pack): the app's language applied anew
	public static void reload(Context context)
	{
		LocaleHelper.apply(context);
	}
}
