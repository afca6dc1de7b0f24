/*
 * Names the two sides an item list's popup can open toward.
 */
package net.ixletro.android.tasker;

// which side of its anchor an ItemListDialog item opens toward
public enum PopupAnchor
{
	Bottom, Top
}
