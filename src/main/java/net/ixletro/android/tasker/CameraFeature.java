/*
 * The four camera settings CameraProxy.getSupportedValues can list; Scene is its default case.
 */
package net.ixletro.android.tasker;

/**
 * The camera settings a photo action can set, as the camera reports them.
 */
public enum CameraFeature
{
	Flash, Focus, White, Scene
}
