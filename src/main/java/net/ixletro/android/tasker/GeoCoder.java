/*
 * Looks up typed addresses with the platform geocoder and returns the chosen place's coordinates.
 * search starts the lookup by one of two paths, and both end in showResults on the UI thread.
 * showResults refills the list and keeps addresses in the same order, so a tapped row's position
 * indexes the Address whose latitude and longitude onItemClick returns.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address search for LocSelect: the user types an address, the device's geocoder
 * (android.location.Geocoder) lists the places that match it, and the place tapped comes back as
 * the doubles "lat" and "lng" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class GeoCoder extends MyActivity implements AdapterView.OnItemClickListener
{
	private static final int MAX_RESULTS = 10;

	Geocoder geocoder;
	private EditText addressEdit;
	private ArrayAdapter<String> adapter;
	/**
	 * Always parallel to the adapter's rows, because showResults replaces both together.
	 */
	private List<Address> addresses = new ArrayList<Address>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so leaving without a pick reports cancelled.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.geocoder);
		setTitle(R.string.geocoder_title);
		addressEdit = (EditText) findViewById(R.id.address_text);
		ListView list = (ListView) findViewById(R.id.address_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(new SearchClickListener(this));
		geocoder = new Geocoder(this);
	}

	// looks up the typed address; the places found arrive in showResults
	void search()
	{
		String text = Utils.getText(addressEdit).trim();
		// Blank input starts no lookup.
		if (text.length() == 0)
			return;
		// Without a geocoder service on the device a lookup cannot work, so a message is shown
		// instead.
		if (!Geocoder.isPresent()) {
			Utils.showMessageText(this, getString(R.string.geocoder_unavailable));
			return;
		}
		// API 33 added the listener form; the older call blocks and must stay off the UI thread,
		// so it goes through LookupTask.
		if (Build.VERSION.SDK_INT >= 33)
			geocoder.getFromLocationName(text, MAX_RESULTS, new ResultListener(this));
		else
			new LookupTask(this, geocoder).execute(text);
	}

	// null when the lookup failed
	void showResults(List<Address> found)
	{
		adapter.clear();
		// A failed lookup counts as no results, so the list is emptied and the none message shown.
		addresses = found == null ? new ArrayList<Address>() : found;
		for (Address address : addresses)
			adapter.add(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0)
				: address.getLatitude() + ", " + address.getLongitude());
		if (addresses.isEmpty())
			Utils.showMessageText(this, getString(R.string.geocoder_none));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes addresses directly, which holds because each row was added from this
		// list in order.
		Address address = addresses.get(position);
		Intent result = new Intent();
		result.putExtra("lat", address.getLatitude());
		result.putExtra("lng", address.getLongitude());
		setResult(RESULT_OK, result);
		finish();
	}

	static class SearchClickListener implements View.OnClickListener
	{
		private final GeoCoder geoCoder;

		SearchClickListener(GeoCoder geoCoder)
		{
			this.geoCoder = geoCoder;
		}

		public void onClick(View v)
		{
			geoCoder.search();
		}
	}

	// the lookup on API 33 and later: the geocoder calls back, possibly on another thread
	static class ResultListener implements Geocoder.GeocodeListener
	{
		private final GeoCoder geoCoder;

		ResultListener(GeoCoder geoCoder)
		{
			this.geoCoder = geoCoder;
		}

		public void onGeocode(final List<Address> found)
		{
			// The result is posted to the UI thread, since the adapter may only be changed there.
			geoCoder.runOnUiThread(new Runnable() {
				public void run()
				{
					geoCoder.showResults(found);
				}
			});
		}

		@Override
		public void onError(String message)
		{
			// An error is shown like an empty result.
			Logger.warn("GeoCoder", "lookup failed: " + message);
			geoCoder.runOnUiThread(new Runnable() {
				public void run()
				{
					geoCoder.showResults(null);
				}
			});
		}
	}

	// the lookup before API 33: the geocoder blocks, so it runs in the background
	static class LookupTask extends AsyncTask<String, Void, List<Address>>
	{
		private final GeoCoder geoCoder;
		private final Geocoder geocoder;

		LookupTask(GeoCoder geoCoder, Geocoder geocoder)
		{
			this.geoCoder = geoCoder;
			this.geocoder = geocoder;
		}

		@Override
		protected List<Address> doInBackground(String... text)
		{
			try
			{
				// Runs on a worker thread, where an IOException, e.g. with no network, becomes
				// null.
				return geocoder.getFromLocationName(text[0], MAX_RESULTS);
			}
			catch (IOException e)
			{
				Logger.warn("GeoCoder", "lookup failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Address> found)
		{
			// Runs on the UI thread, so it may update the list directly.
			geoCoder.showResults(found);
		}
	}
}
