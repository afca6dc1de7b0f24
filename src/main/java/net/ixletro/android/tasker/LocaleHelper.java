/*
 * Reads the stored language on each call and overrides the locale in the context's resources. It
 * changes nothing when the setting is empty.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

// the language the user chose for the app (setting "lang", empty for the device's), applied to a context's resources
public class LocaleHelper
{
	public static void apply(Context context)
	{
		String lang = Utils.getPrefs(context).getString("lang", "");
		if (TextUtils.isEmpty(lang))
			return;
		Resources res = context.getResources();
		// The configuration is copied, so the one the resources hold is not changed in place
		// before updateConfiguration applies it.
		Configuration config = new Configuration(res.getConfiguration());
		// The setting is used as a bare language code, with no country part.
		config.setLocale(new Locale(lang));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
