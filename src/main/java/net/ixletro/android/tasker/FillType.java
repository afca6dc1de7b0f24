/*
 * Item sources for a menu element; reordering them shifts the spinner positions they map to.
 */
package net.ixletro.android.tasker;

// where a menu element takes its items from, by position in its fill-type spinner
public enum FillType
{
	Manual, Var, VarArray
}
