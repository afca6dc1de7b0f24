/*
 * builds a minimal activity that holds only the condition area of the argument editor, made in
 * code under the ids the editor looks up. Each test feeds it a SourceWrapper and then checks the
 * rows it draws, how far each operator is indented, the conditions it reads back and its
 * validation. open passes the wrapper through a static field before the activity is built, because
 * onCreate has no other way to reach it. The anchor's children alternate between conditions and
 * operators, so n conditions give 2n-1 children, with the bool buttons at the odd positions.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// the "if" condition editor of the argument editors (HasArgsEdit): and/or levels, unary operators
@RunWith(RobolectricTestRunner.class)
public class ConditionEditorTest
{
	// an argument editor with only the condition area, editing one action's conditions
	public static class ConditionHost extends HasArgsEdit
	{
		/**
		 * each open overwrites this, so a test only ever sees the wrapper it passed in.
		 */
		static SourceWrapper conditions;
		/**
		 * the action whose conditions are being edited; every click is handed to handleClick
		 * together with it.
		 */
		final TaskAction action = new TaskAction(new BundleReader());

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			onCreateWithLayout(savedInstanceState, R.layout.condition_bool);
			// the views are built by hand instead of inflated, each under the id the editor finds
			// it by.
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(withId(new ImageButton(this), R.id.condition_add));
			root.addView(withId(new TextView(this), R.id.condition_label));
			LinearLayout layout = (LinearLayout) withId(new LinearLayout(this), R.id.condition_layout);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(withId(new LinearLayout(this), R.id.condition_anchor));
			layout.addView(withId(new ImageButton(this), R.id.condition_var));
			layout.addView(withId(new ImageButton(this), R.id.condition_java_object));
			root.addView(layout);
			setContentView(root);

			// the views are bound, the buttons configured and the container shown before the
			// conditions go in; setConditions reads them from the action, so they are set on the
			// action first.
			bindConditionViews(false);
			configureButtons(true, 585, 222);
			setContainerVisibility(View.VISIBLE);
			action.setConditions(conditions);
			setConditions(action);
		}

		/**
		 * returns the same view so that making a view and giving it an id fit in one expression.
		 */
		private View withId(View v, int id)
		{
			v.setId(id);
			return v;
		}

		@Override
		public void onClick(View v)
		{
			handleClick(v, action);
		}

		/**
		 * the seek bar callbacks belong to the editor's type; no seek bar is shown here, so they
		 * do nothing.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	private static ConditionHost open(SourceWrapper conditions)
	{
		ConditionHost.conditions = conditions;
		// a fade an earlier test started (AnimUtil is static) never ends here and would block the add button
		AnimUtil.cancel();
		return Robolectric.buildActivity(ConditionHost.class).setup().get();
	}

	private static ViewGroup anchor(ConditionHost host)
	{
		return host.findViewById(R.id.condition_anchor);
	}

	private static Button boolButton(ConditionHost host, int row)
	{
		// row counts children of the anchor, so only odd rows hold a bool button.
		return anchor(host).getChildAt(row).findViewById(R.id.bool);
	}

	/**
	 * the operators between the conditions are set afterwards with setBoolOp, where index 0 is the
	 * operator between the first and the second condition.
	 */
	private static SourceWrapper conditions(SourceFactory... list)
	{
		SourceWrapper w = new SourceWrapper();
		for (SourceFactory c : list)
			w.addCondition(c);
		return w;
	}

	@Test
	public void andSitsAtLevelZeroAndOrOneStepRightOnlyWhileAnAndIsUsed()
	{
		SourceWrapper w = conditions(new SourceFactory(CompareOp.Equals, "%a", "1"),
			new SourceFactory(CompareOp.Equals, "%b", "2"), new SourceFactory(CompareOp.Equals, "%c", "3"));
		w.setBoolOp(0, BoolOp.Or);
		w.setBoolOp(1, BoolOp.And);
		ConditionHost host = open(w);

		// condition, bool, condition, bool, condition
		assertEquals(5, anchor(host).getChildCount());
		Button or = boolButton(host, 1), and = boolButton(host, 3);
		assertEquals("OR", or.getText().toString());
		assertEquals("AND", and.getText().toString());
		// one indent step is the bool button's width less a third of it; a width of 90 gives 90 -
		// 90 / 3 = 60. While an AND is used, AND stays at x 0 and OR moves one step to the right.
		int step = or.getLayoutParams().width - or.getLayoutParams().width / 3;
		assertEquals(0f, and.getX(), 0f);
		assertEquals(step, or.getX(), 0f);

		// read back with the same operators between the same conditions
		SourceWrapper back = host.getConditions();
		assertEquals(3, back.size());
		assertEquals(BoolOp.Or, back.getBoolOp(0));
		assertEquals(BoolOp.And, back.getBoolOp(1));
		assertEquals("%c", back.get(2).getLhs());
	}

	@Test
	public void anUnusedLevelLeavesNoGapAndAnAddedConditionJoinsWithAnd()
	{
		SourceWrapper w = conditions(new SourceFactory(CompareOp.Equals, "%a", "1"),
			new SourceFactory(CompareOp.Equals, "%b", "2"));
		w.setBoolOp(0, BoolOp.Or);
		ConditionHost host = open(w);
		Button or = boolButton(host, 1);
		// with no AND in use, the OR is drawn at x 0, so no empty level is left before it.
		assertEquals(0f, or.getX(), 0f);

		// add appends a third condition joined with AND; now that an AND is used, OR moves one
		// step to the right.
		host.onClick(host.findViewById(R.id.condition_add));

		assertEquals(5, anchor(host).getChildCount());
		assertEquals("AND", boolButton(host, 3).getText().toString());
		assertEquals(or.getLayoutParams().width - or.getLayoutParams().width / 3, or.getX(), 0f);
	}

	@Test
	public void aUnaryOperatorHidesAndNeedsNoRightSide()
	{
		// IsSet hides the right side, so an empty right side passes; Equals shows it, and the same
		// empty right side is refused.
		ConditionHost host = open(conditions(new SourceFactory(CompareOp.IsSet, "%ab", "")));
		View rhs = anchor(host).getChildAt(0).findViewById(R.id.rhs);
		assertEquals(View.INVISIBLE, rhs.getVisibility());
		assertTrue(host.validateConditions(false, false));

		host = open(conditions(new SourceFactory(CompareOp.Equals, "%ab", "")));
		rhs = anchor(host).getChildAt(0).findViewById(R.id.rhs);
		assertEquals(View.VISIBLE, rhs.getVisibility());
		assertFalse(host.validateConditions(false, false));
	}

	@Test
	public void aConditionsLeftSideMustBeAVariable()
	{
		// a left side without % and a lone % both fail; with the second flag true, the plain a
		// passes.
		assertFalse(open(conditions(new SourceFactory(CompareOp.Equals, "a", "1"))).validateConditions(false, false));
		assertFalse(open(conditions(new SourceFactory(CompareOp.Equals, "%", "1"))).validateConditions(false, false));
		assertTrue(open(conditions(new SourceFactory(CompareOp.Equals, "a", "1"))).validateConditions(false, true));
	}

	@Test
	public void onlyIsSetAndIsNotSetAreUnary()
	{
		// loops over every operator, so an operator added to CompareOp is covered as well.
		for (CompareOp op : CompareOp.values())
			assertEquals(op == CompareOp.IsSet || op == CompareOp.IsNotSet, PatternMatcher.isUnary(op));
	}

	@Test
	public void aPatternMatchesAlternativesAndWildcardsIgnoringCase()
	{
		// / separates alternatives, * matches any run of characters and case is ignored, so work
		// matches Work; a . is no wildcard, so a.c does not match abc.
		assertTrue(PatternMatcher.matches("Home*/Work", "HomeNet"));
		assertTrue(PatternMatcher.matches("Home*/Work", "work"));
		assertFalse(PatternMatcher.matches("Home*/Work", "Office"));
		assertFalse(PatternMatcher.matches("a.c", "abc"));
	}
}
