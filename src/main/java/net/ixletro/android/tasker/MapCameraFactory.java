package net.ixletro.android.tasker;

/**
 * The maps library's map type for the layers shown: the plain map (1), the satellite images (2),
 * both (4, hybrid) or neither (0).
 */
public class MapCameraFactory
{
	public static int createUpdate(boolean showMap, boolean showSatellite)
	{
		if (showMap)
			return showSatellite ? 4 : 1;
		return showSatellite ? 2 : 0;
	}
}
