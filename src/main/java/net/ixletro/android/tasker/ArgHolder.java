/*
 * Stores args in one list indexed by arg number. A slot's object is created on first read, and a
 * write past the end grows the list with null slots. packArgs and readArgs convert each arg to and
 * from a BundleReader tagged with its type under "t", so subclasses can save and restore their
 * args by adding their own fields around them.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed args, as task actions, profile contexts and scene elements hold them. Each arg gets its
 * type from whoever sets or first reads it (getAppArg(1) on a new holder makes an empty app arg
 * 1), so a code table can give a new holder its args and defaults through the same setters. A
 * slot no one has set or read yet has type -1.
 */
public abstract class ArgHolder implements ArgDrawable
{
	private final List<Object> args = new ArrayList<>();

	protected void readArgs(BundleReader r)
	{
		// Appends to the list, so it is meant for a holder whose list is still empty, as during
		// construction.
		for (BundleReader a : r.getReaders("arg"))
			args.add(unpackArg(a));
	}

	// a new reader holding the args, for the subclass to add its own fields to
	protected BundleReader packArgs(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (Object arg : args)
			packed.add(packArg(arg, flags));
		return new BundleReader().putAll("arg", packed);
	}

	private static int typeOf(Object arg)
	{
		if (arg instanceof ArgItem) return 0;
		if (arg instanceof ArgSpec) return 1;
		if (arg instanceof AppSelection) return 2;
		if (arg instanceof ArgValue) return 3;
		if (arg instanceof ArgImage) return 4;
		if (arg instanceof BundleSource) return 5;
		return -1;
	}

	private static BundleReader packArg(Object arg, int flags)
	{
		switch (typeOf(arg))
		{
		// Each case adds the type tag that the matching unpackArg case reads back.
		case 0: return ((ArgItem) arg).pack(flags).put("t", 0);
		case 1: return ((ArgSpec) arg).pack(flags).put("t", 1);
		case 2: return ((AppSelection) arg).pack(flags).put("t", 2);
		case 3: return ((ArgValue) arg).pack(flags).put("t", 3);
		case 4: return ((ArgImage) arg).pack(flags).put("t", 4);
		case 5: return ((BundleSource) arg).pack(flags).put("t", 5);
		// A null slot packs as an empty reader with no tag, which unpacks to null, so slot
		// positions survive a save and reload.
		default: return new BundleReader();
		}
	}

	private static Object unpackArg(BundleReader r)
	{
		switch (r.getInt("t", -1))
		{
		case 0: return new ArgItem(r);
		case 1: return new ArgSpec(r);
		case 2: return new AppSelection(r);
		case 3: return new ArgValue(r);
		case 4: return new ArgImage(r);
		case 5: return new BundleSource(r);
		default: return null;
		}
	}

	private static Object newArg(int type)
	{
		switch (type)
		{
		case 0: return new ArgItem();
		case 1: return new ArgSpec();
		case 2: return new AppSelection();
		case 3: return new ArgValue();
		case 4: return new ArgImage();
		// Any type other than 0 to 4 gives an empty bundle arg.
		default: return new BundleSource();
		}
	}

	private void putArg(int index, Object arg)
	{
		// Pads with nulls. For example, setArg(3, 5) on an empty holder leaves three null slots,
		// an ArgItem of 5 at index 3, and a count of 4.
		while (args.size() <= index)
			args.add(null);
		args.set(index, arg);
	}

	// the arg at index; a free slot gets an empty arg of the type asked for
	private Object arg(int index, int type)
	{
		// A slot that already holds an arg of another type is returned as it is, and the cast in
		// the typed getter then throws ClassCastException.
		if (index >= args.size() || args.get(index) == null)
			putArg(index, newArg(type));
		return args.get(index);
	}

	@Override
	public int getArgCount()
	{
		return args.size();
	}

	@Override
	public int getArgType(int index)
	{
		// A null slot also reports -1 through typeOf.
		return index < args.size() ? typeOf(args.get(index)) : -1;
	}

	@Override
	public ArgItem getIntArg(int index)
	{
		return (ArgItem) arg(index, 0);
	}

	public ArgSpec getStringArg(int index)
	{
		return (ArgSpec) arg(index, 1);
	}

	public AppSelection getAppArg(int index)
	{
		return (AppSelection) arg(index, 2);
	}

	public ArgValue getBoolArg(int index)
	{
		return (ArgValue) arg(index, 3);
	}

	@Override
	public ArgImage getImageArg(int index)
	{
		return (ArgImage) arg(index, 4);
	}

	public BundleSource getBundleArg(int index)
	{
		return (BundleSource) arg(index, 5);
	}

	public void setArg(int index, int value)
	{
		putArg(index, new ArgItem(value));
	}

	public void setArg(int index, String value)
	{
		putArg(index, new ArgSpec(value));
	}

	public void setArg(int index, boolean value)
	{
		// true is stored as 1 and false as 0, the same form setBoolArgIndex uses for a chosen
		// index.
		putArg(index, new ArgValue(value ? 1 : 0));
	}

	// a bool arg shown as a list of values: the index of the chosen one
	public void setBoolArgIndex(int index, int valueIndex)
	{
		putArg(index, new ArgValue(valueIndex));
	}

	// one app
	public void setAppArg(int index, String pkg, String cls, String label)
	{
		AppSelection app = new AppSelection();
		app.add(pkg, cls, label);
		putArg(index, app);
	}

	public void setImageArg(int index, ArgImage image)
	{
		putArg(index, image);
	}

	public void setBundleArg(int index, Bundle bundle)
	{
		putArg(index, new BundleSource(bundle));
	}

	// drops every arg, for a holder that takes another code's args
	protected void clearArgs()
	{
		args.clear();
	}

	@Override
	public boolean hasConditions()
	{
		// Returns false and null here; a subclass that has conditions must override both methods
		// together.
		return false;
	}

	@Override
	public SourceWrapper conditions()
	{
		return null;
	}

	// the arg at index as it is held (ArgItem, ArgSpec, AppSelection, ArgValue, ArgImage, BundleSource), null for a free slot
	public Object getArg(int index)
	{
		return index < args.size() ? args.get(index) : null;
	}

	// puts an arg as another holder holds it (see getArg)
	public void setArg(int index, Object arg)
	{
		putArg(index, arg);
	}
}
