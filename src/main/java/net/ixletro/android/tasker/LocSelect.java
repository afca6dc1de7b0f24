/*
 * Lets the user pick a map point and a radius, then returns them to the caller packed under
 * "scntxt". onCreate builds the location being edited from intent extras ("scntxt", "olcntxt") or
 * from saved state ("tloc", "oloc") and copies it into the toggles, coordinate fields and radius
 * spinner. The map, its main marker and the markers for other saved locations are created in the
 * first onResume that gets a map. Coordinates can come from typing, a long press, the geocoder
 * screen, or GPS and network fixes that onLocationChanged gathers until a per-provider fix count
 * is met. Back or home runs validateAndStore and returns the result only when it is valid; the
 * cancel item finishes with the cancel result set at the start of onCreate.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Registered as the LocationListener for both providers, so fixes from GPS and network arrive at
 * onLocationChanged on the same object.
 */
public class LocSelect extends MyActivity implements LocationListener {

    /**
     * Request code for the GeoCoder screen; onActivityResult reads coordinates only for this code.
     */
    private static final int REQ_CODE_GEO = 1;
    /**
     * Indexes into fixCounts and minFixCounts: GPS is slot 0 and network is slot 1.
     */
    private static final int OPT_NET  = 1;
    private static final int OPT_GPS  = 0;

	/**
	 * Non-improving fixes each provider needs before locating stops. Network needs 0, so its first
	 * fix qualifies; GPS needs 3.
	 */
	private static final int[] minFixCounts = { 3, 0 };

	private static final String TAG = "LocSelect";

	private static final int RES_OK = Activity.RESULT_OK;
	private static final int RES_CANCEL = Activity.RESULT_CANCELED;

	LocationManager locationManager;

	/**
	 * Most accurate fix of the current run (lowest accuracy value). Cleared when a new run starts.
	 */
	private Location lastLocation = null;
	/**
	 * Set by setLocating, so that stopLocating and onPause turn the location action off only after
	 * it was turned on.
	 */
	private boolean locating = false;

	/**
	 * Providers registered in the current run. When it is empty the menu offers get-location,
	 * otherwise stop-location.
	 */
	private Set activeProviders = new HashSet();
	
	/**
	 * Per-provider count of fixes that did not replace lastLocation, reset at the start of each
	 * run.
	 */
	private int[] fixCounts = new int[2];
	
	private ToggleButton gpsToggle, netToggle;
	private Spinner radiusSpinner;

	private static final int MENU_HELP   = 3;
	private static final int MENU_HELP_THIS = 4;
	private static final int MENU_LOCATION_SETTINGS = 6;
	private static final int MENU_HELP_OFFLINE = 7;
	private static final int MENU_CANCEL = 8;
	private static final int MENU_GET_LOCATION = 9;
	private static final int MENU_STOP_LOCATION = 11;
	
	private static final int MENU_SHOW_1 = 12;
	private static final int MENU_SHOW_2 = 13;
	private static final int MENU_SHOW_3 = 14;
	private static final int MENU_SHOW_4 = 15;

	private static final int MENU_GEOCODE = 16;

	/**
	 * Set after the first successful map setup in onResume. A failed setup leaves it false, so the
	 * next resume tries again.
	 */
	private boolean mapReady = false;
	
	/**
	 * Other locations drawn as saved markers; each element is a LatLongUtil.
	 */
	private Set savedLocations = new HashSet();  // <LatLongUtil>

	private Resources resources;

    /**
     * The location being edited. It is built in onCreate and filled from the UI by
     * validateAndStore.
     */
    private LatLongUtil locationSpec = null;

    EditText latEdit, lngEdit;

	MapView mapView;
	/**
	 * Main marker; null until onResume has set up the map.
	 */
	MarkerOverlay overlay;
    private TextView mapErrorView;
	
	/**
	 * An index of -1 means the spinner's current selection. The result is the integer at that
	 * index of loc_radius_values, or -1 when the spinner has no selection.
	 */
	float getRadius(int spinnerIndex) {
		float r;
		if (spinnerIndex == -1)
			spinnerIndex = radiusSpinner.getSelectedItemPosition();

        if (spinnerIndex == -1) {
            Logger.warn(TAG, "getRadius: selected radius index -1");
            r = -1;
        }
		else {
            int [] radii = resources.getIntArray(R.array.loc_radius_values);
            r = radii[spinnerIndex];
        }

		return r;
	}

	/**
	 * An empty string counts as 0.0, so ("51.5", "") gives (51.5, 0.0). The result is null when
	 * either non-empty string fails Utils.parseDouble.
	 */
	private static LatLng parseLatLng(String slat, String slng) {
		LatLng ll = null;
		Double lat = TextUtils.isEmpty(slat) ? Double.valueOf(0.0) : Utils.parseDouble(slat); 
		if (lat != null) {
			Double lng = TextUtils.isEmpty(slng) ? Double.valueOf(0.0) : Utils.parseDouble(slng);
			if (lng != null)
				ll = new LatLng(lat, lng);
		}
		return ll;
	}
	
	/**
	 * A null fix changes nothing. This happens when locating is stopped before any fix arrived.
	 */
	private void updateFromLocation(Location loc) {
		// update UI
		if (loc != null) {
			Utils.showMessage(this, 1787, new Object[]{ Integer.valueOf(new Float(loc.getAccuracy()).intValue()), loc.getProvider() }); 
			overlay.setPosition(loc.getLatitude(), loc.getLongitude());	
            latEdit.setText(String.valueOf(loc.getLatitude()));
            lngEdit.setText(String.valueOf(loc.getLongitude()));

			// set radius to something sensible, given our accuracy
			int [] radii = resources.getIntArray(R.array.loc_radius_values);
			int idx = 0;
			final int minRadius = 200;
			while ((idx < radii.length - 1) && !((radii[idx] >= loc.getAccuracy() * 2.0f) && radii[idx] >= minRadius))
                idx++;
			radiusSpinner.setSelection(idx);
			overlay.setRadius(radii[idx]);
		}
	}

	/**
	 * Moves the marker and writes both fields. The text watchers then move the camera to the new
	 * point.
	 */
	void showLocation(LatLng ll) {
		overlay.setCenter(ll);
		latEdit.setText(String.valueOf(ll.latitude));
		lngEdit.setText(String.valueOf(ll.longitude));
	}

	/**
	 * Does nothing when the view or its map is missing. The camera is always placed at zoom 13.
	 */
	private void moveCamera(LatLng ll, float zoom) {
		if (mapView != null) {
            GoogleMap map = mapView.getMap();
			if (map != null) {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(ll).zoom(13.0f).build()));
			}
		}
	}

	// vibrate on map interaction, if the user allows haptic feedback
	void performHaptic() {
		// Defaults to on when the preference is absent. FLAG_IGNORE_GLOBAL_SETTING makes this
		// preference, not the system setting, decide.
		if (Utils.getPrefs(this).getBoolean("sHapt", true))
			mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	/**
	 * Text that does not parse leaves the camera where it is. Blank fields count as 0.
	 */
	void moveCameraTo(String slat, String slng) {
		LatLng ll = parseLatLng(slat, slng);
		if (ll != null)
			moveCamera(ll, 13.0f);
	}

	/**
	 * Each string is the text form written by onSaveInstanceState or passed by the caller, parsed
	 * through BundleReader. A null list leaves the set unchanged.
	 */
	private void loadSavedLocations(List l) {
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				BundleReader r = new BundleReader((String) l.get(i));
				LatLongUtil ll = new LatLongUtil(r);
				savedLocations.add(ll);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so any finish other than saveAndFinish reports a cancel.
		setResult(RES_CANCEL);
		
		super.onCreate(savedInstanceState);

		resources = getResources();

		locationManager = (LocationManager) SystemServices.get(this, Context.LOCATION_SERVICE, TAG, "onCreate");

		setContentView(R.layout.locselect);

        // Without a location manager the screen closes at once. mapView stays null, which is why
        // onLowMemory and onDestroy check it.
        if (locationManager == null) {
            Utils.showMessage(this, 1871, new Object[0]); 
            finish();
        }
        else {
            mapView = (MapView) findViewById(R.id.mapview);
            mapErrorView = (TextView) findViewById(R.id.maperrorview);

            latEdit = (EditText) findViewById(R.id.text_lat);
            lngEdit = (EditText) findViewById(R.id.text_lng);
            latEdit.setHint(StringResources.getString(this, 1931, new Object[0]));
            lngEdit.setHint(StringResources.getString(this, 1056, new Object[0]));
            latEdit.addTextChangedListener(new LatTextWatcher(this));
            lngEdit.addTextChangedListener(new LngTextWatcher(this));

			radiusSpinner = (Spinner) findViewById(R.id.radius_spinner);
			radiusSpinner.setAdapter(Utils.makeArrayAdapter(this, 85));
			radiusSpinner.setOnItemSelectedListener(new RadiusSelectListener(this));

			List<String> providers = locationManager.getAllProviders();

			gpsToggle = (ToggleButton) findViewById(R.id.button_gps);
            // A provider the device lacks gets a disabled, unchecked toggle. Later code copies the
            // spec's provider flags only into enabled toggles.
            if (!providers.contains(LocationManager.GPS_PROVIDER)) {
                gpsToggle.setChecked(false);
                gpsToggle.setEnabled(false);
            }

			netToggle = (ToggleButton) findViewById(R.id.button_net);
            if (!providers.contains(LocationManager.NETWORK_PROVIDER)) {
                netToggle.setChecked(false);
                netToggle.setEnabled(false);
            }

			Logger.log(TAG, "mapCreate: have resources: " + (resources != null));

			MyMapView.initMap(mapView, this, savedInstanceState);

			Logger.log(TAG, "done map create");

			ActionBarUtil.setup(this, true).setTitle(StringResources.getString(this, 421, new Object[0]));

			if (gpsToggle.getVisibility() == View.GONE && netToggle.getVisibility() == View.GONE) {
				Utils.showMessage(this, 1729, new Object[0]); 
				finish();
			}
			else {
				Bundle locBundle = null;
				List savedLocArray = null;
				// A fresh start reads the caller's extras; recreation reads the keys written by
				// onSaveInstanceState.
				if (savedInstanceState == null) {
					// use starting intent
					Intent startIntent = getIntent();
					
					locBundle = startIntent.getBundleExtra("scntxt");
					savedLocArray = startIntent.getStringArrayListExtra("olcntxt");
				}
				else {
					// restore from bundle

					locBundle = savedInstanceState.getBundle("tloc");
					savedLocArray = savedInstanceState.getStringArrayList("oloc");
				}

				loadSavedLocations(savedLocArray);

                // if there is no task (known loc) create
				locationSpec = locBundle == null ? new LatLongUtil() : new LatLongUtil(new BundleReader(locBundle));

				MapsInitializer.initialize(this);

				// setup ui from locationSpec (task bundle) 

				if (gpsToggle.isEnabled())
					gpsToggle.setChecked(locationSpec.usesGps());

				if (netToggle.isEnabled())
					netToggle.setChecked(locationSpec.usesNet());

				// A latitude of 0.0 is treated as unset, so the fields keep their hints.
				if (locationSpec.getLat() != 0.0d)
					latEdit.setText(String.valueOf(locationSpec.getLat()));

				if (locationSpec.getLat() != 0.0d)
					lngEdit.setText(String.valueOf(locationSpec.getLng()));				

				// The stored radius is cast to int to match the integer radius array, and its
				// index becomes the spinner selection.
				int pos = 
					Utils.indexOf((int) locationSpec.getRadius(), resources.getIntArray(R.array.loc_radius_values));
				
				radiusSpinner.setSelection(pos);

				if (locationSpec.hasName()) {
					ActionBar ab = ActionBarUtil.getBar(this, "LocSelect/setUIFromLoc");
					if (ab != null)
						ab.setSubtitle(locationSpec.getName());
				}
			}
		}
	}

	/**
	 * Runs task action 332 with the on/off flag through ExecuteService, then records the state in
	 * locating.
	 */
	private void setLocating(boolean on) {
		TaskAction action = new TaskAction(332);
		action.setArg(0, on);
		ExecuteService.runActions(this, new TaskAction[]{ action }, TaskerAppWidgetConfigure.getRunPriority(this), true);
		locating = on;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		float acc = loc.getAccuracy();
		String prov = loc.getProvider();

		// Any provider other than GPS is counted in the network slot.
		int provIndex = prov.equals(LocationManager.GPS_PROVIDER) ? OPT_GPS : OPT_NET;

		// if this is a more accurate fix, stash it
		boolean weSetLocation = false;
		// A smaller accuracy value is a better fix. Only fixes that do not replace the best one
		// are counted. For example, GPS fixes of 30, 20, 25, 25 and 40 m: the first two replace,
		// the next three count, and the fifth stops the run with the 20 m fix.
		if (lastLocation == null || acc < lastLocation.getAccuracy()) {
			lastLocation = loc;
			weSetLocation = true;
		}

		// increase count for this provider (if previous wasn't updated)
		if (!weSetLocation) 
			fixCounts[provIndex]++;

		int otherProvIndex = 1 - provIndex;
		
		// stop if minimum fixes from gps (if its active) or net if not
		if (fixCounts[provIndex] >= minFixCounts[provIndex]) {
			// A GPS fix that meets its count always stops the run. A network fix stops it when
			// network is the only active provider or GPS has already met its count.
			if (prov.equals(LocationManager.GPS_PROVIDER) || activeProviders.size() == 1 ||
				(fixCounts[otherProvIndex] >= minFixCounts[otherProvIndex]))
			{
				stopLocating();
				updateFromLocation(lastLocation);
			}
		}		
	}

	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * removeUpdates covers every provider registered with this listener. The menu is rebuilt so
     * stop-location turns back into get-location.
     */
    private void stopLocating() {
		if (locationManager != null)
			locationManager.removeUpdates(this);

        if (activeProviders != null)
            activeProviders.clear();

		if (locating)
			setLocating(false);

		invalidateOptionsMenu();
	}

	/**
	 * Returns false when validation fails, so the screen stays open and the warning from
	 * validateAndStore remains visible.
	 */
	private boolean saveAndFinish() {
		boolean ok = validateAndStore();
		if (ok) {
			Intent intent = new Intent();
			intent.putExtra("scntxt", locationSpec.pack(0).toBundle());
			setResult(RES_OK, intent);
			finish();
		}
		return ok;
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    LocaleUtil.applyLocale(getBaseContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed when saving fails. When it succeeds, finish has already run and false
		// is returned.
		return keyCode == KeyEvent.KEYCODE_BACK ? !saveAndFinish() : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// stopLocating would also turn the action off. After this call locating is false, so the
		// action is not sent twice.
		if (locating)
			setLocating(false);	
		
		stopLocating();

        super.onPause();
		
		mapView.onPause();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
	public void onDestroy() {
		super.onDestroy();

		// mapView is null when onCreate closed the screen for want of a location manager.
		if (mapView != null)
			mapView.onDestroy();

		// Drops view and data references once the screen is gone. DelayedGpsStart checks
		// locationManager for exactly this state.
		locationManager = null;
		lastLocation = null;
		activeProviders = null;
		gpsToggle = null;
		netToggle = null;
		radiusSpinner = null;
		resources = null;
		mapView = null;
		overlay = null;
		savedLocations = null;
		mapErrorView = null;

		latEdit = null;
		lngEdit = null;
		
		locationSpec = null;
	}

	/**
	 * A saved location whose name equals the edited location's name is skipped, so the main marker
	 * is not drawn twice. Unnamed saved locations are always drawn.
	 */
	private void drawSavedLocations() {
        GoogleMap map = mapView.getMap();
		Iterator it = savedLocations.iterator();
		while (it.hasNext()) {
			LatLongUtil llu = (LatLongUtil) it.next();

			// don't draw over current location marker
			if (!locationSpec.hasName() || !llu.hasName() ||
				!locationSpec.getName().equals(llu.getName()))
			{
				String name = llu.hasName() ? llu.getName() : null;
				MarkerOverlay mo  = new MarkerOverlay(LatLongUtil.makeLatLng(llu.getLat(), llu.getLng()),
					                                  llu.getRadius(), MarkerOverlay.MODE_SAVED, 
					                                  name);
				mo.draw(map);
			}
		}		
	}

	@Override
	public void onResume() {
		super.onResume();

		mapView.onResume();
		
		Logger.log(TAG, "onResume: map initialized: " + mapReady);

		if (!mapReady) {
            GoogleMap map = mapView.getMap();

            boolean initialized = false;
			if (map != null) {
				// Starts with the plain map type: map on, satellite off.
				setMapOptions(true, false);
				map.setOnMapClickListener(new MapClickListener(this));
				initialized = true;
			}

			if (!initialized) {
				Logger.log(TAG, "map init failed");
				mapErrorView.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.GONE);

				// Standard Play services result codes: 0 success, 1 missing, 2 update required.
				// Any other code is shown with its number.
				int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				// Play services availability code
				String availDisp = String.valueOf(avail);
				String availMeaning = avail == 0 ? StringResources.getString(this, R.string.button_label_ok, new Object[0])
						                                : (avail == 2 ? 
						                            		StringResources.getString(this, R.string.service_status_update_required, new Object[0]) : 
				                                    	(avail == 1 ? 
				                                				StringResources.getString(this, R.string.service_status_unavailable, new Object[0]) :
				                                				StringResources.getString(this, 1456, new Object[0]) + " " + availDisp));
				mapErrorView.setText(StringResources.getString(this, 1180, new Object[]{ availMeaning }));
			}
			else {
				// Saved markers are drawn before the main overlay, so the main marker is on top.
				drawSavedLocations();

                String name = locationSpec.hasName() ? locationSpec.getName() : null;
                LatLng ll = LatLongUtil.makeLatLng(locationSpec.getLat(), locationSpec.getLng());
				overlay = new MarkerOverlay(ll, locationSpec.getRadius(), MarkerOverlay.MODE_DEFAULT, name);

                overlay.draw(mapView.getMap());
				overlay.show();
				overlay.refresh();

                mapView.getMap().setOnMapLongClickListener(new MapLongClickListener(this));

				// The camera moves only when both coordinates are non-zero; otherwise the map
				// keeps its default view.
				if (locationSpec.getLat() != 0.0 && locationSpec.getLng() != 0.0)
					moveCamera(ll, 13.0f);

				AppUtil.showHint(this, 677);

				mapView.setVisibility(View.VISIBLE);
				mapErrorView.setVisibility(View.GONE);
				Logger.log(TAG, "initialized map OK");
				mapReady = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Missing "lat" or "lng" extras become 0.0.
		if ((requestCode == REQ_CODE_GEO) && (resultCode == RES_OK)) 
			showLocation(LatLongUtil.makeLatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0)));
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean consumed = true;
        switch (item.getItemId()) {
        case android.R.id.home:  // back arrow in action bar under apk icon
            saveAndFinish();
            break;
        case MENU_LOCATION_SETTINGS:
        	Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	// A warning is shown when no settings screen could be started.
        	if (!Utils.startActivitySafe(this, intent))
        		Utils.showWarning(this, 2051, new Object[0]);
            break;
		case MENU_CANCEL:
			finish();
			break;
		case MENU_HELP:
			HTMLView.openInform(this, "index.html");
	        break;
		case MENU_HELP_THIS:
			HTMLView.launch(this, "activity_locselect.html", -1, HelpKind.Inform);
			break;
		case MENU_HELP_OFFLINE:
			HTMLView.openInform(this, "loctears.html");
			break;
        case MENU_GEOCODE:
            // The geocoder opens only when location is switched on.
            if (Utils.isLocationOn(this, -1))
                startActivityForResult(new Intent(this, GeoCoder.class), REQ_CODE_GEO);
			else
				Utils.showError(this, 2070, new Object[0]);
            break;
		case MENU_GET_LOCATION:
		{
			// Only a warning: the run still goes ahead with whichever providers can start.
			if (gpsToggle.isChecked() && !Utils.isLocationOn(this, -1))
				Utils.showError(this, 2081, new Object[0]);
				
			if (locationManager == null) 
				Utils.showWarning(this, 1871, new Object[0]);
			else {
				invalidateOptionsMenu();
	
				// Clears the previous run's state, so the best fix and the counts start over.
				activeProviders.clear();

				lastLocation = null;
				fixCounts[OPT_GPS] = 0;
				fixCounts[OPT_NET] = 0;
	
				if (gpsToggle.isChecked()) {
					boolean gpsDoDelay = false;

                    // When GPS is disabled, action 332 turns location on and registration waits
                    // 800 ms for the provider to come up. GPS is added to activeProviders at once
                    // even when its registration is delayed.
                    if (!LatLongUtil.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
                        setLocating(true);
                        gpsDoDelay = true;
                    }
					
					Runnable startGps = new DelayedGpsStart(this);
					if (gpsDoDelay)
						gpsToggle.postDelayed(startGps, 800);
					else
						startGps.run();

					activeProviders.add(LocationManager.GPS_PROVIDER);
				}
	
				if (netToggle.isChecked()) {
                    // Network is registered only when its provider is enabled and location is on.
                    // Message 916 is shown when network runs without GPS.
                    if (LatLongUtil.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER) &&
						Utils.isLocationOn(this, -1))
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
						if (!activeProviders.contains(LocationManager.GPS_PROVIDER))
							Utils.showMessage(this, 916, new Object[0]);
						activeProviders.add(LocationManager.NETWORK_PROVIDER);
					}
				}
					
				if (activeProviders.size() == 0)
					Utils.showWarning(this, 875, new Object[0]);
			}
			break;
		}
		case MENU_STOP_LOCATION:
			// Applies the best fix gathered so far. If there was none, the UI is unchanged.
			stopLocating();
			updateFromLocation(lastLocation);
			break;
		case MENU_SHOW_1: 
			// MENU_SHOW_1 to MENU_SHOW_4 each switch one layer (map or satellite) and keep the
			// other. Rebuilding the menu swaps each item's label.
			setMapOptions(true, isSatelliteOrHybrid(mapView.getMap()));
			invalidateOptionsMenu();
			break;
		case MENU_SHOW_2: 
			setMapOptions(false, isSatelliteOrHybrid(mapView.getMap()));
			invalidateOptionsMenu();
			break;
		case MENU_SHOW_3: 
			setMapOptions(isNormalOrHybrid(mapView.getMap()), true);
			invalidateOptionsMenu();
			break;
		case MENU_SHOW_4: 
			setMapOptions(isNormalOrHybrid(mapView.getMap()), false);
			invalidateOptionsMenu();
			break;
		default:
			consumed = false;
		}		
		return consumed;
	}

	/**
	 * Coordinates that do not parse and an unselected radius leave the spec's earlier values in
	 * place. LatLongUtil.isValid decides whether the result is accepted.
	 */
	private boolean validateAndStore() {

		// copy from UI into locationSpec
		
		locationSpec.setGps(gpsToggle.isChecked());
		locationSpec.setNet(netToggle.isChecked());

        LatLng ll = parseLatLng(Utils.getText(latEdit), Utils.getText(lngEdit));

		if (ll != null) {
			locationSpec.setLat(ll.latitude);
			locationSpec.setLng(ll.longitude);
		}

		float r = getRadius(-1);

		if (r != -1)
			locationSpec.setRadius(r);

		boolean ok = locationSpec.isValid();
	
		if (!ok) 					
			Utils.showWarning(this, 351, new Object[0]);

		return ok;
	}

	private void setMapOptions(boolean showMap, boolean showSatellite) {
        // MapCameraFactory combines the two flags into one GoogleMap map type.
        mapView.getMap().setMapType(MapCameraFactory.mapType(showMap, showSatellite));
	}

	private static boolean isSatelliteOrHybrid(GoogleMap map) {  
		int selection = map.getMapType();
		return selection == GoogleMap.MAP_TYPE_HYBRID || selection == GoogleMap.MAP_TYPE_SATELLITE;		
	}

	private static boolean isNormalOrHybrid(GoogleMap map) {  
		int selection = map.getMapType();
		return selection == GoogleMap.MAP_TYPE_HYBRID || selection == GoogleMap.MAP_TYPE_NORMAL;		
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt from scratch on each prepare, so only one of get-location and
		// stop-location appears.
		menu.clear();

        if (activeProviders.size() == 0)
			ActionBarUtil.addItem(this, MENU_GET_LOCATION, menu, 2025, R.attr.iconGetLocationAB);
		else
			ActionBarUtil.addItem(this, MENU_STOP_LOCATION, menu, 635, R.attr.iconStopLocationAB);
		
		menu.add(Menu.NONE, MENU_GEOCODE, Menu.NONE, StringResources.getString(this, 88, new Object[0]));

        if (mapView != null) {
            GoogleMap map = mapView.getMap();
            if (map != null) {
                // While the map layer shows, the item turns it off; otherwise the item turns it
                // on. The satellite pair below works the same way.
                if (isNormalOrHybrid(map))
                    menu.add(Menu.NONE, MENU_SHOW_2, Menu.NONE, StringResources.getString(this, 509, new Object[0]));
                else
                    menu.add(Menu.NONE, MENU_SHOW_1, Menu.NONE, StringResources.getString(this, 927, new Object[0]));

                if (isSatelliteOrHybrid(map))
                    menu.add(Menu.NONE, MENU_SHOW_4, Menu.NONE, StringResources.getString(this, 1616, new Object[0]));
                else
                    menu.add(Menu.NONE, MENU_SHOW_3, Menu.NONE, StringResources.getString(this, 1637, new Object[0]));
            }
        }

		ActionBarUtil.addCancelItem(this, MENU_CANCEL, menu);

		menu.add(Menu.NONE, MENU_LOCATION_SETTINGS, Menu.NONE, StringResources.getString(this, 142, new Object[0]));
		menu.add(Menu.NONE, MENU_HELP_OFFLINE, Menu.NONE, StringResources.getString(this, 1291, new Object[0]));
		Utils.addHelpMenuItems(this, menu, MENU_HELP_THIS, MENU_HELP);

    	return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // handle current location on view
        if (validateAndStore()) 					
	    	outState.putBundle("tloc", locationSpec.pack(0).toBundle());

        // the other locations, read back from "oloc" in onCreate
        ArrayList<String> others = new ArrayList<>();
        // Saved locations are stored as text, which loadSavedLocations parses back through
        // BundleReader.
        for (Object llu : savedLocations)
            others.add(((LatLongUtil) llu).pack(0).toText(0));
        outState.putStringArrayList("oloc", others);

        mapView.onSaveInstanceState(outState);
    }

	// moves the camera to the typed coordinates
	static class LatTextWatcher implements TextWatcher {
		final LocSelect select;

		LatTextWatcher(LocSelect select) {
			this.select = select;
		}

		public void afterTextChanged(Editable s) {
			// Reads both fields whichever one changed, so LngTextWatcher reuses this method
			// unchanged.
			select.moveCameraTo(Utils.getText(select.latEdit), Utils.getText(select.lngEdit));
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	static class LngTextWatcher extends LatTextWatcher {
		LngTextWatcher(LocSelect select) {
			super(select);
		}
	}

	// draws the chosen radius around the marker
	static class RadiusSelectListener implements AdapterView.OnItemSelectedListener {
		private final LocSelect select;

		RadiusSelectListener(LocSelect select) {
			this.select = select;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Changes made before the map is set up only touch the spinner. The radius is drawn
			// when onResume creates the overlay from locationSpec.
			if (select.overlay != null)
				select.overlay.setRadius(select.getRadius(position));
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	}

	// starts the GPS updates once the location action has had time to switch GPS on
	static class DelayedGpsStart implements Runnable {
		private final LocSelect select;

		DelayedGpsStart(LocSelect select) {
			this.select = select;
		}

		public void run() {
			// A delayed start that runs after onDestroy finds locationManager null and registers
			// nothing.
			if (select.locationManager != null)
				select.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, select);
		}
	}

	// a tap on the map ends the typing of coordinates
	static class MapClickListener implements GoogleMap.OnMapClickListener {
		private final LocSelect select;

		MapClickListener(LocSelect select) {
			this.select = select;
		}

		/**
		 * The tap point is ignored. Clearing focus and hiding the keyboard end coordinate typing.
		 */
		public void onMapClick(LatLng point) {
			select.latEdit.clearFocus();
			select.lngEdit.clearFocus();
			InputMethodManager imm = (InputMethodManager) select.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(select.mapView.getWindowToken(), 0);
		}
	}

	// a long press puts the location where the finger is
	static class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
		private final LocSelect select;

		MapLongClickListener(LocSelect select) {
			this.select = select;
		}

		public void onMapLongClick(LatLng point) {
			// The pressed point becomes the location through showLocation, which also updates both
			// fields.
			select.performHaptic();
			select.showLocation(point);
		}
	}
}
