/*
 * Pulls typed extras out of plugin intents, returning null rather than throwing when the data is
 * absent or of the wrong type.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

// what a Locale-API plugin sends back with its requests
public class LocalePluginHelper
{
	// the extra of the given class, or null (logged under tag) when it is missing or of another class
	public static <T> T retrievePassThroughData(Intent intent, String key, Class<T> cls, String tag)
	{
		Bundle extras = intent.getExtras();
		Object value = extras == null ? null : extras.get(key);
		// isInstance is false for null too, so one test covers missing extras, a missing key and a
		// wrong class. The log line says which.
		if (!cls.isInstance(value)) {
			Logger.debug(tag, key + ": " + (value == null ? "missing" : "not a " + cls.getSimpleName()));
			return null;
		}
		return cls.cast(value);
	}
}
