package net.ixletro.android.tasker;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The packed form of the app's data (tasks, actions, profiles, contexts, scenes...): each data class
 * gives one through pack(flags) and is rebuilt by its constructor from one. It travels as a Bundle
 * (toBundle) in intents and saved state, or as text (toText) in preferences, files and shortcuts.
 * The text is JSON with one [type, value] pair per key.
 */
public class BundleReader
{
	private final Bundle bundle;

	public BundleReader()
	{
		bundle = new Bundle();
	}

	public BundleReader(Bundle bundle)
	{
		this.bundle = bundle;
	}

	public BundleReader(String text)
	{
		Bundle b = null;
		try {
			b = fromJSON(new JSONObject(text));
		}
		catch (JSONException e) {
			b = new Bundle();
		}
		bundle = b;
	}

	public Bundle toBundle()
	{
		return bundle;
	}

	public String toText(int flags)
	{
		try {
			return toJSON(bundle).toString();
		}
		catch (JSONException e) {
			return null;
		}
	}

	public boolean has(String key)
	{
		return bundle.containsKey(key);
	}

	public int getInt(String key, int def)
	{
		return bundle.getInt(key, def);
	}

	public long getLong(String key, long def)
	{
		return bundle.getLong(key, def);
	}

	public boolean getBoolean(String key, boolean def)
	{
		return bundle.getBoolean(key, def);
	}

	public String getString(String key)
	{
		return bundle.getString(key);
	}

	public String[] getStrings(String key)
	{
		return bundle.getStringArray(key);
	}

	public BundleReader getReader(String key)
	{
		Bundle b = bundle.getBundle(key);
		return b == null ? null : new BundleReader(b);
	}

	// the nested readers under key0, key1... up to the first missing one
	public List<BundleReader> getReaders(String prefix)
	{
		List<BundleReader> readers = new ArrayList<>();
		for (BundleReader r; (r = getReader(prefix + readers.size())) != null; )
			readers.add(r);
		return readers;
	}

	public BundleReader put(String key, int value)
	{
		bundle.putInt(key, value);
		return this;
	}

	public BundleReader put(String key, long value)
	{
		bundle.putLong(key, value);
		return this;
	}

	public BundleReader put(String key, boolean value)
	{
		bundle.putBoolean(key, value);
		return this;
	}

	public BundleReader put(String key, String value)
	{
		if (value != null)
			bundle.putString(key, value);
		return this;
	}

	public BundleReader put(String key, String[] value)
	{
		if (value != null)
			bundle.putStringArray(key, value);
		return this;
	}

	public BundleReader put(String key, BundleReader value)
	{
		if (value != null)
			bundle.putBundle(key, value.bundle);
		return this;
	}

	public BundleReader putAll(String prefix, List<? extends BundleReader> values)
	{
		for (int i = 0; i < values.size(); i++)
			put(prefix + i, values.get(i));
		return this;
	}

	private static JSONObject toJSON(Bundle b) throws JSONException
	{
		JSONObject o = new JSONObject();
		for (String key : b.keySet()) {
			Object v = b.get(key);
			String type;
			Object value = v;
			if (v instanceof Integer) type = "i";
			else if (v instanceof Long) type = "l";
			else if (v instanceof Boolean) type = "b";
			else if (v instanceof String) type = "s";
			else if (v instanceof Bundle) { type = "B"; value = toJSON((Bundle) v); }
			else if (v instanceof String[]) {
				type = "S";
				JSONArray a = new JSONArray();
				for (String s : (String[]) v) a.put(s);
				value = a;
			}
			else continue;
			o.put(key, new JSONArray().put(type).put(value));
		}
		return o;
	}

	private static Bundle fromJSON(JSONObject o) throws JSONException
	{
		Bundle b = new Bundle();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String key = it.next();
			JSONArray pair = o.getJSONArray(key);
			switch (pair.getString(0)) {
				case "i": b.putInt(key, pair.getInt(1)); break;
				case "l": b.putLong(key, pair.getLong(1)); break;
				case "b": b.putBoolean(key, pair.getBoolean(1)); break;
				case "s": b.putString(key, pair.getString(1)); break;
				case "B": b.putBundle(key, fromJSON(pair.getJSONObject(1))); break;
				case "S":
					JSONArray a = pair.getJSONArray(1);
					String[] strings = new String[a.length()];
					for (int i = 0; i < strings.length; i++) strings[i] = a.getString(i);
					b.putStringArray(key, strings);
					break;
				default: break;
			}
		}
		return b;
	}
}
