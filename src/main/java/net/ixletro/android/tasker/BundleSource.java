package net.ixletro.android.tasker;

import android.os.Bundle;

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
}
