/*
 * Kinds of search result; SearchAdapter shows the constant's name when a result has no text.
 */
package net.ixletro.android.tasker;

// what a search result stands for
public enum ResultType
{
	Profile,
	Task,
	Action,
	Scene,
	Variable,
	Setting,
	UserGuide,
	FAQ,
	FileExcerpt
}
