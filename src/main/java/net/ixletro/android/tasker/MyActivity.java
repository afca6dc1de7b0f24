package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;

// base of the app's screens
public class MyActivity extends Activity
{

	public static void setActivityResult(Activity activity, int resultCode, Intent data)
	{
		activity.setResult(resultCode, data);
	}
}
