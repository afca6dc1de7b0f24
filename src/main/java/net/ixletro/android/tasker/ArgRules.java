/*
 * Two static checks tell an editor whether an action's arg 1 depends on spinner 0 and whether it
 * applies; for code 988, index 1 enables arg 1 and index 0 disables it.
 */
package net.ixletro.android.tasker;

/**
 * Actions whose arg 1 only applies for some choices of spinner 0: code 988 (car mode) takes its
 * arg 1 only when it is turned on (index 1).
 */
public class ArgRules
{
	public static boolean hasDependentArg(int code)
	{
		return code == 988;
	}

	// whether arg 1 applies for spinner 0's index
	public static boolean isArgEnabled(int code, int spinnerIndex)
	{
		return spinnerIndex == 1;
	}
}
