/*
 * Checks the GeoCoder activity: an address search goes to a Robolectric-shadowed geocoder, the
 * matches fill a list, and tapping one returns its latitude and longitude as the lat and lng
 * doubles of the result. The matches reach the list only after the main looper is idled, so the
 * lookup's result is posted rather than shown inline.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeoCoderTest
{
	@Test
	public void theTappedPlaceComesBackAsCoordinates()
	{
		GeoCoder geo = Robolectric.buildActivity(GeoCoder.class).setup().get();
		Address place = new Address(Locale.UK);
		place.setAddressLine(0, "10 Downing Street, London");
		place.setLatitude(51.5034);
		place.setLongitude(-0.1276);
		// geo.geocoder is read directly, so the field must stay reachable from tests. From this
		// point every lookup answers with this one address, whatever text is typed.
		shadowOf(geo.geocoder).setFromLocation(Arrays.asList(place));
		((EditText) geo.findViewById(R.id.address_text)).setText("Downing Street");
		geo.findViewById(R.id.search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = geo.findViewById(R.id.address_list);
		assertEquals(1, list.getCount());
		assertEquals("10 Downing Street, London", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(geo).getResultCode());
		// A delta of 0 means the coordinates must come back exactly as set, with no rounding.
		assertEquals(51.5034, shadowOf(geo).getResultIntent().getDoubleExtra("lat", 0), 0);
		assertEquals(-0.1276, shadowOf(geo).getResultIntent().getDoubleExtra("lng", 0), 0);
	}

	@Test
	public void anEmptyAddressLooksNothingUp()
	{
		GeoCoder geo = Robolectric.buildActivity(GeoCoder.class).setup().get();
		geo.findViewById(R.id.search_button).performClick();
		// Nothing is idled here, so this checks the list right after the click, with no text
		// typed.
		assertEquals(0, ((ListView) geo.findViewById(R.id.address_list)).getCount());
		assertFalse(geo.isFinishing());
	}
}
