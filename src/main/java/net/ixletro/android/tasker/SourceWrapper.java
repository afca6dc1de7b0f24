/*
 * Keeps the conditions and their joining operators in two parallel lists that always grow
 * together, since addCondition appends a default And with each condition. It is stored as a
 * BundleReader with the conditions under c and the operator names under b.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The "if" conditions of an action, joined by bool operators: the operator at i joins conditions
 * i and i+1 (each condition comes with one; the last one's joins nothing).
 */
public class SourceWrapper implements Iterable<SourceFactory>
{
	private final List<SourceFactory> conditions = new ArrayList<>();
	private final List<BoolOp> boolOps = new ArrayList<>();

	public SourceWrapper()
	{
	}

	public SourceWrapper(SourceFactory condition)
	{
		addCondition(condition);
	}

	public SourceWrapper(BundleReader r)
	{
		// Conditions are read first so that each has an operator slot; the stored names then
		// overwrite the default And at the same index.
		for (BundleReader c : r.getReaders("c"))
			addCondition(new SourceFactory(c));
		String[] ops = r.getStrings("b");
		for (int i = 0; i < ops.length; i++)
			setBoolOp(i, BoolOp.valueOf(ops[i]));
	}

	public BundleReader pack(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		String[] ops = new String[boolOps.size()];
		for (int i = 0; i < conditions.size(); i++)
		{
			packed.add(conditions.get(i).pack(flags));
			// One name is written per condition, including the last, unused one; the lists' equal
			// sizes keep boolOps.get(i) in range.
			ops[i] = boolOps.get(i).name();
		}
		return new BundleReader().putAll("c", packed).put("b", ops);
	}

	public static BoolOp defaultBoolOp()
	{
		return BoolOp.And;
	}

	// the operator's level in the editor, 0 up to the number of operators - 1
	public static int positionOf(BoolOp op)
	{
		// Levels follow the enum's declaration order, so reordering BoolOp changes the level each
		// operator gets.
		return op.ordinal();
	}

	// the operators' labels, by ordinal
	public static String[] getBoolLabels(Resources res)
	{
		String[] labels = new String[BoolOp.values().length];
		for (BoolOp op : BoolOp.values())
			labels[op.ordinal()] = op.name().toUpperCase();
		return labels;
	}

	public void addCondition(SourceFactory condition)
	{
		conditions.add(condition);
		boolOps.add(defaultBoolOp());
	}

	public int size()
	{
		return conditions.size();
	}

	public SourceFactory get(int index)
	{
		return conditions.get(index);
	}

	public BoolOp getBoolOp(int index)
	{
		return boolOps.get(index);
	}

	public void setBoolOp(int index, BoolOp op)
	{
		boolOps.set(index, op);
	}

	@Override
	public Iterator<SourceFactory> iterator()
	{
		return conditions.iterator();
	}
}
