/*
 * Adds an int code to ArgHolder's args, stored as "code" beside the packed args; a stored context
 * without a code reads back -1.
 */
package net.ixletro.android.tasker;

/**
 * A profile context made of a code and typed arguments: the base of the state and the event
 * contexts.
 */
public abstract class ArgContext extends ProfileContext
{
	private int code;

	protected ArgContext(int type, int code)
	{
		super(type);
		this.code = code;
	}

	protected ArgContext(int type, BundleReader r)
	{
		super(type);
		code = r.getInt("code", -1);
		readArgs(r);
	}

	// the code and the arguments, for the subclass to add its own fields to
	protected BundleReader packArgs()
	{
		// Always packs the args with flags 0.
		return packArgs(0).put("code", code);
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}
}
