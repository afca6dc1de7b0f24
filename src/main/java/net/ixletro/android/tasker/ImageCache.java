package net.ixletro.android.tasker;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wallpapers kept aside: the wallpaper a task is about to change is stored under its entry
 * (ImageCacheEntry), so a profile can put it back, and a scene editor can show it behind the scene.
 */
public class ImageCache
{
	// the wallpaper can be set for the home and the lock screen apart
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= 24;
	}

	// the entry of the wallpaper action's screen choice: 0 home, 1 lock, 2 both (kept as the home screen's)
	public static ImageCacheEntry forIndex(int index)
	{
		return index == 1 ? ImageCacheEntry.Lock : ImageCacheEntry.Launcher;
	}

	private static File fileOf(Context context, ImageCacheEntry entry)
	{
		return new File(context.getCacheDir(), "wallpaper_" + entry.name() + ".png");
	}

	// keeps the current wallpaper under the entry; false when there is none to keep
	public static boolean store(Context context, ImageCacheEntry entry)
	{
		Drawable d = WallpaperManager.getInstance(context).getDrawable();
		if (d == null)
			return false;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		try (OutputStream out = new FileOutputStream(fileOf(context, entry)))
		{
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Logger.error("ImageCache", "store " + entry + ": " + e);
			return false;
		}
	}

	// the wallpaper kept under the entry; null when none is kept
	public static Drawable load(Context context, ImageCacheEntry entry)
	{
		File file = fileOf(context, entry);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
