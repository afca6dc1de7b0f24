/*
 * Base of every profile context: it keeps the slot type, the active mark the monitor sets and the
 * time that mark was last set, and leaves packing to the subclass.
 */
package net.ixletro.android.tasker;

/**
 * One context of a profile: its type is the profile slot it sits in (0 app, 1 time, 2 day,
 * 3 location, 4 to 6 state, 7 event). The monitor marks it active or not; the time of that
 * last mark is its check time. Only the subclasses' data is packed; the state and event
 * contexts keep their arguments in the inherited args.
 */
public abstract class ProfileContext extends ArgHolder
{
	private int type;
	private boolean active = false;
	/**
	 * 0 means never checked, or cleared by clearCheckTime.
	 */
	private long checkTime = 0;

	protected ProfileContext(int type)
	{
		this.type = type;
	}

	public abstract BundleReader pack(int flags);

	public int getType()
	{
		return type;
	}

	// a state context takes the type of the slot (4 to 6) that holds it
	void setType(int type)
	{
		this.type = type;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		// Stamped on every call, even when the mark doesn't change, so it tells when the context
		// was last checked rather than when it last changed.
		checkTime = System.currentTimeMillis();
	}

	public long getCheckTime()
	{
		return checkTime;
	}

	public void clearCheckTime()
	{
		checkTime = 0;
	}

	/**
	 * Whether the monitors of the profile's other contexts are worth running: only while this one
	 * holds, since the profile cannot become active before it does. A profile whose context does
	 * not hold runs just that context's monitor (and those of the contexts checked after it).
	 */
	public boolean allowsOtherMonitors()
	{
		return isActive();
	}
}
