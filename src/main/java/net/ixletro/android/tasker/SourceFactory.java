/*
 * Holds one comparison as an immutable value and turns it to and from a BundleReader under the
 * keys op, l and r. The operator is stored by its enum name.
 */
package net.ixletro.android.tasker;

/**
 * One "if" condition of an action: a left side (a variable), a compare operator and a right side.
 */
public class SourceFactory
{
	private final CompareOp op;
	private final String lhs;
	private final String rhs;

	public SourceFactory()
	{
		// A blank condition: the first CompareOp and empty sides.
		this(CompareOp.values()[0], "", "");
	}

	public SourceFactory(CompareOp op, String lhs, String rhs)
	{
		this.op = op;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public SourceFactory(BundleReader r)
	{
		this(CompareOp.valueOf(r.getString("op")), r.getString("l"), r.getString("r"));
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader().put("op", op.name()).put("l", lhs).put("r", rhs);
	}

	public CompareOp getOp()
	{
		return op;
	}

	public String getLhs()
	{
		return lhs;
	}

	public String getRhs()
	{
		return rhs;
	}
}
