/*
 * Reads the SELinux enforce file and returns the number on its first line, trimmed.
 */
package net.ixletro.android.tasker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

// the kernel's security mode (pseudo-setting 312): 1 enforcing, 0 permissive, -1 unknown
public class SystemInfo
{
	public static int getMode()
	{
		try (BufferedReader in = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
			String line = in.readLine();
			// An empty file, a missing or unreadable file, or text that is not a number all give
			// -1.
			return line == null ? -1 : Integer.parseInt(line.trim());
		}
		catch (IOException | NumberFormatException e) {
			return -1;
		}
	}
}
