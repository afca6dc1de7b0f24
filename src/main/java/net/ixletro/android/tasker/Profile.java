/*
 * Holds one profile's contexts, task ids and settings, reads them from a BundleReader and packs
 * them back under the same keys. Contexts sit in fixed slots, and the slot decides which class is
 * made when reading and which type the context is given. The monitor uses isActive, isInstant and
 * the cooldown to decide when tasks fire, and keeps counts in the int settings, which are
 * allocated only once one is set. updateFrom lets a profile the monitor holds take a newer copy's
 * data without losing its contexts' state.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * A profile: its id and name, up to eight contexts in fixed slots (0 app, 1 time, 2 day,
 * 3 location, 4 to 6 states, 7 event), the ids of its enter (0) and exit (1) tasks (-1 none),
 * and its settings: enabled, locked, priority, cooldown in seconds, whether device settings are
 * restored on exit, how its tasks run when one is already running (task mode), whether its tasks
 * are told its id, and a version that changes with its data. Up to SETTING_COUNT int settings
 * (Integer.MIN_VALUE unset) are kept for the monitor: 0 to 2 stand in for the battery level, status
 * and health the profile sees; 3 counts for the profile's event (the step counter's steps) and is
 * cleared when the profile goes active or inactive.
 */
public class Profile
{
	public static final int SLOT_COUNT = 8;
	public static final int SETTING_COUNT = 4;

	private final int id;
	private String name;
	private final ProfileContext[] contexts = new ProfileContext[SLOT_COUNT];
	private final int[] taskIds = { -1, -1 };
	private boolean enabled = true;
	private boolean locked = false;
	private int priority = 0;
	private int cooldown = 0;
	private boolean restoresSettings = false;
	private int version = 0;
	private int taskMode = 0;
	private boolean passesProfileId = true;
	/**
	 * Null until a setting is set; after that it has SETTING_COUNT entries, and Integer.MIN_VALUE
	 * marks an entry as unset, which pack then skips.
	 */
	private int[] settings = null;

	public Profile(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Profile(BundleReader r)
	{
		// Each key read here has a matching put in pack; a missing key takes the same default a
		// new profile has.
		id = r.getInt("id", -1);
		name = r.getString("name");
		for (int slot = 0; slot < SLOT_COUNT; slot++) {
			// An empty slot has no entry in the bundle and stays null.
			BundleReader c = r.getReader("ctx" + slot);
			if (c != null)
				setContext(slot, newContext(slot, c));
		}
		taskIds[0] = r.getInt("enter", -1);
		taskIds[1] = r.getInt("exit", -1);
		enabled = r.getBoolean("on", true);
		locked = r.getBoolean("lock", false);
		priority = r.getInt("pri", 0);
		cooldown = r.getInt("cool", 0);
		restoresSettings = r.getBoolean("rest", false);
		version = r.getInt("ver", 0);
		taskMode = r.getInt("tmode", 0);
		passesProfileId = r.getBoolean("passid", true);
		// Only settings present are set, so a profile saved without any keeps settings null, and
		// hasSettings answers false.
		for (int i = 0; i < SETTING_COUNT; i++)
			if (r.has("set" + i))
				setIntSetting(i, r.getInt("set" + i, 0));
	}

	public BundleReader pack(int flags)
	{
		BundleReader r = new BundleReader().put("id", id).put("name", name);
		for (int slot = 0; slot < SLOT_COUNT; slot++)
			if (contexts[slot] != null)
				r.put("ctx" + slot, contexts[slot].pack(flags));
		r.put("enter", taskIds[0]).put("exit", taskIds[1]).put("on", enabled).put("lock", locked)
			.put("pri", priority).put("cool", cooldown).put("rest", restoresSettings).put("ver", version)
			.put("tmode", taskMode).put("passid", passesProfileId);
		// The null check in the loop condition ends the loop at once for a profile without
		// settings.
		for (int i = 0; settings != null && i < SETTING_COUNT; i++)
			if (settings[i] != Integer.MIN_VALUE)
				r.put("set" + i, settings[i]);
		return r;
	}

	private static ProfileContext newContext(int slot, BundleReader r)
	{
		switch (slot) {
			case 0: return new AppMatcher(r);
			case 1: return new AlarmHelper(r);
			case 2: return new ConditionTimer(r);
			case 3: return new LatLongUtil(r);
			// The event slot can hold two classes, and the stored code decides which one reads the
			// bundle; slots 4 to 6 read as ActionArgs.
			case 7: return r.getInt("code", -1) == TimeState.MONITOR_START ? new TimeState(r) : new ExtraSource(r);
			default: return new ActionArgs(r);
		}
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean hasName()
	{
		return !TextUtils.isEmpty(name);
	}

	public boolean hasContext(int slot)
	{
		return contexts[slot] != null;
	}

	public ProfileContext getContext(int slot)
	{
		return contexts[slot];
	}

	// puts a context in a slot (null empties it); a state context takes the slot as its type
	public void setContext(int slot, ProfileContext context)
	{
		if (context != null)
			context.setType(slot);
		contexts[slot] = context;
	}

	// the number of slots in use
	public int getContextCount()
	{
		int count = 0;
		for (ProfileContext c : contexts)
			if (c != null)
				count++;
		return count;
	}

	// the index-th context in use, in slot order
	public ProfileContext getUsedContext(int index)
	{
		for (ProfileContext c : contexts)
			if (c != null && index-- == 0)
				return c;
		return null;
	}

	public int getUsedContextType(int index)
	{
		return getUsedContext(index).getType();
	}

	public int getActiveContextCount()
	{
		int count = 0;
		for (ProfileContext c : contexts)
			if (c != null && c.isActive())
				count++;
		return count;
	}

	// all contexts but the event are active (the event fires by itself)
	public boolean isActive()
	{
		// Slot 7 is left out, and with no context in slots 0 to 6 the answer is true.
		for (int slot = 0; slot < 7; slot++)
			if (contexts[slot] != null && !contexts[slot].isActive())
				return false;
		return true;
	}

	public void deactivate()
	{
		for (ProfileContext c : contexts)
			if (c != null)
				c.setActive(false);
	}

	// its time context repeats
	public boolean isRepeating()
	{
		// The cast needs an AlarmHelper in slot 1, which is what reading from a bundle always puts
		// there.
		return hasContext(1) && ((AlarmHelper) contexts[1]).hasRepeat();
	}

	// it fires its tasks at once rather than staying active: it has an event or a repeating time
	public boolean isInstant()
	{
		return hasContext(7) || isRepeating();
	}

	public int getTaskId(int which)
	{
		return taskIds[which];
	}

	public boolean hasTask(int which)
	{
		return taskIds[which] != -1;
	}

	public void setTaskId(int which, int taskId)
	{
		taskIds[which] = taskId;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setDisabled(boolean disabled)
	{
		enabled = !disabled;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public int getPriority()
	{
		return priority;
	}

	public boolean restoresSettings()
	{
		return restoresSettings;
	}

	public int getVersion()
	{
		return version;
	}

	// still cooling down from a firing at lastFired (milliseconds)
	public boolean checkCooldown(long lastFired)
	{
		// Example: with cooldown 30 and a firing at 10000 ms, a check at 25000 ms leaves 15000 ms,
		// so it is still cooling down; from 40000 ms on the answer is 0.
		return getCooldownRemaining(lastFired) > 0;
	}

	// milliseconds left of the cooldown after a firing at lastFired, 0 when over
	public long getCooldownRemaining(Long lastFired)
	{
		// cooldown * 1000L is computed as a long, so a large cooldown in seconds doesn't overflow
		// int.
		return Math.max(0, lastFired + cooldown * 1000L - System.currentTimeMillis());
	}

	// where exported and imported profile files are kept
	public static File getExportDir()
	{
		return new File(Utils.getStorageDir(), "profiles");
	}

	// the name, or the id of a profile without one
	public String getDisplayName(Context context)
	{
		// The context is not used; an unnamed profile with id 5 shows 5.
		return hasName() ? name : String.valueOf(id);
	}

	// who runs a task of the profile ("enter" or "exit"), as the task runner reports it
	public String getTaskLabel(String which)
	{
		// Example: Home/enter, or 5/exit for an unnamed profile with id 5.
		return (hasName() ? name : String.valueOf(id)) + "/" + which;
	}

	public int getTaskMode()
	{
		return taskMode;
	}

	public boolean passesProfileId()
	{
		return passesProfileId;
	}

	// it has contexts to hold (a profile without any never becomes active)
	public boolean hasConditions()
	{
		return getContextCount() > 0;
	}

	public boolean hasSettings()
	{
		return settings != null;
	}

	public int getIntSetting(int index)
	{
		// With no settings array every index reads as unset.
		return settings == null ? Integer.MIN_VALUE : settings[index];
	}

	// the setting, or def while it is unset
	public int getInt(int index, int def)
	{
		int value = getIntSetting(index);
		return value == Integer.MIN_VALUE ? def : value;
	}

	public void setIntSetting(int index, int value)
	{
		if (settings == null) {
			// Filled with MIN_VALUE so that the settings not set here read as unset rather than 0.
			settings = new int[SETTING_COUNT];
			java.util.Arrays.fill(settings, Integer.MIN_VALUE);
		}
		settings[index] = value;
	}

	// the count of the profile's event (setting 3)
	public void setCount(int count)
	{
		setIntSetting(3, count);
	}

	// its activations are counted (slot 3 holds a count), so the monitor keeps the count up to date
	public boolean tracksActivation()
	{
		return getIntSetting(3) != Integer.MIN_VALUE;
	}

	/**
	 * Takes the data of the same profile from a newer copy of the store (name, tasks, settings),
	 * keeping the contexts and what the monitor knows of their state.
	 */
	public void updateFrom(Profile newer)
	{
		// Contexts, with their active marks and check times, and the int settings are not copied,
		// so the monitor's counts survive an update.
		name = newer.name;
		taskIds[0] = newer.taskIds[0];
		taskIds[1] = newer.taskIds[1];
		enabled = newer.enabled;
		locked = newer.locked;
		priority = newer.priority;
		cooldown = newer.cooldown;
		restoresSettings = newer.restoresSettings;
		taskMode = newer.taskMode;
		passesProfileId = newer.passesProfileId;
		version = newer.version;
	}
}
