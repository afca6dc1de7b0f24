package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A task: an id (-1 until it is stored), a name (null for a task of its own profile or widget,
 * which has none), a priority, an icon and its list of actions.
 */
public class Task
{
	private int id;
	private String name;
	private int priority;
	private ArgImage icon;
	private final List<TaskAction> actions = new ArrayList<>();

	// an empty reader gives a new, empty task
	public Task(BundleReader r)
	{
		id = r.getInt("id", -1);
		name = r.getString("name");
		priority = r.getInt("pri", 5);
		icon = r.has("icon") ? new ArgImage(r.getReader("icon")) : new ArgImage();
		for (BundleReader a : r.getReaders("act"))
			actions.add(new TaskAction(a));
		if (r.has("timer"))
			timer = new WidgetType(r.getReader("timer"));
	}

	public BundleReader pack(int flags)
	{
		List<BundleReader> packed = new ArrayList<>();
		for (TaskAction action : actions)
			packed.add(action.pack(flags));
		return new BundleReader()
			.put("id", id)
			.put("name", name)
			.put("pri", priority)
			.put("icon", icon.pack(flags))
			.put("timer", timer == null ? null : timer.pack(flags))
			.putAll("act", packed);
	}

	public Task copy()
	{
		return new Task(pack(0));
	}

	public int getId()
	{
		return id;
	}

	// the store gives a task its id
	void setId(int id)
	{
		this.id = id;
	}

	public boolean hasName()
	{
		return name != null;
	}

	// null when it has none
	public String getName()
	{
		return name;
	}

	// a task without a name shows as the word for task (string 1412)
	public String getName(Resources res)
	{
		return hasName() ? name : StringResources.getString(res, 1412);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public ArgImage getIcon()
	{
		return icon;
	}

	public void setIcon(ArgImage icon)
	{
		this.icon = icon;
	}

	// --- actions

	public List<TaskAction> getActions()
	{
		return actions;
	}

	public int getActionCount()
	{
		return actions.size();
	}

	public TaskAction getAction(int index)
	{
		return actions.get(index);
	}

	public void addAction(TaskAction action)
	{
		actions.add(action);
	}

	public void insertAction(int index, TaskAction action)
	{
		actions.add(index, action);
	}

	public void removeAction(int index)
	{
		actions.remove(index);
	}

	// the action at from ends up at to
	public void moveAction(int from, int to)
	{
		actions.add(to, actions.remove(from));
	}

	// where exported and imported task files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "tasks");
	}

	// --- the countdown timer of a widget's task (TaskerAppWidgetConfigure), null for none

	private WidgetType timer = null;

	public WidgetType getTimer()
	{
		return timer;
	}

	public boolean hasTimer()
	{
		return timer != null;
	}

	public void setTimer(WidgetType timer)
	{
		this.timer = timer;
	}
}
