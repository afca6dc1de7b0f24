package net.ixletro.android.tasker;

// the images ImageCache keeps: the home screen's and the lock screen's wallpaper
public enum ImageCacheEntry
{
	Launcher, Lock
}
