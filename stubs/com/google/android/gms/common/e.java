package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check (GooglePlayServicesUtil) under its short name:
 * a(Context) is isGooglePlayServicesAvailable. The placeholder map needs no services, so it is
 * always available (0).
 */
public final class e
{
	public static int a(Context context)
	{
		return 0;
	}
}
