package net.ixletro.android.tasker;

// names of the app's preference files
public class PrefNames
{
	// the one file of the app's settings (also the default shared preferences)
	public static final String SETTINGS = "net.ixletro.android.tasker_preferences";

	// the app's own state that is no setting (the last Settings tab, the last search)
	public static final String LOCAL_PREFS = "net.ixletro.android.tasker_local";

	// the last location fix of each location profile (by profile id), kept across monitor restarts
	public static final String LOCATIONS = "locations";

	// the widgets' tasks, one per widget id (TaskerAppWidgetConfigure)
	public static final String WIDGETS = "widgets";
}
