/*
 * The monitor-start event context. It matches as ExtraSource does, or through a force flag that
 * the caller sets while the monitor fires this event and clears afterwards.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The event context "monitor start" (code MONITOR_START): it fires once when the monitor starts,
 * for profiles whose other contexts hold then. While the monitor fires it, it is forced to match.
 */
public class TimeState extends ExtraSource
{
	public static final int MONITOR_START = 307;

	/**
	 * Not packed or read from bundles; it starts false and lasts until clearForceMatch.
	 */
	private boolean forceMatch = false;

	public TimeState(int code)
	{
		super(code);
	}

	public TimeState(BundleReader r)
	{
		super(r);
	}

	public void setForceMatch(boolean force)
	{
		forceMatch = force;
	}

	public void clearForceMatch()
	{
		forceMatch = false;
	}

	@Override
	public boolean matches(ExtraSource occurred, Context context)
	{
		// && binds before ||: it matches when forced and the codes agree, or whenever ExtraSource
		// itself would match.
		return forceMatch && occurred.getCode() == getCode() || super.matches(occurred, context);
	}
}
