package net.ixletro.android.tasker;

// how a help page is shown: just read, read and accepted, or confirmed / rejected
public enum HelpKind
{
	Inform,
	InformWithAccept,
	Confirm
}
