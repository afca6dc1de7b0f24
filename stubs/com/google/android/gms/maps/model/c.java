package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's CameraPosition.Builder, under its short name: a(LatLng) sets the
 * target, a(float) the zoom, a() builds the position.
 */
public final class c
{
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2.0f;

	public c a(LatLng target)
	{
		this.target = target;
		return this;
	}

	public c a(float zoom)
	{
		this.zoom = zoom;
		return this;
	}

	public CameraPosition a()
	{
		return new CameraPosition(target, zoom);
	}
}
