/*
 * Reordering the constants would swap the levels that And (0) and Or (1) carry.
 */
package net.ixletro.android.tasker;

/**
 * How two neighbouring "if" conditions join. The ordinal is the operator's level in the
 * condition editor (SourceWrapper.positionOf).
 */
public enum BoolOp
{
	And, Or
}
