/*
 * Profile events that RunLog.record writes to the run log.
 */
package net.ixletro.android.tasker;

// what happened to a profile, in the run log
public enum RunKind
{
	Active,
	Inactive,
	Instant
}
