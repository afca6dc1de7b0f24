/*
 * Declares the five states as an enum; Pending comes first, so its ordinal is zero.
 */
package net.ixletro.android.tasker;

/**
 * How one action of a running task stands (ExecuteService.getActionStates): not reached yet,
 * running, done, skipped because its "if" conditions were false, or failed.
 */
public enum ActionState
{
	Pending, Running, Done, Skipped, Failed
}
