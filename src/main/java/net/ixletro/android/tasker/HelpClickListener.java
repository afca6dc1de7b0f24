package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.View;

// a help button: shows the help text of a label
public class HelpClickListener implements View.OnClickListener
{
	private final Activity activity;
	private final int titleId;
	private final int helpId;

	public HelpClickListener(Activity activity, int titleId, int helpId)
	{
		this.activity = activity;
		this.titleId = titleId;
		this.helpId = helpId;
	}

	public void onClick(View v)
	{
		SystemServices.showHelp(activity, titleId, helpId);
	}
}
