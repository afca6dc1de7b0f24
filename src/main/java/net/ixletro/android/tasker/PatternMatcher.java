/*
 * Turns a user pattern into one regular expression per '/' alternative and tells whether any of
 * them matches the whole text.
 */
package net.ixletro.android.tasker;

import java.util.regex.Pattern;

/**
 * The rules of the compare operators of "if" conditions, and the match of a text against a user's
 * pattern: alternatives split by '/', '*' for any run of characters, case ignored.
 */
public class PatternMatcher
{
	// IsSet and IsNotSet look at the left side only
	public static boolean isUnary(CompareOp op)
	{
		return op == CompareOp.IsSet || op == CompareOp.IsNotSet;
	}

	public static boolean matches(String pattern, String text)
	{
		// split drops trailing empty strings, so a pattern made only of slashes has no
		// alternatives and matches nothing.
		for (String alternative : pattern.split("/"))
		{
			StringBuilder regex = new StringBuilder();
			for (String part : alternative.split("\\*", -1))
			{
				if (regex.length() > 0)
					regex.append(".*");
				// Each literal part is quoted, so regex characters match themselves. Quoting even
				// an empty part gives a non-empty string, so a leading '*' still adds '.*'.
				// Example: a*b becomes \Qa\E.*\Qb\E.
				regex.append(Pattern.quote(part));
			}
			if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches())
				return true;
		}
		return false;
	}
}
