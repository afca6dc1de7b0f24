package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the maps library's CameraUpdate: a camera move, made by CameraUpdateFactory and
 * applied by the map (moveCamera).
 */
public final class CameraUpdate
{
	final CameraPosition position;

	CameraUpdate(CameraPosition position)
	{
		this.position = position;
	}
}
