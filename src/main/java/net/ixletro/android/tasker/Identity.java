package net.ixletro.android.tasker;

import java.util.UUID;

// a new id for a running instance of the monitor
public class Identity
{
	public static String newId()
	{
		return UUID.randomUUID().toString();
	}
}
