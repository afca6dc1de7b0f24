/*
 * Border styles in spinner order, so each ordinal is its spinner position.
 */
package net.ixletro.android.tasker;

// how a rectangle or oval element draws its border, by position in its spinner
public enum StrokeMode
{
	None, Solid, Dashed
}
