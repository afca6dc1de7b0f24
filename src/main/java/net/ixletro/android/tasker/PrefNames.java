package net.ixletro.android.tasker;

// names of the app's preference files
public class PrefNames
{
	// the one file of the app's settings (also the default shared preferences)
	public static final String SETTINGS = "net.ixletro.android.tasker_preferences";

	// the widgets' tasks, one per widget id (TaskerAppWidgetConfigure)
	public static final String WIDGETS = "widgets";
}
