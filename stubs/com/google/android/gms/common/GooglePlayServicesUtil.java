package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check: the placeholder map needs no services, so
 * isGooglePlayServicesAvailable always answers available (0).
 */
public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// The context is ignored; the library's check can also return error codes.
		return 0;
	}
}
