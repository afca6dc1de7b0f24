/*
 * makes a test act as if the app had restarted, by dropping the in-memory stores and plugin tables
 * through reflection.
 */
package net.ixletro.android.tasker;

import java.lang.reflect.Field;
import java.util.Map;

// drops the stores and the plugins read held in memory, as a restart of the app does; what was saved stays
class TestStores
{
	static void restart()
	{
		try {
			// with the static fields null, the next getEditStore must load from what was saved
			for (String name : new String[] { "editStore", "runStore" }) {
				Field f = ProfileStore.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
			Field plugins = CodeNames.class.getDeclaredField("plugins");
			plugins.setAccessible(true);
			// each kind's map is emptied in place, so any holder of the same map sees it empty
			for (Map<?, ?> kind : ((Map<?, Map<?, ?>>) plugins.get(null)).values())
				kind.clear();
			ButtonTypes.table.setPlugins(CodeType.Event, ButtonTypes.CATEGORY_PLUGIN);
			ArgHelper.table.setPlugins(CodeType.Condition, 0);
		}
		catch (ReflectiveOperationException e) {
			// a missing field makes the test fail, not pass silently
			throw new AssertionError(e);
		}
	}
}
