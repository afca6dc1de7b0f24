/*
 * The values that JsLookupResult's scope field takes; that field defaults to Both.
 */
package net.ixletro.android.tasker;

/**
 * Which members of a Java class a lookup lists: static, instance or both.
 */
public enum LookupScope
{
	Static, Instance, Both
}
