package net.ixletro.android.tasker;

/**
 * The items HasArgsEdit.showChoiceDialog offers. No first-commit code fills or opens it, so it holds none.
 */
public class Choices
{
	public static String[] items = new String[0];
}
