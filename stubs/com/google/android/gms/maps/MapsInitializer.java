package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the maps library's MapsInitializer: the placeholder map needs no set-up, so
 * initialize always succeeds (0).
 */
public final class MapsInitializer
{
	/**
	 * The context is ignored; the library's initialize can return an error code instead.
	 */
	public static int initialize(Context context)
	{
		return 0;
	}
}
