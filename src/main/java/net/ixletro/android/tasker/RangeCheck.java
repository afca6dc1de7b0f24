/*
 * Reads each CPU's frequency and governor files under /sys, and checks values against them. Every
 * read goes through read, which turns any IOException into an empty string, so a missing file, an
 * offline CPU or denied access looks like an empty list or a zero. Nothing is cached; each call
 * reads the files again.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The CPUs' frequency ranges and governors, as the kernel lists them under /sys; the CPU action
 * (code 915) is checked against them. A CPU the kernel lists nothing for has no frequencies and no
 * governors.
 */
public class RangeCheck
{
	private static final String CPU_DIR = "/sys/devices/system/cpu";
	private static final Pattern CPU_NAME = Pattern.compile("cpu[0-9]+");

	// the content of a file of a CPU's cpufreq folder, trimmed; "" when it can't be read
	private static String read(int cpu, String name)
	{
		try
		{
			File file = new File(CPU_DIR + "/cpu" + cpu + "/cpufreq/" + name);
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private static List<String> readList(int cpu, String name)
	{
		String text = read(cpu, name);
		// The text is split on whitespace, and empty text gives an empty list rather than a list
		// with one empty string.
		return text.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(text.split("\\s+")));
	}

	public static int getCpuCount()
	{
		// Only names matching cpu followed by digits are counted, so cpufreq and cpuidle are not.
		String[] names = new File(CPU_DIR).list();
		int count = 0;
		if (names != null)
			for (String name : names)
				if (CPU_NAME.matcher(name).matches())
					count++;
		// The JVM's processor count is used when the folder cannot be listed or holds no such
		// names.
		return count == 0 ? Runtime.getRuntime().availableProcessors() : count;
	}

	// in kHz
	public static List<String> getFrequencies(int cpu)
	{
		return readList(cpu, "scaling_available_frequencies");
	}

	public static boolean isValidFrequency(int cpu, int frequency)
	{
		List<String> frequencies = getFrequencies(cpu);
		if (frequencies.isEmpty())
			return frequency >= getMinFrequency(cpu) && frequency <= getMaxFrequency(cpu);
		// The comparison is on text, so the value must match a listed entry exactly.
		return frequencies.contains(Integer.toString(frequency));
	}

	// 0 when unknown
	public static int getMinFrequency(int cpu)
	{
		Integer f = Utils.parseInt(read(cpu, "cpuinfo_min_freq"));
		// A value Utils.parseInt cannot read counts as unknown.
		return f == null ? 0 : f;
	}

	public static int getMaxFrequency(int cpu)
	{
		Integer f = Utils.parseInt(read(cpu, "cpuinfo_max_freq"));
		return f == null ? 0 : f;
	}

	// withCurrent also lists the governor in use when the kernel doesn't list it as available
	public static List<String> getGovernors(int cpu, boolean withCurrent)
	{
		List<String> governors = readList(cpu, "scaling_available_governors");
		String current = getGovernor(cpu);
		// The governor in use is added at the end of the list, and only when it is known and not
		// already listed.
		if (withCurrent && !current.isEmpty() && !governors.contains(current))
			governors.add(current);
		return governors;
	}

	// the governor in use, "" when unknown
	public static String getGovernor(int cpu)
	{
		return read(cpu, "scaling_governor");
	}

	public static boolean isValidGovernor(int cpu, String governor, boolean withCurrent)
	{
		return getGovernors(cpu, withCurrent).contains(governor);
	}
}
