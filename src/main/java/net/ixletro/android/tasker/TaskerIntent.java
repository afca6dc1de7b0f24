/*
 * Holds the priority range for tasks that are sent in, and builds the broadcast filter used to
 * wait for a download to finish or for its notification to be tapped.
 */
package net.ixletro.android.tasker;

import android.app.DownloadManager;
import android.content.IntentFilter;

// intents other apps and the system send to the app: finished downloads, tasks sent with a priority
public class TaskerIntent
{
	// task priorities run from 0 to 100
	public static final int MIN_PRIORITY = 0;
	public static final int MAX_PRIORITY = 100;

	// the end (or a tap) of a download of the app's; the title names the download in the log
	public static IntentFilter getDownloadFilter(String title)
	{
		// The title is only logged; the filter matches all downloads, so a receiver must check the
		// download id itself.
		Logger.log("TaskerIntent", "wait for download: " + title);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		return filter;
	}

	public static boolean isValidPriority(int priority)
	{
		// Both ends are included, so 0 and 100 are valid and 101 is not.
		return priority >= MIN_PRIORITY && priority <= MAX_PRIORITY;
	}
}
