package net.ixletro.android.tasker;

// where a web element takes its page from, by position in its spinner: an address, a file, or the
// HTML written in the element itself (Direct). (Not FileMode: Context.FileMode hides that name in an
// Activity.)
public enum ContentMode
{
	URL, File, Direct
}
