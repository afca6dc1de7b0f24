/*
 * Turns two layer switches into one of the four map type constants the maps library uses.
 */
package net.ixletro.android.tasker;

import com.google.android.gms.maps.GoogleMap;

/**
 * The maps library's map type for the layers shown: the plain map, the satellite images, both
 * (hybrid) or neither.
 */
public class MapCameraFactory
{
	public static int mapType(boolean showMap, boolean showSatellite)
	{
		// With the map shown, satellite images make it hybrid, so (true, false) gives NORMAL; with
		// neither layer, (false, false) gives NONE, an empty map.
		if (showMap)
			return showSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
		return showSatellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NONE;
	}
}
