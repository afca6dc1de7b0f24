package net.ixletro.android.tasker;

// the notification icons by the number an older version stored for them
public class IconNames
{
	private static final String[] NAMES = { "cust_notification", "cust_transparent", "cust_warning" };

	// null for a number no icon had
	public static String nameForId(int id)
	{
		return id >= 0 && id < NAMES.length ? NAMES[id] : null;
	}
}
