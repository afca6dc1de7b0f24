/*
 * Creates a map view's map from the saved state, before the view is used.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;

/**
 * Map view set-up for the app's screens that show a map.
 */
public class MyMapView
{
	// creates the view's map (the map view's onCreate), with the camera it saved when there is a state
	public static void initMap(MapView view, Activity activity, Bundle savedInstanceState)
	{
		// The state is null on a fresh start, and the view then begins with no saved camera.
		view.onCreate(savedInstanceState);
	}
}
