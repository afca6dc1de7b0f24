package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// Dialogs built for one choice; the icon picker offers the app's notification icons by drawable name.
public class DialogBuilder
{
	// the drawables the notification can show
	static final String [] notificationIcons = { "cust_notification", "cust_warning", "icon_transparent" };

	// told the drawable name of the chosen icon
	public interface IconListener
	{
		void onIconPicked(String name);
	}

	private final IconListener listener;

	private DialogBuilder(IconListener listener)
	{
		this.listener = listener;
	}

	public static DialogBuilder iconPicker(IconListener listener)
	{
		return new DialogBuilder(listener);
	}

	public AlertDialog showIn(final Activity activity)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, notificationIcons)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The cast holds because select_dialog_item is a single TextView.
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The drawable is looked up by name at run time; a missing one gives 0, which
				// shows no icon.
				int id = activity.getResources().getIdentifier(notificationIcons[position], "drawable", activity.getPackageName());
				row.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
				return row;
			}
		};
		return new AlertDialog.Builder(activity).setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				listener.onIconPicked(notificationIcons[which]);
			}
		}).show();
	}
}
