/*
 * Checks LocSelect, where a point and radius are picked. A LatLongUtil goes in packed as the
 * scntxt bundle and comes back the same way when Back is pressed. Location is turned on for the
 * network provider before each test, so a fix simulated on the shadow LocationManager reaches the
 * screen once the main looper is idled. Other tests cover the address search through GeoCoder,
 * refusing to close with no point, and closing when there is no location service. They also cover
 * keeping the other locations passed in olcntxt across recreation.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocSelectTest
{
	private ShadowLocationManager locations;

	@Before
	public void locationOn()
	{
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// Both switches are set: the overall location setting and the network provider itself.
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private static LocSelect open(LatLongUtil loc)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocSelect.class);
		if (loc != null)
			intent.putExtra("scntxt", loc.pack(0).toBundle());
		return Robolectric.buildActivity(LocSelect.class, intent).setup().get();
	}

	private static LatLongUtil back(LocSelect select)
	{
		// Back is sent through onKeyDown rather than onBackPressed, so the key handler is the path
		// that saves the result.
		select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		return new LatLongUtil(new BundleReader(shadowOf(select).getResultIntent().getBundleExtra("scntxt")));
	}

	@Test
	public void aLocationContextComesBackUnchanged()
	{
		// The values go in as strings, rad included. The round trip is compared as packed text, so
		// every field, including the name, must survive it.
		LatLongUtil office = new LatLongUtil(new BundleReader().put("lat", "51.5074").put("lng", "-0.1278")
			.put("rad", "500.0").put("gps", false).put("net", true).put("name", "Office"));
		LocSelect select = open(office);
		assertEquals("Office", select.getActionBar().getSubtitle());
		assertEquals(office.pack(0).toText(0), back(select).pack(0).toText(0));
	}

	@Test
	public void aNetworkFixFillsTheLocationAndARadiusToMatchItsAccuracy()
	{
		LocSelect select = open(null);
		((ToggleButton) select.findViewById(R.id.button_net)).setChecked(true);
		// With the network toggle on, menu item 9 makes the screen take the simulated network fix
		// below.
		shadowOf(select).clickMenuItem(9);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		fix.setAccuracy(150);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("48.8584", ((EditText) select.findViewById(R.id.text_lat)).getText().toString());
		LatLongUtil loc = back(select);
		assertEquals(48.8584, loc.getLat(), 0);
		assertEquals(2.2945, loc.getLng(), 0);
		// at least twice the accuracy, and at least 200
		assertEquals(500, loc.getRadius(), 0);
		assertTrue(loc.usesNet());
	}

	@Test
	public void anAddressFoundComesIntoTheFields()
	{
		LocSelect select = open(null);
		shadowOf(select).clickMenuItem(16);
		// Menu item 16 starts GeoCoder for result, and the reply is fed back with the lat and lng
		// doubles GeoCoder returns.
		Intent started = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(GeoCoder.class.getName(), started.getComponent().getClassName());
		shadowOf(select).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("lat", 40.6892).putExtra("lng", -74.0445));
		// The doubles are shown as text exactly as given, with no padding or rounding.
		assertEquals("40.6892", ((EditText) select.findViewById(R.id.text_lat)).getText().toString());
		assertEquals("-74.0445", ((EditText) select.findViewById(R.id.text_lng)).getText().toString());
	}

	@Test
	public void noPointIsRefused()
	{
		LocSelect select = open(null);
		select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(select.isFinishing());
	}

	@Test
	public void withoutALocationManagerTheScreenClosesAndIsDestroyed()
	{
		ActivityController<LocSelect> controller = Robolectric.buildActivity(LocSelect.class,
			new Intent(RuntimeEnvironment.getApplication(), LocSelect.class));
		// The location service is removed from this activity's own base context before create, so
		// only this activity sees it missing.
		Shadow.<ShadowContextImpl>extract(controller.get().getBaseContext()).removeSystemService(Context.LOCATION_SERVICE);
		controller.create();
		assertTrue(controller.get().isFinishing());
		// The screen finished during create, and destroy must still run afterwards without
		// throwing.
		controller.destroy();
	}

	@Test
	public void theOtherLocationsStayOnTheMapWhenTheScreenIsRecreated()
	{
		LatLongUtil home = new LatLongUtil(new BundleReader().put("lat", "51.5").put("lng", "-0.12")
			.put("rad", "200.0").put("name", "Home"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocSelect.class)
			.putStringArrayListExtra("olcntxt", new ArrayList<>(Arrays.asList(home.pack(0).toText(0))));
		ActivityController<LocSelect> controller = Robolectric.buildActivity(LocSelect.class, intent).setup();
		controller.recreate();
		// RecordingCanvas keeps the text drawn on it. The map must still draw Home after recreate,
		// so the other locations survive recreation.
		RecordingCanvas canvas = new RecordingCanvas(400, 400);
		controller.get().mapView.draw(canvas);
		assertTrue(canvas.texts.contains("Home"));
	}
}
