/*
 * Reports limited mode as the reverse of AppUtil.isUnlocked for the given context.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The licence state. Nothing here unlocks it: the app always runs limited, and what the limit
 * guards (some actions run from the action editor) stays refused.
 */
public class LicenceCheck
{
	public static boolean isLimited(Context context)
	{
		return !AppUtil.isUnlocked(context);
	}
}
