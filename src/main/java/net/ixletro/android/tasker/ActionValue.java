/*
 * One static method that returns the int it is given, with no table consulted.
 */
package net.ixletro.android.tasker;

// Values kept by older versions of the app. The notification icon id ("ipn") is read through
// IconNames.nameForId; no older numbering of it is known, so an id stays as it is.
public class ActionValue
{
	public static int convertLegacy(int legacy)
	{
		return legacy;
	}
}
