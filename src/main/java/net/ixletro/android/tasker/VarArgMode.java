/*
 * Maps spinner 0's index in the test action to a check mode and picks the keyboard input type for
 * arg 1's text in that mode.
 */
package net.ixletro.android.tasker;

import android.text.InputType;

/**
 * What the test action (code 347) checks, by spinner 0's index, and the text arg 1 takes for it.
 */
public enum VarArgMode
{
	TimerRemaining, ActionAvailable, StateAvailable, EventAvailable, VariableValue;

	/**
	 * The index is the constant's ordinal, from 0 for TimerRemaining to 4 for VariableValue. An
	 * index outside 0..4 throws ArrayIndexOutOfBoundsException.
	 */
	public static VarArgMode fromIndex(int index)
	{
		return values()[index];
	}

	// the input type of arg 1 in a mode: plain text (no suggestions) for names, otherwise text
	public static int getInputType(int index)
	{
		return fromIndex(index) == VariableValue ? InputType.TYPE_CLASS_TEXT
			: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}
}
