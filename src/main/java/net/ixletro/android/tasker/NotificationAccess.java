/*
 * Tracks whether the listener is connected in a volatile flag that other threads read through
 * isEnabled. Each posted or removed notification becomes a broadcast limited to this app's
 * package. Both go through send(), which copies the posting package, template, title, text, sub
 * text, big text and category into extras. Texts are converted to plain strings, so styling spans
 * are dropped.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The app's notification listener (the user grants it notification access): broadcasts each
 * notification posted (NNORUM) or removed (NREMOM) to the app, with its app, texts and category.
 */
public class NotificationAccess extends NotificationListenerService
{
	private static volatile boolean connected = false;

	// the user has granted access and the system has connected the listener
	public static boolean isEnabled()
	{
		return connected;
	}

	@Override
	public void onListenerConnected()
	{
		connected = true;
	}

	@Override
	public void onListenerDisconnected()
	{
		connected = false;
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		send("net.ixletro.android.tasker.NNORUM", sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		send("net.ixletro.android.tasker.NREMOM", sbn);
	}

	private void send(String action, StatusBarNotification sbn)
	{
		Notification n = sbn.getNotification();
		Bundle extras = n.extras;
		// notIsNew is true unless the notification carries the alert-only-once flag.
		Intent intent = new Intent(action).setPackage(getPackageName())
			.putExtra("pkg", sbn.getPackageName())
			.putExtra("cls", extras.getString(Notification.EXTRA_TEMPLATE))
			.putExtra(Notification.EXTRA_TITLE, text(extras, Notification.EXTRA_TITLE))
			.putExtra(Notification.EXTRA_TEXT, text(extras, Notification.EXTRA_TEXT))
			.putExtra(Notification.EXTRA_SUB_TEXT, text(extras, Notification.EXTRA_SUB_TEXT))
			.putExtra("notOtherText", text(extras, Notification.EXTRA_BIG_TEXT))
			.putExtra("notCat", n.category)
			.putExtra("notIsNew", (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0);
		sendBroadcast(intent);
	}

	private static String text(Bundle extras, String key)
	{
		CharSequence cs = extras.getCharSequence(key);
		// A missing key gives null rather than the string "null".
		return cs == null ? null : cs.toString();
	}
}
