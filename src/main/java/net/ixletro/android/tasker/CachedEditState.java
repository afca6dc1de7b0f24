/*
 * A plain holder of three package-visible fields, which keep their defaults of null and 0 until
 * set.
 */
package net.ixletro.android.tasker;

/**
 * Where the element editor was left for a scene: the element's name, the tab and the scroll (or
 * top action) position, so the next edit of that element opens there.
 */
public class CachedEditState
{
	String elementName;
	int tab;
	int position;

	public CachedEditState(SceneEditElement editor)
	{
	}
}
