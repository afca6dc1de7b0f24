/*
 * The number is a position in Search's match type spinner, which SearchTask passes on to
 * LineFilter.
 */
package net.ixletro.android.tasker;

// the match type a search starts with: 0 starts with, 1 contains, 2 matches a regular expression
public class SearchDefaults
{
	public static final int DEFAULT_MATCH_TYPE = 1;
}
