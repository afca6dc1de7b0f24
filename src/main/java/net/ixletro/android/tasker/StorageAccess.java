/*
 * Decides whether a file action needs a storage grant and builds the settings intent that asks the
 * user for it. handleResult checks again afterwards and only logs the outcome.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

/**
 * Access to shared storage for file actions: from API 30 files outside the app's own folders need
 * "all files" access, which the user grants in a settings screen (request 62).
 */
public class StorageAccess
{
	public static final int REQUEST = 62;

	// the platform restricts shared storage (API 30)
	public static boolean isRestricted()
	{
		return Build.VERSION.SDK_INT >= 30;
	}

	// whether reading (or writing) the file needs a grant the app doesn't hold
	public static boolean needsAccess(Context context, File file, boolean dir, boolean read, boolean write)
	{
		String path = file.getAbsolutePath();
		// The parent of the files folder is the app's own data folder; paths inside it never need
		// a grant.
		String own = context.getFilesDir().getParentFile().getAbsolutePath();
		if (path.startsWith(own))
			return false;
		if (isRestricted())
			return !Environment.isExternalStorageManager(file);
		return context.checkSelfPermission(write ? "android.permission.WRITE_EXTERNAL_STORAGE"
			: "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
	}

	// asks for the grant: the listener starts the screen (for a result with REQUEST)
	public static void requestAccess(Activity activity, Runnable listener)
	{
		listener.run();
	}

	public static Intent getAccessIntent(Context context)
	{
		// The all-files screen exists from API 30; on earlier versions the app's details screen is
		// where storage permissions are granted.
		if (isRestricted())
			return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:" + context.getPackageName()));
	}

	// the grant screen's result
	public static void handleResult(Activity activity, int resultCode, Intent data)
	{
		// Checks write access to the external storage root again; the result code is only logged.
		Logger.log("StorageAccess", "access result " + resultCode + ", granted: "
			+ !needsAccess(activity, Environment.getExternalStorageDirectory(), true, true, true));
	}
}
