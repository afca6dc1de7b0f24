/*
 * Maps spinner positions to app info modes by ordinal, so the constants' order is the stored index
 * and must not change; an index outside 0 to 3 throws.
 */
package net.ixletro.android.tasker;

/**
 * What the app info action (code 344) reads, by spinner 0's index; the first three take an app
 * picked in arg 1, AllPackages a name typed by hand.
 */
public enum AppInfoMode
{
	PackageName, PackageVersion, PackageVersionLabel, AllPackages;

	public static AppInfoMode fromIndex(int index)
	{
		return values()[index];
	}

	// arg 1 is typed, not picked
	public static boolean isManualEntry(AppInfoMode mode)
	{
		return mode == AllPackages;
	}
}
