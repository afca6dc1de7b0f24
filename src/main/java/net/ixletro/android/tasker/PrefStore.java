/*
 * Makes random keys of 16 hex digits for stored values.
 */
package net.ixletro.android.tasker;

import java.security.SecureRandom;

/**
 * Keys for the values an action stores: a new key is random, 16 hex digits.
 */
public class PrefStore
{
	private static final SecureRandom random = new SecureRandom();

	public static String generateKey()
	{
		// %016x pads to 16 digits and prints a negative long as its unsigned bits, so every key
		// has exactly 16 digits; 255 gives fourteen zeros and then ff.
		return String.format("%016x", random.nextLong());
	}
}
