package net.ixletro.android.tasker;

// told by the monitor when a context of a profile, or a whole profile, becomes active or not
public interface ContextListener
{
	void onContextChange(int profileId, int contextType, boolean active);

	// more is false for the last profile of a full report (MonitorService.queryState)
	void onProfileChanged(int profileId, boolean active, boolean more);
}
