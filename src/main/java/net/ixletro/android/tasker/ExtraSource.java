/*
 * Holds a profile's event condition and tests occurred events against it. A new context gets its
 * args and their defaults from ButtonTypes and keeps those same objects in given. When the monitor
 * builds an occurred event the same way and fills in what it saw, reports can tell a filled arg
 * from a default by object identity. matches walks this context's args, filters only on those the
 * occurred event reports, and clears the matched mark on failure. toBundle turns the args into
 * %evtprm variables, and pack and the BundleReader constructor save and restore priority and abort
 * alongside the args.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The event context of a profile (slot 7): an event code with its arguments, the priority index
 * its receiver is registered with, and whether a matched event is kept from other receivers
 * (abort).
 */
public class ExtraSource extends ArgContext
{
	/**
	 * Saved under "pri"; 0 is both the start value and the default when a bundle lacks it.
	 */
	private int priority = 0;
	private boolean abort = false;
	// the args as the registry gave them: one still held was not reported by the event
	private final List<Object> given = new ArrayList<>();

	// a new event of the code, with its args and their defaults from the registry
	public ExtraSource(int code)
	{
		super(7, code);
		initArgs(code);
	}

	/**
	 * Restores a packed context whose args come from the bundle through ArgContext, so given stays
	 * empty and every typed arg of such an object counts as reported.
	 */
	public ExtraSource(BundleReader r)
	{
		super(7, r);
		priority = r.getInt("pri", 0);
		abort = r.getBoolean("abort", false);
	}

	@Override
	public BundleReader pack(int flags)
	{
		return packArgs().put("pri", priority).put("abort", abort);
	}

	// another code takes that code's args
	@Override
	public void setCode(int code)
	{
		// The same code keeps the user's args; only a change replaces them with the new code's
		// defaults, and that happens before the code itself is stored.
		if (code != getCode()) {
			clearArgs();
			initArgs(code);
		}
		super.setCode(code);
	}

	private void initArgs(int code)
	{
		ButtonTypes.initArgs(this, code);
		// Records, arg by arg, the exact objects initArgs placed, as the baseline that reports
		// compares against.
		given.clear();
		for (int i = 0; i < getArgCount(); i++)
			given.add(getArg(i));
	}

	// whether the event set arg i itself, not just holding the registry's default
	private boolean reports(int i)
	{
		// Compared by reference: an arg replaced by a new object since initArgs counts as reported
		// even when its value is equal, and one left in place does not. Args of type -1 never
		// report, and a typed index past given (a restored context) always does.
		return getArgType(i) != -1 && (i >= given.size() || getArg(i) != given.get(i));
	}

	public String getName()
	{
		return ButtonTypes.getName(getCode());
	}

	public String getArgLabel(Resources res, int index)
	{
		return ButtonTypes.getArgLabel(res, getCode(), index);
	}

	// the page of its help, null for none
	public String getHelpAnchor()
	{
		return ButtonTypes.getHelpAnchor(getCode());
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public boolean isAbort()
	{
		return abort;
	}

	public void setAbort(boolean abort)
	{
		this.abort = abort;
	}

	/**
	 * Whether an event that occurred (its code and args as the monitor read them) is one this
	 * context waits for: same code, and each arg the context sets fits the event's arg of that
	 * index (text: a pattern, variables replaced; number: equal, 0 for any; on/off: equal; app: the
	 * event's app is one of the context's). An arg the event does not report does not filter. A
	 * context that does not match is no longer marked matched.
	 */
	public boolean matches(ExtraSource occurred, Context context)
	{
		// Unequal codes fail at once; otherwise the loop stops at the first arg that does not fit.
		// An arg the occurred event does not report is skipped, so an event that reports none
		// matches on its code alone.
		boolean match = occurred.getCode() == getCode();
		for (int i = 0; match && i < getArgCount(); i++)
			if (occurred.reports(i))
				match = argFits(i, occurred, context);
		if (!match)
			reset();
		return match;
	}

	private boolean argFits(int i, ExtraSource occurred, Context context)
	{
		switch (getArgType(i)) {
			case 0: {
				// Unset or 0 accepts any number; otherwise the event's arg must also be a number
				// and equal, e.g. a wanted 3 fits an event's 3 but not 5.
				ArgItem want = getIntArg(i);
				return !want.isSet() || want.getValue() == 0
					|| occurred.getArgType(i) == 0 && occurred.getIntArg(i).getValue() == want.getValue();
			}
			case 1: {
				String pattern = getStringArg(i).getValue();
				// An empty pattern accepts anything, even an event whose arg is not text.
				if (TextUtils.isEmpty(pattern))
					return true;
				String value = occurred.getArgType(i) == 1 ? occurred.getStringArg(i).getValue() : null;
				// a file event's file or folder (a relative name is under the storage folder): a change
				// to it or to anything in it fits
				if (ButtonTypes.getCategory(getCode()) == ButtonTypes.CATEGORY_FILE && value != null) {
					// An absolute pattern is used as is and a relative one is resolved under the
					// storage folder; the separator added in the prefix test keeps siblings out,
					// e.g. watching Docs fits Docs and Docs/a.txt but not Docs2.
					File watched = pattern.startsWith(File.separator) ? new File(pattern) : new File(Utils.getStorageDir(), pattern);
					return value.equals(watched.getPath()) || value.startsWith(watched.getPath() + File.separator);
				}
				// a variable's name (a variable event's arg) is matched as written, not by its value
				if (!"var".equals(ButtonTypes.getArgStem(getCode(), i)))
					pattern = VariableStore.replaceVariables(context, pattern);
				// A non-text or null event value never fits a non-empty pattern.
				return value != null && PatternMatcher.matches(pattern, value);
			}
			case 2: {
				AppSelection apps = getAppArg(i);
				if (apps.getCount() == 0)
					return true;
				// Only the event's first app is compared, and a selection with entries never fits
				// an event that has no app.
				if (occurred.getArgType(i) != 2 || occurred.getAppArg(i).getCount() == 0)
					return false;
				String pkg = occurred.getAppArg(i).getPackage(0);
				for (int a = 0; a < apps.getCount(); a++)
					if (pkg != null && pkg.equals(apps.getPackage(a)))
						return true;
				return false;
			}
			case 3: {
				ArgValue want = getBoolArg(i);
				// Unset accepts either state; once set, the event's arg must be on/off and in the
				// same state.
				return !want.isSet() || occurred.getArgType(i) == 3 && occurred.getBoolArg(i).isOn() == want.isOn();
			}
			default:
				// An arg type not handled here never filters.
				return true;
		}
	}

	// the event has just fired the profile
	public void markMatched()
	{
		setActive(true);
	}

	public void reset()
	{
		setActive(false);
	}

	/**
	 * The event's values as local variables for the task it runs: %evtprm1, %evtprm2... one per
	 * arg (an app arg gives its label, an on/off arg "true" or "false").
	 */
	public Bundle toBundle(Resources res)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < getArgCount(); i++) {
			String value;
			switch (getArgType(i)) {
				// Unset numbers, empty app selections, unset on/off args, null text and other
				// types are left out, so the numbering can have gaps. Names are 1-based from the
				// arg index, so arg 0 gives %evtprm1.
				case 0: value = getIntArg(i).isSet() ? getIntArg(i).getValueString() : null; break;
				case 1: value = getStringArg(i).getValue(); break;
				case 2: value = getAppArg(i).getCount() == 0 ? null : getAppArg(i).getLabel(0); break;
				case 3: value = getBoolArg(i).isSet() ? String.valueOf(getBoolArg(i).isOn()) : null; break;
				default: value = null; break;
			}
			if (value != null)
				b.putString("%evtprm" + (i + 1), value);
		}
		return b;
	}

	// what a user-intent event (code 599) is known by: the action it waits for
	public String getKey()
	{
		return getStringArg(0).getValue();
	}
}
