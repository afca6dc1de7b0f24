package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

// a list from what the platform hands back (a list, a collection or an array); null stays null
public class CollectionUtil
{
	public static List asList(Object o)
	{
		if (o == null || o instanceof List)
			return (List) o;
		if (o instanceof Collection)
			return new ArrayList((Collection) o);
		return Arrays.asList((Object[]) o);
	}
}
