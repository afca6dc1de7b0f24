package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's CameraPosition: where the camera looks (target) and its zoom
 * level. Made by the builder model.c.
 */
public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
