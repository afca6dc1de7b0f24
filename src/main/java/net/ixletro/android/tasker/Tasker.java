package net.ixletro.android.tasker;

import android.os.Bundle;

// the app's main screen: the user's profiles, tasks and scenes
public class Tasker extends MyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasker);
	}
}
