package net.ixletro.android.tasker;

/**
 * How an "if" condition compares its left side with its right side. The ordinal indexes the
 * condition editor's label arrays (88 for the buttons, 74 for the chooser), so the order of the
 * constants is the order of those arrays. IsSet and IsNotSet have no right side.
 */
public enum CompareOp
{
	Equals, NotEquals, Matches, NotMatches, LessThan, GreaterThan, IsSet, IsNotSet
}
