/*
 * Gates notification and editor features on the running API level and wraps Notification.Builder
 * calls that need it. The builder's addAction, setPriority and setCategory exist only from the
 * level their supports method checks, so that method is tested before the call; build turns a
 * builder failure into a logged null.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

// what this platform version offers: notification buttons, priority and category, and the editors' extras
public class FeatureCheck
{
	private static final String TAG = "FeatureCheck";

	// list builders are dragged and dropped (platform drag and drop)
	public static boolean supportsListBuilder()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	// the extra args of the notification actions need Lollipop's notifications
	public static boolean supportsExtendedArgs()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasNotificationActions()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Needs hasNotificationActions, because the builder method is absent below Jelly Bean.
	 */
	public static void addAction(Notification.Builder builder, int icon, String title, PendingIntent intent)
	{
		builder.addAction(icon, title, intent);
	}

	public static boolean supportsPriority()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static void setPriority(Notification.Builder builder, int priority)
	{
		builder.setPriority(priority);
	}

	public static boolean supportsCategory()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static void setCategory(Notification.Builder builder, String category)
	{
		builder.setCategory(category);
	}

	// the notification, or null when the builder fails
	public static Notification build(Notification.Builder builder)
	{
		try
		{
			// Any runtime exception is logged and swallowed, so callers must handle null.
			return builder.build();
		}
		catch (RuntimeException e)
		{
			Logger.error(TAG, "build", e);
			return null;
		}
	}
}
