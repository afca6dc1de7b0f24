/*
 * Turns each calendar data change into a start of MonitorService through startMonitorService. The
 * intent carries an event type and the source index given at construction.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

/**
 * Given to a calendar source (CalendarSource.start) to hear of changes to its calendar data: the
 * monitor then checks the calendar state contexts again and sets the source's next alarm.
 */
public class CalendarChangeListener
{
	private final MonitorService service;
	private final int source;

	public CalendarChangeListener(MonitorService service, int source)
	{
		this.service = service;
		this.source = source;
	}

	public void onCalendarChange()
	{
		// The csrc extra tells the service which calendar source changed.
		MonitorService.startMonitorService(service, new Intent(service, MonitorService.class)
			.putExtra("eventType", 9988).putExtra("csrc", source));
	}
}
