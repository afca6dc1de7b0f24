package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps library's GoogleMap. It keeps the camera position, the map type and the
 * markers (each with a circle around it), and its MapView draws them on a plain placeholder.
 * The listeners get the point of a tap and of a long press.
 */
public final class GoogleMap
{
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng point);
	}

	// a marker with a circle of a radius in metres around it
	public final class Marker
	{
		LatLng position;
		float radius;
		final String title;
		final int colour;
		boolean visible = true;

		Marker(LatLng position, float radius, String title, int colour)
		{
			this.position = position;
			this.radius = radius;
			this.title = title;
			this.colour = colour;
		}

		public void setPosition(LatLng position)
		{
			this.position = position;
			view.invalidate();
		}

		public void setRadius(float radius)
		{
			this.radius = radius;
			view.invalidate();
		}

		public void setVisible(boolean visible)
		{
			this.visible = visible;
			view.invalidate();
		}
	}

	private final MapView view;
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
	private int mapType = MAP_TYPE_NORMAL;
	OnMapClickListener clickListener = null;
	OnMapLongClickListener longClickListener = null;
	final List<Marker> markers = new ArrayList<>();

	GoogleMap(MapView view)
	{
		this.view = view;
	}

	public int getMapType()
	{
		return mapType;
	}

	public void setMapType(int type)
	{
		mapType = type;
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.position;
		view.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		clickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		longClickListener = listener;
	}

	/**
	 * The library's addMarker takes MarkerOptions and draws no circle; radius and colour belong to
	 * this stub's own Marker, not the library's model.Marker.
	 */
	public Marker addMarker(LatLng position, float radius, String title, int colour)
	{
		Marker marker = new Marker(position, radius, title, colour);
		markers.add(marker);
		view.invalidate();
		return marker;
	}
}
