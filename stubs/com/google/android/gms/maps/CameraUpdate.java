package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the maps library's CameraUpdate: a camera move, made by b.a(CameraPosition) and
 * applied by c.a(CameraUpdate).
 */
public final class CameraUpdate
{
	final CameraPosition position;

	CameraUpdate(CameraPosition position)
	{
		this.position = position;
	}
}
