package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's LatLng (a point in degrees), under the short field names the app
 * reads: a = latitude, b = longitude.
 */
public final class LatLng
{
	public final double a;
	public final double b;

	public LatLng(double latitude, double longitude)
	{
		a = latitude;
		b = longitude;
	}
}
