/*
 * Maps a scene type number to the display mode used by default; any type other than 1 gives
 * Overlay.
 */
package net.ixletro.android.tasker;

/**
 * How a scene of a type (ProfileStore.getSceneType: 0 plain, 1 taking input) is shown by default;
 * its ordinal is the index of the matching OverlayType in code 47's display spinner.
 */
public enum SceneDisplayMode
{
	Overlay, OverlayBlocking;

	public static SceneDisplayMode fromType(int sceneType)
	{
		return sceneType == 1 ? OverlayBlocking : Overlay;
	}
}
