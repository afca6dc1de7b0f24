/*
 * Monitor events that RunLog.log writes as "Monitor " followed by the constant's name.
 */
package net.ixletro.android.tasker;

// what happened to the monitor, in the run log
public enum RunLogType
{
	Start,
	StartFail,
	Restart,
	Stop
}
