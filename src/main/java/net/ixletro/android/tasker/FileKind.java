/*
 * Selects whether FileSelect picks a folder or a file.
 */
package net.ixletro.android.tasker;

/**
 * What FileSelect picks: a folder (Dir: only folders are listed) or a file (File).
 */
public enum FileKind
{
	Dir,
	File
}
