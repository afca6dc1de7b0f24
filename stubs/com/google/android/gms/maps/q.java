package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the maps library's MapsInitializer under its short name: a(Context) is initialize.
 */
public final class q
{
	public static int a(Context context)
	{
		return MapsInitializer.initialize(context);
	}
}
