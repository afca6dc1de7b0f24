/*
 * Reports the end of a test run to the ActionEdit that started it. Any error is prefixed with the
 * label of the argument at argIndex.
 */
package net.ixletro.android.tasker;

/**
 * Told on the main thread when a script the action editor test-runs has finished: it shows the
 * script's result (or its error) and ends the run in the editor, which shows its test button again.
 */
public class JsTestCallback
{
	private final ActionEdit editor;
	private final int argIndex;

	public JsTestCallback(ActionEdit editor, int argIndex)
	{
		this.editor = editor;
		this.argIndex = argIndex;
	}

	public void onScriptDone(String result, String error)
	{
		// An error wins over a result. When both are null nothing is shown, but stopJs still runs,
		// so the run always ends.
		if (error != null)
			Utils.showErrorText(editor, editor.labels[argIndex].getText() + ": " + error);
		else if (result != null)
			Utils.showMessageText(editor, result);
		editor.stopJs();
	}
}
