/*
 * Lists the scene element kinds; doElement in ExecuteService sets text only on TEXT, TEXTEDIT and
 * BUTTON elements.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of scene element. PROPERTIES is the scene's own settings, edited as an element.
 */
public enum ElementType
{
	TEXT,
	TEXTEDIT,
	IMAGE,
	DOODLE,
	RECT,
	OVAL,
	SLIDER,
	PICKER,
	MAP,
	WEB,
	BUTTON,
	MENU,
	PROPERTIES
}
