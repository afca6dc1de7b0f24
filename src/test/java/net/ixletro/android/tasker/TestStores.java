package net.ixletro.android.tasker;

import java.lang.reflect.Field;

// drops the stores held in memory, as a restart of the app does; what was saved stays
class TestStores
{
	static void restart()
	{
		try {
			for (String name : new String[] { "editStore", "runStore" }) {
				Field f = ProfileStore.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
