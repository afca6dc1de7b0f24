package net.ixletro.android.tasker;

// direction of a MySeekBar
public enum Orientation2
{
	Horizontal, VLeft, VRight
}
