/*
 * Keeps a static handle on the connected service so static calls can change what it reports.
 * applyFlags and configure store the event types and feedback in static fields, and update()
 * pushes them into the live service's info when one is connected; otherwise onServiceConnected
 * applies them later. Window state changes and view clicks become broadcasts to this app's own
 * package, and other events are logged and dropped.
 */
package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Objects;

/**
 * The app's accessibility service, which input actions and app events need. It runs while the user
 * has it turned on; the monitor chooses the event types it reports (applyFlags) and its feedback
 * (configure).
 */
public class MyAccessibilityService extends AccessibilityService
{
	/**
	 * Set only while the system has the service connected; it is written under the class lock,
	 * like the two settings below.
	 */
	private static MyAccessibilityService running = null;
	private static int eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
	private static int feedback = AccessibilityServiceInfo.FEEDBACK_GENERIC;

	public static boolean isRunning()
	{
		return running != null;
	}

	public static String eventTypeName(int eventType)
	{
		return AccessibilityEvent.eventTypeToString(eventType);
	}

	// the event types (AccessibilityEvent.TYPE_*) to report
	public static synchronized void applyFlags(int types)
	{
		eventTypes = types;
		update();
	}

	// the feedback type (AccessibilityServiceInfo.FEEDBACK_*; 0 generic)
	public static synchronized void configure(int feedbackType)
	{
		feedback = feedbackType == 0 ? AccessibilityServiceInfo.FEEDBACK_GENERIC : feedbackType;
		update();
	}

	private static void update()
	{
		if (running != null) {
			AccessibilityServiceInfo info = running.getServiceInfo();
			// When there is no info to change, the values stay stored for the next call.
			if (info != null) {
				info.eventTypes = eventTypes;
				info.feedbackType = feedback;
				running.setServiceInfo(info);
			}
		}
	}

	@Override
	protected void onServiceConnected()
	{
		synchronized (MyAccessibilityService.class) {
			running = this;
			// Applies settings made before the connection, because update() did nothing while
			// running was null.
			update();
		}
	}

	// a window come to the front (NWINNY) or a view clicked (ACCESSY) goes to the monitor
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
		int type = event.getEventType();
		Logger.debug("Access", eventTypeName(type));
		Intent intent;
		if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
			intent = new Intent("net.ixletro.android.tasker.NWINNY").putExtra("fscr", event.isFullScreen())
				.putExtra("pkg", Objects.toString(event.getPackageName(), null));
		else if (type == AccessibilityEvent.TYPE_VIEW_CLICKED || type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
			intent = new Intent("net.ixletro.android.tasker.ACCESSY").putExtra("acct", type).putExtra("ckd", event.isChecked());
		else
			return;
		// The event's text parts are copied as strings, in order, for both kinds of broadcast.
		String[] texts = new String[event.getText().size()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = String.valueOf(event.getText().get(i));
		// setPackage keeps the broadcast within this app.
		sendBroadcast(intent.setPackage(getPackageName()).putExtra("strgns", texts)
			.putExtra("cls", Objects.toString(event.getClassName(), null)));
	}

	@Override
	public void onInterrupt()
	{
	}

	@Override
	public void onDestroy()
	{
		synchronized (MyAccessibilityService.class) {
			// Cleared first, so later applyFlags or configure calls only store their values.
			running = null;
		}
		super.onDestroy();
	}
}
