/*
 * Holds the location context's settings and saves and restores them through BundleReader fields.
 * It decides from each location fix whether the context is active. update is the entry point for
 * fixes: it calls matches, which first filters by provider and then compares distance with the
 * radius, and records the outcome through the ProfileContext active flag. parse, makeLatLng and
 * the provider helpers are static aids for editors and other callers.
 */
package net.ixletro.android.tasker;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.content.Context;

/**
 * The location context of a profile (slot 3): a point (latitude, longitude), a radius in metres
 * around it, which providers give the fixes (GPS, network) and an optional name. A latitude and
 * longitude of 0 mean no point yet.
 */
public class LatLongUtil extends ProfileContext
{
	private double lat = 0;
	private double lng = 0;
	private float radius = 30;
	private boolean gps = false;
	private boolean net = true;
	private String name = null;

	public LatLongUtil()
	{
		super(3);
	}

	public LatLongUtil(BundleReader r)
	{
		super(3);
		// Coordinates and radius are stored as strings (see pack) and parsed back here. A missing
		// or malformed value makes the parse throw, so the bundle must come from pack.
		lat = Double.parseDouble(r.getString("lat"));
		lng = Double.parseDouble(r.getString("lng"));
		radius = Float.parseFloat(r.getString("rad"));
		gps = r.getBoolean("gps", false);
		net = r.getBoolean("net", false);
		name = r.getString("name");
	}

	@Override
	public BundleReader pack(int flags)
	{
		// String.valueOf on a double keeps enough digits for the parse in the constructor to give
		// back the same value.
		return new BundleReader().put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng))
			.put("rad", String.valueOf(radius)).put("gps", gps).put("net", net).put("name", name);
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	public float getRadius()
	{
		return radius;
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
	}

	public boolean usesGps()
	{
		return gps;
	}

	public void setGps(boolean gps)
	{
		this.gps = gps;
	}

	public boolean usesNet()
	{
		return net;
	}

	public void setNet(boolean net)
	{
		this.net = net;
	}

	public boolean hasName()
	{
		return !TextUtils.isEmpty(name);
	}

	public String getName()
	{
		return name;
	}

	// a provider, a point on the globe other than (0, 0), and a radius
	public boolean isValid()
	{
		// Example: network on and radius 30 at (51.5, -0.12) is valid. (0, 0) is not valid,
		// because it means no point has been set.
		return (gps || net) && radius > 0
			&& lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && (lat != 0 || lng != 0);
	}

	/**
	 * Whether a fix (point, accuracy in metres, provider) lies within the radius: its distance
	 * from the point, less its accuracy, is at most the radius. A GPS fix counts when the context
	 * uses GPS; a network fix when it uses the network, or uses GPS while GPS is off.
	 */
	public boolean matches(double fixLat, double fixLng, float accuracy, String provider, boolean gpsEnabled)
	{
		boolean fromGps = LocationManager.GPS_PROVIDER.equals(provider);
		// Any provider other than GPS is treated as the network. Example: a network fix with net
		// false and gps true passes while GPS is switched off, and is rejected while GPS is on.
		if (fromGps ? !gps : !(net || gps && !gpsEnabled))
			return false;
		float[] distance = new float[1];
		Location.distanceBetween(lat, lng, fixLat, fixLng, distance);
		// The accuracy is subtracted from the distance. Example: a fix 100 m away with 80 m
		// accuracy counts for a 30 m radius, since 100 - 80 = 20 <= 30.
		return distance[0] - accuracy <= radius;
	}

	/**
	 * Reads "latitude,longitude" (spaces allowed around the comma) into {lat, lng}; null when the
	 * text is not two numbers in range.
	 */
	public static double[] parse(String text)
	{
		// Example: "51.5, -0.12" splits into two parts that trim and parse. "51.5,-0.12,3" has
		// three parts and gives null, and so does "51.5," because split drops the trailing empty
		// part.
		String[] parts = text.split(",");
		if (parts.length != 2)
			return null;
		try {
			double la = Double.parseDouble(parts[0].trim());
			double lo = Double.parseDouble(parts[1].trim());
			// Out-of-range values give null rather than being clamped. A parsed NaN fails every
			// comparison, so it also gives null.
			return la >= -90 && la <= 90 && lo >= -180 && lo <= 180 ? new double[] { la, lo } : null;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isProviderEnabled(LocationManager manager, String provider)
	{
		return manager.isProviderEnabled(provider);
	}

	public static com.google.android.gms.maps.model.LatLng makeLatLng(double lat, double lng)
	{
		return new com.google.android.gms.maps.model.LatLng(lat, lng);
	}

	// the user has location on (any provider)
	public static boolean isLocationEnabled(Context context)
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without a LocationManager the answer is false.
		return manager != null && manager.isLocationEnabled();
	}

	// marks the context active when the fix lies within the radius (see matches); tells whether that changed
	public boolean update(double fixLat, double fixLng, float accuracy, String provider, boolean gpsEnabled)
	{
		boolean holds = matches(fixLat, fixLng, accuracy, provider, gpsEnabled);
		// changed is computed before setActive, so the caller learns of a transition (entering or
		// leaving the area), not just the current state.
		boolean changed = holds != isActive();
		setActive(holds);
		return changed;
	}
}
