/*
 * Ways an ActionEdit session ends, chosen by whether and how the action runs.
 */
package net.ixletro.android.tasker;

/**
 * How ActionEdit ends: None returns the edited action to its caller, UI and Exe run it at once
 * (Exe looking names up in the run store).
 */
public enum RunMode
{
	None, UI, Exe
}
