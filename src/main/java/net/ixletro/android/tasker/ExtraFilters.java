/*
 * Broadcast actions heard as separate events; an action's position in FILTER is the argument value
 * that selects it.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

// other system broadcasts that are events of their own: the index in FILTER is event 427's arg 0
public class ExtraFilters
{
	public static final String[] FILTER = {
		Intent.ACTION_BATTERY_LOW,
		Intent.ACTION_BATTERY_OKAY,
		Intent.ACTION_DEVICE_STORAGE_OK,
	};
}
