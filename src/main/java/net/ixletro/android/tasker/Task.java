/*
 * Holds a task's stored fields and actions and writes them to a BundleReader with pack; the reader
 * constructor reverses this, and copy goes through both. Beside the stored state it carries
 * per-run data the monitor sets (profile ids, mode, caller, local variables) and run states for
 * the editor. pack writes none of these, so copy moves the per-run fields by hand and its run
 * states start empty.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.os.Bundle;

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

	// for one run, as the monitor starts it: the profile that runs it (-1 none), the profile whose
	// settings it restores (-1 none), how it runs when already running, who runs it and its local variables
	private int profileId = -1;
	private int restoreProfileId = -1;
	private int mode = 0;
	private String caller = null;
	private Bundle variables = null;

	// an empty reader gives a new, empty task
	public Task(BundleReader r)
	{
		// Field initializers, including timer and runStates further down, run before this body, so
		// the timer read below is not reset afterwards. Missing keys give id -1 and priority 5.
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

	// a copy, with what the monitor gave it for one run (profile, mode, caller, variables)
	public Task copy()
	{
		// Going through pack with flags 0 builds new action and icon objects. The variables Bundle
		// is copied too, so adding keys to the copy's variables leaves this task's alone.
		Task t = new Task(pack(0));
		t.profileId = profileId;
		t.restoreProfileId = restoreProfileId;
		t.mode = mode;
		t.caller = caller;
		t.variables = variables == null ? null : new Bundle(variables);
		return t;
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
		// The live list, so changes made through it alter the task.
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
		// to counts positions after the removal: in [A, B, C, D], moveAction(0, 2) gives [B, C, A,
		// D].
		actions.add(to, actions.remove(from));
	}

	// where exported and imported task files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "tasks");
	}

	// --- the state of a run of the task, as the task editor follows it (not stored)

	private final java.util.Map<Integer, ActionState> runStates = new java.util.HashMap<>();

	public void setActionState(int index, ActionState state)
	{
		// A later state for the same index replaces the earlier one.
		runStates.put(index, state);
	}

	public void clearRunState()
	{
		runStates.clear();
	}

	// --- for one run

	public int getProfileId()
	{
		return profileId;
	}

	public void setProfileId(int profileId)
	{
		this.profileId = profileId;
	}

	public int getRestoreProfileId()
	{
		return restoreProfileId;
	}

	public void setRestoreProfileId(int profileId)
	{
		restoreProfileId = profileId;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean hasCaller()
	{
		return caller != null;
	}

	public String getCaller()
	{
		return caller;
	}

	public void setCaller(String caller)
	{
		this.caller = caller;
	}

	public boolean hasVariables()
	{
		return variables != null;
	}

	public Bundle getVariables()
	{
		return variables;
	}

	// null for none
	public void setVariables(Bundle variables)
	{
		this.variables = variables;
	}

	public void addVariables(Bundle more)
	{
		// Created on first use; keys already present are overwritten by the values in more.
		if (variables == null)
			variables = new Bundle();
		variables.putAll(more);
	}

	// the name of the local variable that holds the index-th parameter of a task run (from 1)
	public static String getParamVarName(int index)
	{
		// Index 1 gives %par1.
		return "%par" + index;
	}

	// the task and its actions, for the log
	public String describe(Resources res)
	{
		// A task named Home with priority 5 and one action starts as "Home (pri 5); action ",
		// followed by that action's code and args.
		StringBuilder sb = new StringBuilder(getName(res)).append(" (pri ").append(priority).append(")");
		for (TaskAction action : actions)
			sb.append("; ").append(action.describe(res));
		return sb.toString();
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
