package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the maps library's CameraUpdateFactory, under its short name: a(CameraPosition) is
 * newCameraPosition.
 */
public final class b
{
	public static CameraUpdate a(CameraPosition position)
	{
		return new CameraUpdate(position);
	}
}
