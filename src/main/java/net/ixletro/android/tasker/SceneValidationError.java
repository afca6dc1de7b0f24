/*
 * Carries a message id and a scene name from a check until an activity can show them; show passes
 * both to Utils.showError.
 */
package net.ixletro.android.tasker;

import android.app.Activity;

/**
 * Why a scene can't serve an action's scene arg: a message id and the scene's name.
 */
public class SceneValidationError
{
	private final int messageId;
	private final String sceneName;

	public SceneValidationError(int messageId, String sceneName)
	{
		this.messageId = messageId;
		this.sceneName = sceneName;
	}

	public void show(Activity activity)
	{
		Utils.showError(activity, messageId, sceneName);
	}
}
