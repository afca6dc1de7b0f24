/*
 * Lists the notification-policy broadcast actions; an action's index is what event 444 reports.
 */
package net.ixletro.android.tasker;

// broadcasts about the notification policy: the index in FILTER is event 444's arg 0
public class NotifyFilters
{
	public static final String[] FILTER = {
		"android.app.action.NOTIFICATION_POLICY_CHANGED",
		"android.app.action.INTERRUPTION_FILTER_CHANGED",
	};
}
