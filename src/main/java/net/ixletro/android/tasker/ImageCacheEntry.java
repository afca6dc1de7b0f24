package net.ixletro.android.tasker;

// the images ImageCache keeps (Launcher: the home screen's wallpaper)
public enum ImageCacheEntry
{
	Launcher
}
