/*
 * Holds one lookup's outcome as plain fields that callers read and set directly. Until a class is
 * found, every field stays null and the scope stays Both.
 */
package net.ixletro.android.tasker;

/**
 * A Java class found by JsHelper.lookup: its name (null when none was found, also the name its
 * constructors carry), the name of its type, and the class itself.
 */
public class JsLookupResult
{
	public String name = null;
	public String typeName = null;
	Class cls = null;
	// which members to list: static, instance or both
	LookupScope scope = LookupScope.Both;
}
