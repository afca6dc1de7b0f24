/*
 * Caches drawables in one static map under the class lock. The key is the image's packed text plus
 * the size, so the same image at another size is loaded separately.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Drawables loaded for scene elements, kept by name so a scene shown again needn't load them
 * again; emptied (clearAll) when the settings ask to save memory.
 */
public class ResourceCache
{
	private static final Map<String, Drawable> drawables = new HashMap<>();

	// the image's drawable at the size, loaded once
	public static synchronized Drawable load(Context context, ArgImage image, int width, int height)
	{
		String key = image.pack(0).toText(0) + width + "x" + height;
		// The presence check uses containsKey, so a null drawable is stored as well and returned
		// later without loading again.
		if (!drawables.containsKey(key))
			drawables.put(key, image.getDrawable(context, width, height));
		return drawables.get(key);
	}

	public static synchronized void clearAll()
	{
		drawables.clear();
	}
}
