/*
 * Fills one CodeTable of state codes in a static block that runs on first use of the class, then
 * forwards every lookup to that table. The single-arg getters read fields of the ArgInfo for a
 * code and arg. The block also collects textArgCodes from the table once it is filled.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of state codes (the codes of the state context, ActionArgs): for each code its
 * args as StateEdit shows them (number, choice, seek bar, text with its tag, checkbox, plugin
 * data) and MonitorService reads them. Names, labels and choices are hidden: they show as
 * placeholders. Plugin states are added under CodeNames' codes when it reads the plugins.
 */
public class ArgHelper
{
	static final CodeTable table = new CodeTable("#s");

	// the state codes whose text args can hold variables, which a variable change checks again
	public static int[] textArgCodes;

	static {
		// Each line registers a code with its arg spec string, which CodeTable parses into the
		// ArgInfo the getters below read.
		add(2, "c2");
		add(4, "s:btn s:bta s:btc b b b b");
		add(5, "s:ctit s:cloc s c3 s:ccal");
		add(7, "!s*6");
		add(10, "c2");
		add(12, "c2");
		add(14, "c2");
		add(16, "c2");
		add(30, "c2");
		add(40, "c3 s:p");
		add(50, "c2");
		add(80, "c2");
		add(100, "c2");
		add(103, "k0,100 k0,100,100");
		add(104, "k0,100 k0,100,100");
		add(105, "c5 b b i");
		add(106, "c3 k0,200 k0,200,200");
		add(107, "c2");
		add(110, "b b b b");
		add(120, "c2");
		add(122, "c2");
		add(123, "c2");
		add(125, "c2");
		add(135, "c2");
		add(140, "k0,100 k0,100,100");
		add(141, "c2");
		add(142, "c2");
		add(143, "c2");
		add(145, "k0,8 k0,8,8");
		add(148, "c2");
		add(149, "c2");
		add(150, "c2");
		add(154, "c2");
		add(160, "c2");
		add(161, "c2");
		add(165, "");
		add(170, "s:ssid s:mac s c10 i0,6000,0 b");
		add(175, "c2");
		add(180, "k0,100 k0,100,100");
		add(182, "k0,100 k0,100,100");
		add(185, "k0,100 k0,100,100");
		add(195, "c2");
		// Scans every registered code for an arg of type 1 (text); the contains check lists a code
		// with several text args only once.
		List<Integer> withText = new ArrayList<>();
		for (CodeTable.CodeInfo c : table.codes.values())
			for (CodeTable.ArgInfo a : c.args)
				if (a.type == 1 && !withText.contains(c.code))
					withText.add(c.code);
		// Computed once here, so it holds only the codes registered above, not codes added to the
		// table afterwards.
		textArgCodes = new int[withText.size()];
		// Copies the list into a plain int array, in the order the codes were found.
		for (int i = 0; i < textArgCodes.length; i++)
			textArgCodes[i] = withText.get(i);
	}

	private static void add(int code, String argSpec)
	{
		table.add(code, 0, 0, argSpec);
	}

	private static CodeTable.ArgInfo arg(int code, int arg)
	{
		// Looks up the ArgInfo that the single-arg getters below read a field from.
		return table.arg(code, arg);
	}

	// gives a new state its args and their defaults
	static void initArgs(ArgHolder state, int code)
	{
		table.initArgs(state, code);
	}

	// all codes, in code order
	static List<Integer> getCodes()
	{
		return table.getCodes(-1);
	}

	// the names of all codes, in the order of getCodes()
	public static String[] getNames()
	{
		return table.getNames();
	}

	public static String getName(int code)
	{
		return table.getName(code);
	}

	public static String getArgLabel(Resources res, int code, int arg)
	{
		return table.getArgLabel(code, arg);
	}

	// the page of the state's help, null for none
	public static String getHelpPage(int code)
	{
		return table.getHelpPage(code);
	}

	public static boolean isPlugin(int code)
	{
		return table.isPlugin(code);
	}

	// the names of a number arg's choices, null when it has none
	public static String[] getChoices(Resources res, int code, int arg)
	{
		return table.getChoices(code, arg);
	}

	public static boolean isSeekBar(int code, int arg)
	{
		return arg(code, arg).seekBar;
	}

	public static int getMax(int code, int arg)
	{
		return arg(code, arg).max;
	}

	public static int getMin(int code, int arg)
	{
		return arg(code, arg).min;
	}

	// the text shown beside a seek bar for its value
	public static String getValueLabel(Resources res, int code, int arg, int value)
	{
		// Shows the value as a plain decimal number, so 42 shows as "42".
		return Integer.toString(value);
	}

	public static boolean isIntMandatory(int code, int arg)
	{
		return arg(code, arg).required;
	}

	public static boolean isStringMandatory(int code, int arg)
	{
		// Int and string args share the same required flag of their ArgInfo.
		return arg(code, arg).required;
	}

	// the kind of a text arg, which decides its picker ("" plain text)
	public static String getTag(int code, int arg)
	{
		return arg(code, arg).stem;
	}

	public static int getLines(int code, int arg)
	{
		return arg(code, arg).lines;
	}

	// the edit activity of a plugin state, null when the code is no plugin
	public static ComponentName getPlugin(int code)
	{
		return table.getPlugin(code);
	}
}
