/*
 * Names the two battery saver values; their ordinals are stored, so their order must stay.
 */
package net.ixletro.android.tasker;

// the battery saver setting as saved before a profile changes it: the ordinal is stored
public enum PowerSaveMode
{
	Normal,
	BatterySaver
}
