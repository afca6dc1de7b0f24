package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's CameraPosition: where the camera looks (target) and its zoom
 * level. Made by its Builder.
 */
public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	/**
	 * The library's constructor also takes tilt and bearing, which this stub does not have.
	 */
	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * Stand-in for the maps library's CameraPosition.Builder: target(LatLng) sets the target,
	 * zoom(float) the zoom, build() builds the position.
	 */
	public static final class Builder
	{
		private LatLng target = new LatLng(0, 0);
		private float zoom = 2.0f;

		public Builder target(LatLng target)
		{
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom)
		{
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build()
		{
			return new CameraPosition(target, zoom);
		}
	}
}
