/*
 * Holds the bundle a plugin's edit screen returned and rebuilds it from a BundleReader under key
 * b. buildBundle prepares the extras to send to the plugin: it copies the data, replaces variables
 * in its string values and wraps the copy under CodeNames.EXTRA_BUNDLE.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Context;

/**
 * A plugin's bundle argument: the data its edit screen returned, with the short text (blurb) that
 * describes it under the key BLURB. Without data the arg is not valid.
 */
public class BundleSource
{
	public static final String BLURB = "net.ixletro.android.tasker.extras.BLURB";

	private Bundle bundle = null;

	public BundleSource()
	{
	}

	public BundleSource(Bundle bundle)
	{
		this.bundle = bundle;
	}

	public BundleSource(BundleReader r)
	{
		BundleReader b = r.getReader("b");
		if (b != null)
			bundle = b.toBundle();
	}

	public BundleReader pack(int flags)
	{
		// A null bundle writes no key b, so the rebuilt source stays without data.
		return new BundleReader().put("b", bundle == null ? null : new BundleReader(bundle));
	}

	public boolean isValid()
	{
		return bundle != null;
	}

	public Bundle getBundle()
	{
		return bundle;
	}

	public String getBlurb()
	{
		return bundle == null ? null : bundle.getString(BLURB);
	}

	// 0 for data to keep, 1 without any
	public int getStatus()
	{
		return isValid() ? 0 : 1;
	}

	/**
	 * The extras to send to the plugin: a copy of its data under CodeNames.EXTRA_BUNDLE, its texts
	 * with variables replaced: from vars (local variables, may be null) first, else the user's
	 * variables. Null without data.
	 */
	public Bundle buildBundle(Context context, String caller, Bundle vars)
	{
		if (bundle == null)
			return null;
		// Working on a copy keeps the stored data unchanged by the replacements.
		Bundle out = new Bundle(bundle);
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String) {
				String text = (String) value;
				if (vars != null)
					for (String name : vars.keySet())
						text = text.replace(name, String.valueOf(vars.get(name)));
				out.putString(key, VariableStore.replaceVariables(context, text));
			}
		}
		Logger.debug("BundleSource", caller + ": " + out.size() + " keys for the plugin");
		Bundle extras = new Bundle();
		extras.putBundle(CodeNames.EXTRA_BUNDLE, out);
		return extras;
	}
}
