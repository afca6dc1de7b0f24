/*
 * Reads the language setting, applies it to resources, and knows which languages have a user
 * guide. getLanguage always gives a code, falling back to the device language. applyLocale leaves
 * the resources alone when no language is set.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// the language the user chose in the settings (pref "lang"; none: the device's)
public class LocaleUtil
{
	// languages the user guide is written in
	private static final List<String> GUIDE_LANGUAGES = Arrays.asList("en");

	public static String getLanguage(SharedPreferences prefs)
	{
		String lang = prefs.getString("lang", "");
		// Example: with no setting, on a device set to French, this gives "fr".
		return lang.length() == 0 ? Locale.getDefault().getLanguage() : lang;
	}

	// puts the chosen language in the context's configuration
	public static void applyLocale(Context context)
	{
		String lang = Utils.getPrefs(context).getString("lang", "");
		if (lang.length() == 0)
			return;
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		// new Locale(lang) takes the setting as a language code only.
		config.setLocale(new Locale(lang));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static boolean hasUserGuide(String lang)
	{
		// Only "en" is listed, so any other code, including a device default, gives false.
		return GUIDE_LANGUAGES.contains(lang);
	}
}
