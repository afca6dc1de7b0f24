/*
 * A one-method callback that ExecuteService.tell calls for each listener, iterating over a copy of
 * its list, so a listener may remove itself during the call.
 */
package net.ixletro.android.tasker;

/**
 * Told by ExecuteService (addListener / removeListener) what a running task does: the event type
 * (38 and 40: the task has ended), the task's run id, the index of the action concerned and the
 * task's flags (getTaskFlags) at that moment. Called on the service's thread.
 */
public interface ExeEventListener
{
	void onExeEvent(int eventType, int runId, int actionIndex, int taskFlags);
}
