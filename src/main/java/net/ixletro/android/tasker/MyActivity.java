package net.ixletro.android.tasker;

import android.app.Activity;

// base of the app's screens
public class MyActivity extends Activity
{
}
