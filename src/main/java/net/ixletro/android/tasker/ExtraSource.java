package net.ixletro.android.tasker;

/**
 * The event context of a profile (slot 7): an event code with its arguments, the priority index
 * its receiver is registered with, and whether a matched event is kept from other receivers
 * (abort).
 */
public class ExtraSource extends ArgContext
{
	private int priority = 0;
	private boolean abort = false;

	public ExtraSource(int code)
	{
		super(7, code);
	}

	public ExtraSource(BundleReader r)
	{
		super(7, r);
		priority = r.getInt("pri", 0);
		abort = r.getBoolean("abort", false);
	}

	@Override
	public BundleReader pack(int flags)
	{
		return packArgs().put("pri", priority).put("abort", abort);
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public boolean isAbort()
	{
		return abort;
	}

	public void setAbort(boolean abort)
	{
		this.abort = abort;
	}
}
