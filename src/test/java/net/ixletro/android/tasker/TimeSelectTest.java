/*
 * checks TimeSelect: a time context goes in through createIntent, widgets are set, Back is
 * pressed, and the result is read from the "sTsc" bundle. A refused input keeps the activity from
 * finishing and leaves no result.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSelectTest
{
	private static TimeSelect open(AlarmHelper time)
	{
		// the intent built from the context is what opens the activity
		return Robolectric.buildActivity(TimeSelect.class, TimeSelect.createIntent(time)).setup().get();
	}

	private static AlarmHelper result(TimeSelect select)
	{
		// a result is only read after an accepted Back
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		return new AlarmHelper(new BundleReader(shadowOf(select).getResultIntent().getBundleExtra("sTsc")));
	}

	@Test
	public void aTimeContextComesBackUnchanged()
	{
		AlarmHelper time = new AlarmHelper();
		time.setFrom(8, 0);
		time.setTo(17, 30);
		time.setRepeat(2, 30);
		TimeSelect select = open(time);
		select.onBackPressed();
		assertTrue(select.isFinishing());
		// the packed text forms are compared, so every stored field must survive the round trip
		assertEquals(time.pack(0).toText(0), result(select).pack(0).toText(0));
	}

	@Test
	public void theChosenFromTimeAndRepeatComeBack()
	{
		AlarmHelper time = new AlarmHelper();
		time.clearFrom();
		time.clearTo();
		// starts with neither time set, as the checkbox turns "from" on below
		time.setRepeat(0, 1);
		TimeSelect select = open(time);
		((CheckBox) select.findViewById(R.id.checkbox_from)).setChecked(true);
		TimePicker from = select.findViewById(R.id.time_from);
		from.setHour(9);
		from.setMinute(15);
		((CheckBox) select.findViewById(R.id.checkbox_repeat)).setChecked(true);
		((Spinner) select.findViewById(R.id.repeat_type_spinner)).setSelection(0);
		((EditText) select.findViewById(R.id.repeat_value_text)).setText("2");
		select.onBackPressed();
		AlarmHelper back = result(select);
		assertTrue(back.hasFrom());
		assertEquals(9, back.getFromHour());
		assertEquals(15, back.getFromMinute());
		// "to" stayed unchecked, so it is absent in the result
		assertFalse(back.hasTo());
		assertEquals(1, back.getRepeatType());
		assertEquals(2, back.getRepeatValue());
	}

	@Test
	public void aVariableToTimeComesBack()
	{
		AlarmHelper time = new AlarmHelper();
		time.clearFrom();
		time.setToVariable("%Wake");
		TimeSelect select = open(time);
		// the variable name is shown in the "to" field when the activity opens
		assertEquals("%Wake", ((EditText) select.findViewById(R.id.var_to)).getText().toString());
		((EditText) select.findViewById(R.id.var_to)).setText("%Leave");
		select.onBackPressed();
		AlarmHelper back = result(select);
		assertTrue(back.toIsVariable());
		assertEquals("%Leave", back.getToVariable());
	}

	@Test
	public void anHourlyRepeatAboveTwelveIsRefused()
	{
		TimeSelect select = open(new AlarmHelper());
		((CheckBox) select.findViewById(R.id.checkbox_repeat)).setChecked(true);
		((Spinner) select.findViewById(R.id.repeat_type_spinner)).setSelection(0);
		((EditText) select.findViewById(R.id.repeat_value_text)).setText("13");
		select.onBackPressed();
		// a refused Back keeps the activity open
		assertFalse(select.isFinishing());
	}

	@Test
	public void noPartAtAllIsRefused()
	{
		AlarmHelper time = new AlarmHelper();
		time.clearFrom();
		time.clearTo();
		TimeSelect select = open(time);
		// with neither from nor to set, there is nothing to save
		select.onBackPressed();
		assertFalse(select.isFinishing());
	}

	@Test
	public void aRepeatTurnedOnTakesAtMostThreeDigits()
	{
		TimeSelect select = open(new AlarmHelper());
		((CheckBox) select.findViewById(R.id.checkbox_repeat)).setChecked(true);
		((Spinner) select.findViewById(R.id.repeat_type_spinner)).setSelection(1);
		((EditText) select.findViewById(R.id.repeat_value_text)).setText("12345678901");
		select.onBackPressed();
		AlarmHelper back = result(select);
		assertEquals(2, back.getRepeatType());
		// only the first three digits are kept, so 12345678901 becomes 123, and entry 1 comes back
		// as type 2
		assertEquals(123, back.getRepeatValue());
	}
}
