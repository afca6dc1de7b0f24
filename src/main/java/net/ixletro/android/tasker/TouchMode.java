/*
 * Lists the scene editor's touch modes; their order must match the label list.
 */
package net.ixletro.android.tasker;

// how touches act in the scene editor; SceneEdit.touchModeLabels follows this declaration order
// (VIEW: like NORMAL without the long press, bars and arrows hidden)
public enum TouchMode
{
	MOVE, NORMAL, RESIZE, VIEW
}
