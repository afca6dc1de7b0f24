/*
 * A shared public static array of strings, empty unless some caller replaces it.
 */
package net.ixletro.android.tasker;

/**
 * The items HasArgsEdit.showChoiceDialog offers. Nothing fills it, so it holds none.
 */
public class Choices
{
	public static String[] items = new String[0];
}
