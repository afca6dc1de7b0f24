package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's LatLng: a point in degrees.
 */
public final class LatLng
{
	public final double latitude;
	public final double longitude;

	/**
	 * Unlike the library's LatLng, latitude is not clamped and longitude is not wrapped.
	 */
	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
