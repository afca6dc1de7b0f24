/*
 * Builds whatever activity the package manager names as the launcher, with native graphics so
 * drawing produces real pixels. main runs this test through JUnitCore and turns its outcome into
 * the exit code, 0 on success and 1 otherwise. print walks the decor view tree depth first,
 * indenting each level by two more spaces, and adds the resource id and text where a view has
 * them.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// starts the app under Robolectric (the README's start command): opens the launcher activity,
// prints its views and writes target/screenshot.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// The launcher class is loaded by name, and asSubclass throws if it is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// The bitmap takes the decor view's size after setup has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is written under "target", which must already exist, since FileOutputStream
		// does not create directories.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	private static void print(View v, String indent)
	{
		// getResourceEntryName gives the bare name after the slash, such as "button_zoom"; a view
		// without an id prints none.
		String id = v.getId() == View.NO_ID ? "" : " " + v.getResources().getResourceEntryName(v.getId());
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
