package net.ixletro.android.tasker;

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
}
