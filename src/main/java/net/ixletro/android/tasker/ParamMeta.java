/*
 * Reads rows out of one flat array of values, perRow values to a row, by computing each field's
 * index.
 */
package net.ixletro.android.tasker;

/**
 * A fixed table of argument rows for an argument editor (HasArgsEdit.checkParams, setHelpButtons):
 * per row its type (0 number, 1 text, 3 checkbox), label string, value spec (non-empty: fixed
 * values, so typing is not required), two ints the rows don't read, and its help string (-1 none).
 */
public class ParamMeta
{
	/**
	 * Row r starts at r * perRow; with perRow 6, row 2's type is at 12, its label at 13, its value
	 * spec at 14 and its help at 17.
	 */
	private final Object[] values;
	private final int perRow;

	// perRow values for each row, in the order type, label, value spec, int, int, help
	public ParamMeta(int perRow, Object... values)
	{
		this.perRow = perRow;
		this.values = values;
	}

	public int size()
	{
		// Integer division drops a short last row: 13 values at 6 per row make 2 rows.
		return values.length / perRow;
	}

	public int getType(int row)
	{
		// The value at that index must be a boxed Integer, or the cast throws.
		return (Integer) values[row * perRow];
	}

	public int getLabel(int row)
	{
		return (Integer) values[row * perRow + 1];
	}

	public String getValue(int row)
	{
		return (String) values[row * perRow + 2];
	}

	public int getHelpRes(int row)
	{
		return (Integer) values[row * perRow + 5];
	}
}
