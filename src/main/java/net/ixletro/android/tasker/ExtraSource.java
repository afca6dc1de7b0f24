package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The event context of a profile (slot 7): an event code with its arguments, the priority index
 * its receiver is registered with, and whether a matched event is kept from other receivers
 * (abort).
 */
public class ExtraSource extends ArgContext
{
	private int priority = 0;
	private boolean abort = false;

	// a new event of the code, with its args and their defaults from the registry
	public ExtraSource(int code)
	{
		super(7, code);
		ButtonTypes.initArgs(this, code);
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

	// another code takes that code's args
	@Override
	public void setCode(int code)
	{
		if (code != getCode()) {
			clearArgs();
			ButtonTypes.initArgs(this, code);
		}
		super.setCode(code);
	}

	public String getName()
	{
		return ButtonTypes.getName(getCode());
	}

	public String getArgLabel(Resources res, int index)
	{
		return ButtonTypes.getArgLabel(res, getCode(), index);
	}

	// the page of its help, null for none
	public String getHelpAnchor()
	{
		return ButtonTypes.getHelpAnchor(getCode());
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
