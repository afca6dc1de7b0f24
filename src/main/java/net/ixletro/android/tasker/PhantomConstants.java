/*
 * Names the package and the track-info broadcast action of the Phantom music player.
 */
package net.ixletro.android.tasker;

// the Phantom music player: its package and the broadcast with the track ("label") and "playing"
public class PhantomConstants
{
	public static final String PACKAGE_NAME = "com.phantom.music";
	public static final String ACTION_TRACK = PACKAGE_NAME + ".TRACK_INFO";
}
