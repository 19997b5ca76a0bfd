// Stands in for the phone's content providers that Robolectric lacks (calendars and their events, media images): rows kept in SQLite.
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One table a collection (the URI's path less a trailing id); columns are added as values name them. The phone holds its
 * own calendar 1, and an event's owner account is its calendar's.
 */
public class PhoneProvider extends ContentProvider
{
	SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		ContentValues phone = new ContentValues();
		phone.put(Calendars.OWNER_ACCOUNT, "me@phone.local");
		columns("t_calendars", phone.keySet());
		db.insert("t_calendars", null, phone);
		return true;
	}

	static String table(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		int end = path.size();
		if (end > 0 && TextUtils.isDigitsOnly(path.get(end - 1)))
			end--;
		return "t_" + TextUtils.join("_", path.subList(0, end));
	}

	void columns(String table, Iterable<String> names)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		for (String name : names)
		{
			try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM pragma_table_info(?) WHERE name = ?", new String[] { table, name }))
			{
				if (c.moveToFirst() && c.getInt(0) == 0)
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name);
			}
		}
	}

	File file(Uri uri)
	{
		return new File(getContext().getCacheDir(), table(uri) + "-" + ContentUris.parseId(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		columns(table, values.keySet());
		Uri row = ContentUris.withAppendedId(uri, db.insert(table, null, values));
		if (uri.getAuthority().equals("media") && !values.containsKey("_data"))
		{
			ContentValues data = new ContentValues();
			data.put("_data", file(row).getPath());
			update(row, data, null, null);
		}
		return row;
	}

	/**
	 * No permission is checked here; Android's calendar provider requires READ_CALENDAR for
	 * queries.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		List<String> names = projection == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(projection));
		if (table.equals("t_events") && names.remove(Events.OWNER_ACCOUNT))
		{
			names.add(Events.CALENDAR_ID);
			columns(table, names);
			table = "t_events LEFT JOIN (SELECT _id AS owning_calendar, " + Calendars.OWNER_ACCOUNT + " FROM t_calendars) ON "
					+ Events.CALENDAR_ID + " = owning_calendar";
		}
		else
			columns(table, names);
		if (TextUtils.isDigitsOnly(uri.getLastPathSegment()))
			selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		columns(table, values.keySet());
		if (TextUtils.isDigitsOnly(uri.getLastPathSegment()))
			selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
		return db.update(table, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// A trailing row id is dropped here with no _id condition added, so every row matching the
		// selection is deleted, unlike Android's providers, which delete just that row.
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here, unlike the calendar and media providers, which give a MIME type for
		// their URIs.
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}
}
