/*
 * Writes a fix as five comma-separated fields and parses the same form back. Only provider,
 * position, accuracy and time survive the round trip.
 */
package net.ixletro.android.tasker;

import android.location.Location;

// a location fix as text for the preferences: provider, latitude, longitude, accuracy, time
public class LocationCodec
{
	public static String toPrefString(Location location)
	{
		return location.getProvider() + "," + location.getLatitude() + "," + location.getLongitude() + ","
			+ location.getAccuracy() + "," + location.getTime();
	}

	// null when the text is not a fix written by toPrefString
	public static Location fromString(String text)
	{
		// Null text, or a provider name containing a comma, gives a field count other than five
		// and so null.
		String[] parts = text == null ? new String[0] : text.split(",");
		if (parts.length != 5)
			return null;
		// Any field that is not a number makes the whole read return null, never a partly filled
		// fix.
		try {
			Location location = new Location(parts[0]);
			location.setLatitude(Double.parseDouble(parts[1]));
			location.setLongitude(Double.parseDouble(parts[2]));
			location.setAccuracy(Float.parseFloat(parts[3]));
			location.setTime(Long.parseLong(parts[4]));
			return location;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
