package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * One action of a task: its code, its typed args, a label, whether the task stops when it fails,
 * and the "if" conditions it runs under.
 */
public class TaskAction extends ArgHolder
{
	private final int code;
	private String label = null;
	private boolean stopOnError = true;
	private SourceWrapper conditions = null;

	public TaskAction(int code)
	{
		this.code = code;
	}

	public TaskAction(BundleReader r)
	{
		code = r.getInt("code", -1);
		label = r.getString("label");
		stopOnError = r.getBoolean("se", true);
		if (r.has("if"))
			conditions = new SourceWrapper(r.getReader("if"));
		readArgs(r);
	}

	public BundleReader pack(int flags)
	{
		return packArgs(flags)
			.put("code", code)
			.put("label", label)
			.put("se", stopOnError)
			.put("if", conditions == null ? null : conditions.pack(flags));
	}

	public int getCode()
	{
		return code;
	}

	// --- label, errors, conditions

	public boolean hasLabel()
	{
		return label != null;
	}

	public String getLabel()
	{
		return label;
	}

	// null for none
	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean stopsOnError()
	{
		return stopOnError;
	}

	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	@Override
	public boolean hasConditions()
	{
		return conditions != null && conditions.size() > 0;
	}

	@Override
	public SourceWrapper conditions()
	{
		return conditions;
	}

	// null for none
	public void setConditions(SourceWrapper conditions)
	{
		this.conditions = conditions;
	}

	// the code and args, for the log
	public String describe(Resources res)
	{
		StringBuilder sb = new StringBuilder("action ").append(code);
		for (int i = 0; i < getArgCount(); i++) {
			sb.append(i == 0 ? ": " : ", ");
			switch (getArgType(i)) {
				case 0: sb.append(getIntArg(i).isVariable() ? getIntArg(i).getVariable() : getIntArg(i).getValueString()); break;
				case 1: sb.append(getStringArg(i).getValue()); break;
				case 2: sb.append(getAppArg(i).getDisplayName()); break;
				case 3: sb.append(getBoolArg(i).isOn()); break;
				default: sb.append('-'); break;
			}
		}
		return sb.toString();
	}

	// what the action acts on, as its first text arg names it (the variable of a variable action)
	public String getTarget()
	{
		return getStringArg(0).getValue();
	}
}
