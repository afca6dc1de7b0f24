/*
 * Inserting or reordering constants changes which menu item id maps to which action.
 */
package net.ixletro.android.tasker;

// the items of the scene editor's element menu, by ordinal as item ids
public enum ElementAction
{
	Delete, Add, Edit, Copy, SetForeground, SetBackground, SetDepth, Focus, SetInvisible, SetVisible, Unpin, Pin
}
