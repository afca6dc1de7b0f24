/*
 * Turns resource ids into text, telling platform resource ids from small hidden numbers by their
 * top byte. Hidden ids get a readable placeholder so that screens still show something. Hidden
 * arrays get as many placeholder items as arraySizes records for them, and the static blocks fill
 * those sizes in when the class loads.
 */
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
		// Android resource ids carry their package in the top 8 bits, which is not zero for a real
		// id. The hidden ids here are small numbers such as 74, for which id >>> 24 is 0.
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
		// For example, id 74 with the arguments "a" and 3 gives "#74 a 3".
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
		// Item i shows as #id.i, so array 28, registered with 2 items, gives "#28.0" and "#28.1".
		String[] items = new String[arraySizes.get(id)];
		for (int i = 0; i < items.length; i++)
			items[i] = "#" + id + "." + i;
		return items;
	}

	public static String[] getStringArray(Resources res, int id)
	{
		if (isNamed(id))
			return res.getStringArray(id);
		String[] items = new String[arraySizes.get(id)];
		for (int i = 0; i < items.length; i++)
			items[i] = "#" + id + "." + i;
		return items;
	}

	// the condition editor's compare operators: button labels (88) and chooser items (74), one per CompareOp
	static
	{
		// Sized from CompareOp, so both arrays stay at one item per operator when operators are
		// added.
		arraySizes.put(74, CompareOp.values().length);
		arraySizes.put(88, CompareOp.values().length);
	}

	// hidden arrays of the selectors: 28 the repeat types (TimeSelect), 85 the radius labels (LocSelect, one per loc_radius_values)
	static
	{
		arraySizes.put(28, 2);
		arraySizes.put(85, 10);
	}

	// the hidden arrays of EventEdit: the event priorities 63 (lowest to highest, index-aligned with
	// R.array.event_priority_values)
	static
	{
		arraySizes.put(63, 5);
	}

	// the hidden arrays of the action editor: 1 ringtone types, 5 variable kinds, 11 MIME types
	static
	{
		arraySizes.put(1, 3);
		arraySizes.put(5, 4);
		arraySizes.put(11, 12);
	}

	// the hidden arrays of Settings and HTMLView: languages (39, 57, index-aligned with R.array.languages_short),
	// orientation 22, orientation sensitivity 92, pulldown position 29, cipher names 90 and labels 94, update
	// check interval 31, change tracking 81, guide choice 8 (0 online this time, 1 always online, 2 download)
	static
	{
		arraySizes.put(39, 8);
		arraySizes.put(57, 8);
		arraySizes.put(22, 3);
		arraySizes.put(92, 3);
		arraySizes.put(29, 3);
		arraySizes.put(90, 4);
		arraySizes.put(94, 4);
		arraySizes.put(31, 6);
		arraySizes.put(81, 3);
		arraySizes.put(8, 3);
	}

	// the strings again after another app changed (a language pack): the app's language applied anew
	public static void reload(Context context)
	{
		// Only the locale is applied again; placeholders for hidden ids are built on each call and
		// cache nothing.
		LocaleHelper.apply(context);
	}
}
