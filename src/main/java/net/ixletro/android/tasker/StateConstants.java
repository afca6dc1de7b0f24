/*
 * Names the intent action and the extra key another app uses to send that state; both must match
 * exactly.
 */
package net.ixletro.android.tasker;

// the broadcast another app sends to report an on/off state of its own (event 424)
public class StateConstants
{
	public static final String ACTION = "net.ixletro.android.tasker.ACTION_STATE";
	public static final String EXTRA_STATE = "net.ixletro.android.tasker.extra.STATE";
}
