/*
 * Three directions for a MySeekBar: Horizontal, VLeft and VRight.
 */
package net.ixletro.android.tasker;

// direction of a MySeekBar
public enum SeekBarOrientation
{
	Horizontal, VLeft, VRight
}
