package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the maps library's CameraUpdateFactory.
 */
public final class CameraUpdateFactory
{
	public static CameraUpdate newCameraPosition(CameraPosition position)
	{
		return new CameraUpdate(position);
	}
}
