/*
 * Lets the editors walk any arg holder by index, asking each slot's type and fetching its int or
 * image arg and its conditions.
 */
package net.ixletro.android.tasker;

/**
 * What the argument editors (HasArgsEdit) read from the thing they edit (an action, a context, a
 * scene element): its typed args and its "if" conditions. Arg types: 0 int, 1 string, 2 app,
 * 3 bool, 4 image, 5 bundle.
 */
public interface ArgDrawable
{
	int getArgCount();

	int getArgType(int index);

	ArgItem getIntArg(int index);

	ArgImage getImageArg(int index);

	boolean hasConditions();

	// null when there are none
	SourceWrapper conditions();
}
