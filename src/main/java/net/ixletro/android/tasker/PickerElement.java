/*
 * Binds a list-builder element's settings to its argument numbers, and picks items either singly
 * or several at a time.
 */
package net.ixletro.android.tasker;

/**
 * A menu element: a list of items, built by hand or taken from a variable (arg 1 the fill type,
 * arg 2 the variable), of which the user picks one or several (arg 3, an ArgPicker), each item
 * laid out by the scene of arg 4.
 */
public class PickerElement extends ListBuilderElement implements ElementArgSet
{
	public PickerElement(BundleReader r)
	{
		super(r);
	}

	@Override
	public int getSourceArg()
	{
		return 2;
	}

	@Override
	public int getFillTypeArg()
	{
		return 1;
	}

	@Override
	public int getVariableArg()
	{
		return 2;
	}

	@Override
	public FillType getFillType()
	{
		// Arg 1 stores the FillType ordinal, so the enum's order must stay as stored; a stored
		// number past its end throws.
		return FillType.values()[getInt(1)];
	}

	@Override
	public void setFillType(FillType fillType)
	{
		setArg(1, fillType.ordinal());
	}

	public ArgPicker getPickMode()
	{
		// Arg 3 holds the ArgPicker ordinal and is read the same way.
		return ArgPicker.values()[getInt(3)];
	}

	public void setPickMode(ArgPicker mode)
	{
		setArg(3, mode.ordinal());
	}

	@Override
	public void select(int index)
	{
		// In Multiple mode the item is only marked and the other items keep their marks; any other
		// mode goes through the list's own selection.
		if (getPickMode() != ArgPicker.Multiple)
			super.select(index);
		else
			items.get(index).selected = true;
	}
}
