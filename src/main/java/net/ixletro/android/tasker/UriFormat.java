package net.ixletro.android.tasker;

/**
 * How the query action (code 667) names its data: a raw URI, a formatted one, or a table of a
 * formatted URI.
 */
public enum UriFormat
{
	Raw, Formatted, TableURIFormatted
}
