/*
 * ElementData.getFillSettings casts an element to this without a check, so it may be asked only of
 * elements whose class implements it.
 */
package net.ixletro.android.tasker;

/**
 * Where an element filled with items (a menu) says its items come from: the fill type (its
 * spinner arg) and the variable that holds them.
 */
public interface ElementArgSet
{
	// the arg offering a list of sources
	int getSourceArg();

	// the arg of the fill-type spinner
	int getFillTypeArg();

	// the arg naming the variable the items come from
	int getVariableArg();

	FillType getFillType();

	void setFillType(FillType fillType);
}
