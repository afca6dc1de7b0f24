package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The image picker: a list of the images the modes (getIntent) offer; the one tapped is the
 * result (getResult). Modes: MODE_FILES the images in the icon-set folders under getImageDir(),
 * MODE_APPS the apps' icons, MODE_NONE an entry for no image, MODE_BUILT_IN this app's own icons.
 */
public class ImageSelect extends Activity
{
	public static final int MODE_FILES = 0x1, MODE_APPS = 0x2, MODE_NONE = 0x8, MODE_BUILT_IN = 0x100;

	private static final String EXTRA_MODES = "modes", EXTRA_IMAGE = "img";

	private final List<ArgImage> images = new ArrayList<>();
	private final List<String> labels = new ArrayList<>();

	public static Intent getIntent(Context context, int modes)
	{
		return new Intent(context, ImageSelect.class).putExtra(EXTRA_MODES, modes);
	}

	// the image picked, or null for none (or no result)
	public static ArgImage getResult(Intent data)
	{
		Bundle image = data == null ? null : data.getBundleExtra(EXTRA_IMAGE);
		return image == null ? null : new ArgImage(new BundleReader(image));
	}

	// the folder of the icon sets (a folder each), or null when the storage isn't there
	public static File getImageDir()
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return new File(Utils.getStorageDir(), "icons");
	}

	/**
	 * The images in the icon-set folders, sorted: their file names, with withSet the set's folder
	 * before each ("set/name"), with fullPaths their paths instead.
	 */
	public static List<String> getImageNames(boolean withSet, boolean fullPaths)
	{
		List<String> names = new ArrayList<>();
		File dir = getImageDir();
		File[] sets = dir == null ? null : dir.listFiles();
		if (sets != null)
			for (File set : sets)
			{
				File[] files = set.listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile())
							names.add(fullPaths ? f.getPath() : withSet ? set.getName() + "/" + f.getName() : f.getName());
			}
		Collections.sort(names);
		return names;
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		int modes = getIntent().getIntExtra(EXTRA_MODES, MODE_BUILT_IN);

		if ((modes & MODE_NONE) != 0)
			add(null, getString(R.string.image_none));
		if ((modes & MODE_BUILT_IN) != 0)
			for (Field f : R.drawable.class.getFields())
			{
				ArgImage image = new ArgImage();
				image.setResource(getPackageName(), f.getName());
				add(image, f.getName());
			}
		if ((modes & MODE_FILES) != 0)
			for (String path : getImageNames(false, true))
			{
				ArgImage image = new ArgImage();
				image.setFile(path);
				add(image, new File(path).getParentFile().getName() + "/" + new File(path).getName());
			}
		if ((modes & MODE_APPS) != 0)
		{
			PackageManager pm = getPackageManager();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			for (ResolveInfo info : pm.queryIntentActivities(launcher, 0))
			{
				ArgImage image = new ArgImage();
				image.setApp(info.activityInfo.packageName, info.activityInfo.name);
				add(image, info.loadLabel(pm).toString());
			}
		}

		ListView list = new ListView(this);
		list.setId(R.id.image_list);
		list.setAdapter(new ImageAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				pick(position);
			}
		});
		setContentView(list);
		setResult(RESULT_CANCELED);
	}

	private void add(ArgImage image, String label)
	{
		images.add(image);
		labels.add(label);
	}

	void pick(int position)
	{
		Intent result = new Intent();
		ArgImage image = images.get(position);
		if (image != null)
			result.putExtra(EXTRA_IMAGE, image.pack(0).toBundle());
		setResult(RESULT_OK, result);
		finish();
	}

	// each row: the image beside its label
	private class ImageAdapter extends ArrayAdapter<String>
	{
		private final int size = Utils.dpToPx(40);

		ImageAdapter()
		{
			super(ImageSelect.this, android.R.layout.simple_list_item_1, labels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = (TextView) super.getView(position, convertView, parent);
			ArgImage image = images.get(position);
			Drawable d = image == null ? null : image.getDrawable(ImageSelect.this, size, size);
			if (d != null)
				d.setBounds(0, 0, size, size);
			row.setCompoundDrawables(d, null, null, null);
			row.setCompoundDrawablePadding(size / 4);
			return row;
		}
	}
}
