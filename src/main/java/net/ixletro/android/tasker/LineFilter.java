/*
 * The search text is lowercased once, at construction, so each matches call only lowercases the
 * line. Regular expressions are compiled once and use the case-insensitive flag instead.
 * Locale.ROOT keeps the lowercasing the same whatever the device language.
 */
package net.ixletro.android.tasker;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// Whether a line of text matches what the user searches for, by match type: 0 starts with, 1 contains,
// 2 matches a regular expression. Case is ignored.
public class LineFilter
{
	private final String text;
	private final int matchType;
	private final Pattern pattern;

	public LineFilter(String text, int matchType) throws PatternSyntaxException
	{
		this.text = text.toLowerCase(Locale.ROOT);
		this.matchType = matchType;
		// An invalid expression throws PatternSyntaxException here, so callers learn of it before
		// any line is tested.
		pattern = matchType == 2 ? Pattern.compile(text, Pattern.CASE_INSENSITIVE) : null;
	}

	public boolean matches(String line)
	{
		if (line == null)
			return false;
		if (matchType == 2)
			return pattern.matcher(line).find();
		String l = line.toLowerCase(Locale.ROOT);
		// Any matchType other than 0 or 2 is treated as contains.
		return matchType == 0 ? l.startsWith(text) : l.contains(text);
	}
}
