/*
 * Turns on the countdown in the inherited widget set-up, and puts a hidden button with id
 * button_left_one above whatever view the set-up shows.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The set-up of a timer widget (TimerWidgetProvider): the widget set-up with its countdown on, and
 * the countdown's button (button_left_one) under the task editor.
 */
public class TimerWidgetConfigure extends TaskerAppWidgetConfigure
{
	{
		// Set in an instance initializer, so it already holds before any lifecycle method runs.
		timerEnabled = true;
	}

	@Override
	public void setContentView(View view)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button countdown = new Button(this);
		countdown.setId(R.id.button_left_one);
		countdown.setVisibility(View.GONE);
		layout.addView(countdown);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(layout);
	}
}
