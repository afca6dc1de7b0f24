package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * Picks a contact's phone number, or a contact, with the contacts app and writes what was picked into
 * an edit: mode 0 the number as stored, 1 the number's digits (and +) only, 2 the contact's name.
 */
public class ContactPicker
{
	static final int REQUEST_PHONE = 70, REQUEST_CONTACT = 71;

	// false when no contacts app is there
	public static boolean pick(Activity activity, EditText edit, boolean contact)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, contact ? ContactsContract.Contacts.CONTENT_URI
			: ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		try
		{
			// A missing picker app shows up as a RuntimeException such as
			// ActivityNotFoundException, which becomes false here.
			activity.startActivityForResult(intent, contact ? REQUEST_CONTACT : REQUEST_PHONE);
			return true;
		}
		catch (RuntimeException e)
		{
			Logger.warn("ContactPicker", "pick: " + e);
			return false;
		}
	}

	public static boolean isContactRequest(int requestCode)
	{
		return requestCode == REQUEST_PHONE || requestCode == REQUEST_CONTACT;
	}

	/**
	 * Writes the picked number or name into the edit, after its text (comma separated) when append.
	 * False when nothing could be read from the pick; a cancelled pick is fine.
	 */
	public static boolean handleResult(int requestCode, int resultCode, Intent data, ContentResolver cr,
		EditText edit, int mode, boolean append)
	{
		if (resultCode != Activity.RESULT_OK)
			return true;
		if (data == null || data.getData() == null)
			return false;
		// A contact pick always reads the name, whatever the mode; mode 2 reads the name from a
		// phone pick as well.
		String column = mode == 2 || requestCode == REQUEST_CONTACT ? ContactsContract.Contacts.DISPLAY_NAME
			: ContactsContract.CommonDataKinds.Phone.NUMBER;
		String value = query(cr, data.getData(), column);
		if (value == null)
			return false;
		if (mode == 1)
			value = value.replaceAll("[^0-9+]", "");
		String text = edit.getText().toString();
		// Appending "b" to "a" gives "a,b", while an empty edit just gets the value; the cursor
		// then moves to the end.
		edit.setText(append && !TextUtils.isEmpty(text) ? text + "," + value : value);
		edit.setSelection(edit.getText().length());
		return true;
	}

	private static String query(ContentResolver cr, Uri uri, String column)
	{
		try (Cursor c = cr.query(uri, new String[] {column}, null, null, null))
		{
			// Only the first row's single column is read; a null cursor or an empty result gives
			// null, and the cursor is closed either way.
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		catch (RuntimeException e)
		{
			Logger.warn("ContactPicker", "query: " + e);
			return null;
		}
	}

	// a field (a column of ContactsContract.PhoneLookup, e.g. "display_name") of the contact with
	// that number, or null
	public static String lookupField(Context context, String number, String field)
	{
		// The number is encoded before it is added to the path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return query(context.getContentResolver(), uri, field);
	}
}
