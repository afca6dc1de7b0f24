package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the maps library's MapView. It draws a plain placeholder: a background in the colour
 * of the map type, the camera's target and zoom as text, and the markers with their circles (Web
 * Mercator around the camera). A tap or a long press gives its point to the map's listeners; a drag
 * moves the camera.
 */
public class MapView extends FrameLayout
{
	private static final String STATE_KEY = "MapView";

	private final GoogleMap map = new GoogleMap(this);
	private final GestureDetector gestures;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context)
	{
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new Gestures());
	}

	/**
	 * Never null here, whereas the library's deprecated getMap can return null when the map is not
	 * ready.
	 */
	public GoogleMap getMap()
	{
		return map;
	}

	// takes the camera and map type from the state onSaveInstanceState saved, if any
	public void onCreate(Bundle state)
	{
		Bundle saved = state == null ? null : state.getBundle(STATE_KEY);
		if (saved != null) {
			map.setMapType(saved.getInt("type"));
			moveTo(new LatLng(saved.getDouble("lat"), saved.getDouble("lng")), saved.getFloat("zoom"));
		}
	}

	public void onResume()
	{
		invalidate();
	}

	/**
	 * Empty, as is onLowMemory, while the library's MapView does its own work on these lifecycle
	 * calls forwarded from the activity.
	 */
	public void onPause()
	{
	}

	public void onDestroy()
	{
		map.markers.clear();
		map.clickListener = null;
		map.longClickListener = null;
	}

	public void onLowMemory()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
		Bundle state = new Bundle();
		state.putInt("type", map.getMapType());
		state.putDouble("lat", map.camera.target.latitude);
		state.putDouble("lng", map.camera.target.longitude);
		state.putFloat("zoom", map.camera.zoom);
		outState.putBundle(STATE_KEY, state);
	}

	private void moveTo(LatLng target, float zoom)
	{
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(target).zoom(zoom).build()));
	}

	// the world's width in pixels at the camera's zoom
	private double worldSize()
	{
		return 256 * Math.pow(2, map.camera.zoom) * getResources().getDisplayMetrics().density;
	}

	private static double worldX(double lng, double size)
	{
		return (lng + 180) / 360 * size;
	}

	private static double worldY(double lat, double size)
	{
		double phi = Math.toRadians(Math.max(-85, Math.min(85, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size;
	}

	private float screenX(LatLng point)
	{
		double size = worldSize();
		return (float) (worldX(point.longitude, size) - worldX(map.camera.target.longitude, size) + getWidth() / 2.0);
	}

	private float screenY(LatLng point)
	{
		double size = worldSize();
		return (float) (worldY(point.latitude, size) - worldY(map.camera.target.latitude, size) + getHeight() / 2.0);
	}

	LatLng pointAt(float x, float y)
	{
		double size = worldSize();
		double wx = worldX(map.camera.target.longitude, size) + x - getWidth() / 2.0;
		double wy = worldY(map.camera.target.latitude, size) + y - getHeight() / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new LatLng(lat, wx / size * 360 - 180);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int type = map.getMapType();
		canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? 0xff2e4a2e
			: type == GoogleMap.MAP_TYPE_NONE ? Color.LTGRAY : 0xfff2efe9);
		float density = getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * density);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID
			? Color.WHITE : Color.DKGRAY);
		canvas.drawText(String.format("%.5f, %.5f  zoom %.0f", map.camera.target.latitude, map.camera.target.longitude, map.camera.zoom),
			8 * density, getHeight() - 8 * density, paint);
		double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(map.camera.target.latitude))
			/ Math.pow(2, map.camera.zoom) / density;
		for (GoogleMap.Marker marker : map.markers) {
			if (!marker.visible)
				continue;
			float x = screenX(marker.position), y = screenY(marker.position);
			paint.setColor(marker.colour);
			paint.setAlpha(60);
			canvas.drawCircle(x, y, (float) (marker.radius / metresPerPixel), paint);
			paint.setAlpha(255);
			canvas.drawCircle(x, y, 6 * density, paint);
			if (marker.title != null)
				canvas.drawText(marker.title, x + 8 * density, y - 8 * density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestures.onTouchEvent(event);
	}

	/**
	 * Only taps, long presses and drags are handled; the library's pinch and double-tap zoom have
	 * no counterpart here, so zoom changes only through moveCamera or restored state.
	 */
	private class Gestures extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (map.clickListener != null)
				map.clickListener.onMapClick(pointAt(e.getX(), e.getY()));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (map.longClickListener != null)
				map.longClickListener.onMapLongClick(pointAt(e.getX(), e.getY()));
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
		{
			moveTo(pointAt(getWidth() / 2.0f + dx, getHeight() / 2.0f + dy), map.camera.zoom);
			return true;
		}
	}
}
