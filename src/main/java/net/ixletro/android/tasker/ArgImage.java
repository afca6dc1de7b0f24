/*
 * Keeps an image as a kind plus two strings whose meaning follows the kind; pack and the
 * BundleReader constructor save them under short keys. getDrawable, getUri and getIconResource
 * each read the image according to its kind. getDrawable also records whether the loaded bitmap
 * has alpha and its mean colour, which hasTransparency and getColour report until the next load.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * An image: a task's icon or an image argument. It is blank, a file, a drawable resource of a
 * package (by name), the icon of an app (package and activity class), or text standing for the
 * image (a variable) in an arg the user switched to text.
 */
public class ArgImage
{
	private static final int BLANK = 0, FILE = 1, RESOURCE = 2, APP = 3, TEXT = 4;

	private int kind = BLANK;
	// the path, the package or the text
	private String value = null;
	// the resource name or the activity class
	private String name = null;

	// what the last drawable loaded showed
	private boolean transparent = false;
	private int colour = 0;

	public ArgImage()
	{
	}

	public ArgImage(BundleReader r)
	{
		// A stored image without a kind reads back blank.
		kind = r.getInt("k", BLANK);
		value = r.getString("a");
		name = r.getString("b");
	}

	public BundleReader pack(int flags)
	{
		return new BundleReader().put("k", kind).put("a", value).put("b", name);
	}

	private void set(int kind, String value, String name)
	{
		this.kind = kind;
		this.value = value;
		this.name = name;
	}

	public void clear()
	{
		set(BLANK, null, null);
	}

	public void setFile(String path)
	{
		set(FILE, path, null);
	}

	public void setResource(String pkg, String resourceName)
	{
		set(RESOURCE, pkg, resourceName);
	}

	// a resource of this app, by id
	public void setDefault(Resources res, int resId)
	{
		// Turns the id into its package and entry name, the form getDrawable looks up by name.
		setResource(res.getResourcePackageName(resId), res.getResourceEntryName(resId));
	}

	public void setApp(String pkg, String cls)
	{
		set(APP, pkg, cls);
	}

	public void setText(String text)
	{
		set(TEXT, text, null);
	}

	public boolean isBlank()
	{
		return kind == BLANK;
	}

	public boolean isFile()
	{
		return kind == FILE;
	}

	public boolean isResource()
	{
		return kind == RESOURCE;
	}

	// text keeps its arg shown as text
	public boolean forceEnabled()
	{
		return kind == TEXT;
	}

	public String getPath()
	{
		return value;
	}

	// of a resource or an app
	public String getPackage()
	{
		return value;
	}

	public String getResourceName()
	{
		return name;
	}

	public String getDisplayString()
	{
		return kind == TEXT ? value : "";
	}

	public Uri getUri(Context context)
	{
		switch (kind)
		{
		case FILE:
			return Uri.fromFile(new File(value));
		case RESOURCE:
			// Builds an android.resource URI of the form package/drawable/name.
			return Uri.parse("android.resource://" + value + "/drawable/" + name);
		case APP:
			try
			{
				// Uses the app's own icon id, so the activity class plays no part in the URI.
				return Uri.parse("android.resource://" + value + "/"
					+ context.getPackageManager().getApplicationInfo(value, 0).icon);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return null;
			}
		default:
			return null;
		}
	}

	// for a launcher shortcut; null for an image that is no resource
	public Intent.ShortcutIconResource getIconResource(Context context)
	{
		Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
		// The package is set first, but the icon is returned only for a resource or an app.
		icon.packageName = value;
		if (kind == RESOURCE)
			icon.resourceName = value + ":drawable/" + name;
		else if (kind == APP)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				// Resolves the app icon's id to its full resource name within that app's
				// resources.
				icon.resourceName = pm.getResourcesForApplication(value)
					.getResourceName(pm.getApplicationInfo(value, 0).icon);
			}
			catch (PackageManager.NameNotFoundException | Resources.NotFoundException e)
			{
				return null;
			}
		}
		else
			return null;
		return icon;
	}

	/**
	 * The image scaled down to about width x height, or null for blank or text, or when the file,
	 * the resource or the app is gone.
	 */
	public Drawable getDrawable(Context context, int width, int height)
	{
		Drawable d = null;
		PackageManager pm = context.getPackageManager();
		try
		{
			switch (kind)
			{
			case FILE:
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the size, so the sample size can be chosen before any
				// pixels are decoded.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(value, o);
				o.inJustDecodeBounds = false;
				// Width and height must be positive or this divides by zero. For a 1000 by 800
				// file with 100 by 100 asked, min(10, 8) gives 8; a file smaller than the size
				// asked gives 0, which max raises to 1.
				o.inSampleSize = Math.max(1, Math.min(o.outWidth / width, o.outHeight / height));
				Bitmap b = BitmapFactory.decodeFile(value, o);
				if (b != null)
					d = new BitmapDrawable(context.getResources(), b);
				break;
			case RESOURCE:
				Resources res = pm.getResourcesForApplication(value);
				int id = res.getIdentifier(name, "drawable", value);
				// getIdentifier returns 0 for a name it doesn't find, which leaves the drawable
				// null.
				if (id != 0)
					d = res.getDrawable(id, null);
				break;
			case APP:
				d = TextUtils.isEmpty(name) ? pm.getApplicationIcon(value)
					: pm.getActivityIcon(new ComponentName(value, name));
				break;
			default:
				break;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			d = null;
		}
		// Reset on every load, while colour keeps its previous value when the new drawable is not
		// a bitmap; the colour stored below is forced fully opaque.
		transparent = false;
		if (d instanceof BitmapDrawable)
		{
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			transparent = b.hasAlpha();
			// scaling to one pixel averages the colour, weighted by alpha
			colour = Bitmap.createScaledBitmap(b, 1, 1, true).getPixel(0, 0) | 0xFF000000;
		}
		return d;
	}

	// whether the last drawable loaded has see-through parts
	public boolean hasTransparency()
	{
		return transparent;
	}

	// the mean colour of the last drawable loaded
	public int getColour()
	{
		return colour;
	}
}
