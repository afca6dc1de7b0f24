/*
 * Holds only the action strings. The array order must stay fixed, because positions are stored as
 * event arguments.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

// broadcasts of hardware keys that start something: the index in FILTER is event 426's arg 0
public class KeyFilters
{
	public static final String[] FILTER = {
		Intent.ACTION_VOICE_COMMAND,
		Intent.ACTION_CALL_BUTTON,
	};
}
