/*
 * The scopes SearchTask takes from Search's four checkboxes.
 */
package net.ixletro.android.tasker;

// what a search looks through, in the order of Search's toggles
public enum SearchScope
{
	UserData,
	Features,
	UserGuide,
	FAQs
}
