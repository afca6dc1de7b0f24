/*
 * Wraps an Android Bundle with chained put methods and typed getters, and converts it to and from
 * an XML text. Data classes fill one in pack and read one in their constructors; nested data goes
 * in as child readers, and lists go in as numbered keys through putAll and getReaders. toText
 * writes the bundle under a root element Data with writeXml, and the String constructor parses
 * such text back with readXml. Only int, long, boolean, String, String[] and nested Bundle values
 * survive the text form.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The packed form of the app's data (tasks, actions, profiles, contexts, scenes...): each data class
 * gives one through pack(flags) and is rebuilt by its constructor from one. It travels as a Bundle
 * (toBundle) in intents and saved state, or as text (toText) in preferences, files and shortcuts.
 * The text is XML: one element per key, named by the value's type, with the key in attribute k.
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
		// The reader uses this bundle itself, so puts through it change the caller's bundle.
		this.bundle = bundle;
	}

	public BundleReader(String text)
	{
		Bundle b = new Bundle();
		try {
			XmlPullParser in = Xml.newPullParser();
			in.setInput(new StringReader(text));
			// Moves onto the root element, so readXml reads its children.
			in.nextTag();
			b = readXml(in);
		}
		catch (XmlPullParserException | IOException | RuntimeException e) {
			// Bad text, including a number that fails to parse, leaves the reader empty rather
			// than throwing, so every key then reads as absent.
			Logger.warn("BundleReader", "unreadable data: " + e);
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
			StringWriter text = new StringWriter();
			XmlSerializer out = Xml.newSerializer();
			out.setOutput(text);
			writeXml(out, "Data", null, bundle);
			out.endDocument();
			return text.toString();
		}
		catch (IOException e) {
			// Null when the serializer fails to write.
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
		// The nested reader shares the inner bundle, so writes through it show up in this one.
		return b == null ? null : new BundleReader(b);
	}

	// the nested readers under key0, key1... up to the first missing one
	public List<BundleReader> getReaders(String prefix)
	{
		List<BundleReader> readers = new ArrayList<>();
		// Stops at the first gap: keys a0, a1 and a3 give two readers.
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
		// A null value is skipped, so the key stays absent and has returns false.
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

	private static void writeXml(XmlSerializer out, String tag, String key, Bundle b) throws IOException
	{
		out.startTag(null, tag);
		if (key != null)
			out.attribute(null, "k", key);
		for (String k : b.keySet()) {
			Object v = b.get(k);
			if (v instanceof Bundle) {
				writeXml(out, "B", k, (Bundle) v);
				continue;
			}
			// Types outside this list, and null values, are left out of the text.
			String type = v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Boolean ? "b"
				: v instanceof String ? "s" : v instanceof String[] ? "S" : null;
			if (type == null)
				continue;
			// For example, an int 5 under key v becomes an element i with attribute k set to v and
			// the text 5.
			out.startTag(null, type).attribute(null, "k", k);
			if (v instanceof String[])
				for (String item : (String[]) v)
					out.startTag(null, "v").text(item).endTag(null, "v");
			else
				out.text(v.toString());
			out.endTag(null, type);
		}
		out.endTag(null, tag);
	}

	// reads the children of the element the parser stands on, up to its end tag
	private static Bundle readXml(XmlPullParser in) throws XmlPullParserException, IOException
	{
		Bundle b = new Bundle();
		// The loop ends at the parent's end tag, which nextTag returns instead of a start tag.
		while (in.nextTag() == XmlPullParser.START_TAG) {
			String type = in.getName();
			String k = in.getAttributeValue(null, "k");
			if (type.equals("B"))
				b.putBundle(k, readXml(in));
			else if (type.equals("S")) {
				List<String> items = new ArrayList<>();
				while (in.nextTag() == XmlPullParser.START_TAG)
					items.add(in.nextText());
				b.putStringArray(k, items.toArray(new String[0]));
			}
			else {
				String text = in.nextText();
				switch (type) {
					case "i": b.putInt(k, Integer.parseInt(text)); break;
					case "l": b.putLong(k, Long.parseLong(text)); break;
					case "b": b.putBoolean(k, Boolean.parseBoolean(text)); break;
					// Any unknown element name is read as a string.
					default: b.putString(k, text); break;
				}
			}
		}
		return b;
	}
}
