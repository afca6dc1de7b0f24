/*
 * Keeps two parallel arrays matched by index. A level added to one needs its maximum at the same
 * position in the other.
 */
package net.ixletro.android.tasker;

/**
 * The levels the level action (code 999) sets, by name, each with its highest value.
 */
public class LevelValues
{
	private static final String[] levels = {"brightness", "contrast", "saturation", "volume"};
	private static final int[] maxima = {255, 100, 100, 15};

	public static String[] getLevels()
	{
		// Returns a copy, so callers cannot reorder the shared array and break its pairing with
		// maxima.
		return levels.clone();
	}

	// -1 for an unknown level
	public static int getMax(String level)
	{
		int index = Utils.indexOf(level, levels);
		return index == -1 ? -1 : maxima[index];
	}
}
