package net.ixletro.android.tasker;

// where a ListPickerDialog puts an added item: before or after those already there
public enum ItemPosition
{
	Top,
	Bottom
}
