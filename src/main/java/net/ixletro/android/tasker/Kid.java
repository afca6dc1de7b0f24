/*
 * Tells a kid app from the main app by comparing the running package name with BASE_PACKAGE.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * A "kid" app is one built from a project of this app as an app of its own: it runs under its own
 * package name, with the project's data built in.
 */
public class Kid
{
	public static final String BASE_PACKAGE = "net.ixletro.android.tasker";

	public static boolean isKid(Context context)
	{
		// Any package name other than BASE_PACKAGE counts as a kid.
		return !BASE_PACKAGE.equals(context.getPackageName());
	}
}
