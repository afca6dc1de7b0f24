/*
 * Holds one location's position and radius and mirrors them onto a map marker. draw() creates the
 * marker, and after that setPosition, setCenter and setRadius update both the fields and the
 * marker through refresh(). Before draw(), the setters only change the fields, which draw() then
 * uses.
 */
package net.ixletro.android.tasker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * The marker and radius circle of one location on the map of LocSelect: the location being edited
 * (MODE_DEFAULT, shown once show() is called) or another saved location (MODE_SAVED, drawn in
 * another colour with its name).
 */
public class MarkerOverlay
{
	static final int MODE_DEFAULT = 0;
	static final int MODE_SAVED = 1;

	private static final int COLOUR_DEFAULT = 0xffd32f2f;
	private static final int COLOUR_SAVED = 0xff1976d2;

	private LatLng position;
	private float radius;
	private final int mode;
	private final String name;
	/**
	 * Null until draw(); refresh() leaves the map alone while it is null.
	 */
	private GoogleMap.Marker marker = null;

	MarkerOverlay(LatLng position, float radius, int mode, String name)
	{
		this.position = position;
		this.radius = radius;
		this.mode = mode;
		this.name = name;
	}

	void draw(GoogleMap map)
	{
		marker = map.addMarker(position, radius, name, mode == MODE_SAVED ? COLOUR_SAVED : COLOUR_DEFAULT);
		// A default marker stays hidden until show() is called, while a saved one is visible at
		// once.
		marker.setVisible(mode == MODE_SAVED);
	}

	void show()
	{
		marker.setVisible(true);
	}

	// puts the current position and radius on the map
	void refresh()
	{
		if (marker != null) {
			marker.setPosition(position);
			marker.setRadius(radius);
		}
	}

	void setPosition(double lat, double lng)
	{
		// Wraps the coordinates so the marker is updated by the same path as setCenter.
		setCenter(new LatLng(lat, lng));
	}

	void setCenter(LatLng position)
	{
		this.position = position;
		refresh();
	}

	void setRadius(float radius)
	{
		this.radius = radius;
		refresh();
	}
}
