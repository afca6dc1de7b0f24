/*
 * Type-checks one bundle value against an expected class before a caller casts it.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Reads a value of a bundle (a plugin's result) that must have a given class; a value of another
 * class is logged and taken as absent.
 */
public class BundleCompat
{
	// null when the key is missing or holds another class
	public static Object getTyped(Bundle bundle, String key, Class expected, String where)
	{
		Object value = bundle.get(key);
		// A missing key gives null without a warning; only a present value of the wrong class is
		// logged, with where naming the caller's context.
		if (value != null && !expected.isInstance(value)) {
			Logger.warn("BundleCompat", where + ": " + key + ": expected " + expected.getName() + ", got "
				+ value.getClass().getName());
			return null;
		}
		return value;
	}
}
