/*
 * stands in for the phone's content providers for texts, the call log and calendar instances,
 * backed by one in-memory SQLite database that all instances share. reset must run before any
 * query or insert, because db is null until then. Each URI maps to a table named from its
 * authority and first path segment. Inserts notify the URI's observers the way the real providers
 * do, so code watching for changes reacts.
 */
package net.ixletro.android.tasker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

// the phone's own data (texts, call log, calendar instances) as its providers serve them: one table
// per authority and first path segment, filled by the test; an insert tells the watchers of the
// data, as the phone does
public class PhoneDataProvider extends ContentProvider
{
	/**
	 * static, so every provider instance and every test sees the same store until reset replaces
	 * it.
	 */
	static SQLiteDatabase db;

	// a fresh store with the tables the monitor reads
	static void reset()
	{
		// passing null to create gives a database in memory only, so each reset starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms_inbox (_id INTEGER PRIMARY KEY, date INTEGER, address TEXT, body TEXT, read INTEGER)");
		db.execSQL("CREATE TABLE call_log_calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, new INTEGER)");
		db.execSQL("CREATE TABLE com_android_calendar_instances (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, "
			+ "description TEXT, availability INTEGER, allDay INTEGER, calendar_displayName TEXT, begin INTEGER, end INTEGER)");
	}

	private static String table(Uri uri)
	{
		return uri.getAuthority().replace('.', '_') + "_" + uri.getPathSegments().get(0);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		// the calendar's instances/when/<begin>/<end>: the event instances overlapping that time
		List<String> path = uri.getPathSegments();
		// path segments here are instances, when, begin and end. The window end is bound to "begin
		// < ?" and the window start to "end > ?", so the query keeps instances that overlap the
		// window. For example, a window of 100 to 200 keeps an event from 150 to 250. The caller's
		// own selection is ignored on this path.
		if (path.size() == 4 && "when".equals(path.get(1)))
			return db.query(table(uri), projection, "begin < ? AND end > ?", new String[] {path.get(3), path.get(2)}, null, null, sort);
		return db.query(table(uri), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = db.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		if ("sms".equals(uri.getAuthority()))
			getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
		// the new row id is appended to the URI, as the real providers return it.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return db.delete(table(uri), selection, args);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
