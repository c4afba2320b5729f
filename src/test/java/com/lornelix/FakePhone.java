/*
 * Stands in for the phone's SMS, call log, contacts and media providers in tests. install()
 * creates one in-memory SQLite database with a table per provider and registers this class under
 * each of the four authorities. The static helpers then seed rows straight into the tables while
 * the app reads and writes them through the content resolver. Every provider call first maps its
 * uri to a table and an optional row condition through table(), and query and delete AND that
 * condition with the caller's selection. The database and refuseSms are static and shared by every
 * registration, so install() must run before any helper or provider call, and again to start each
 * test empty.
 */
package com.lornelix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The phone's own data for the tests: one in-memory SQLite database served under the authorities of
 * the SMS, call log, contacts and media providers, with the paths that the app uses.
 */
public class FakePhone extends ContentProvider {
	/**
	 * Shared by the helpers and every registered instance; null until install() runs, and replaced
	 * with a new empty database on each call.
	 */
	static SQLiteDatabase db;
	/** When set, the SMS provider refuses writes from the app (insert answers null). */
	static boolean refuseSms;

	/** A fresh, empty phone; registers the providers. */
	static void install() {
		// A null path makes an in-memory database, so nothing carries over from one install to the
		// next.
		db = SQLiteDatabase.create(null);
		refuseSms = false;
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
				+ " data15 BLOB, display_name TEXT, photo_id INTEGER, lookup TEXT, photo_thumb_uri TEXT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, date_added INTEGER)");
		// Each authority gets its own provider instance, but all of them read and write the same
		// static db.
		for (String authority : new String[] { "sms", "call_log", "com.android.contacts", "media" })
			Robolectric.setupContentProvider(FakePhone.class, authority);
	}

	static long sms(String address, String body, long date, int type) {
		// read is always 1, so seeded messages count as read; returns the new row id, or -1 if the
		// insert fails.
		return db.insert("sms", null, values("address", address, "body", body, "date", date, "type", type, "read", 1));
	}

	static long call(String number, int type, long date) {
		return db.insert("calls", null, values("number", number, "type", type, "date", date));
	}

	/** A phone book entry (its number row); returns the row id that the contact picker hands back. */
	static long contact(String name, String number, long photoId, String lookup) {
		// Stored with the phone-number mimetype so the phones path filter in table() finds it; a
		// null name leaves display_name null.
		return db.insert("data", null, values("mimetype", "vnd.android.cursor.item/phone_v2", "data1", number,
				"display_name", name, "photo_id", photoId, "lookup", lookup));
	}

	static int count(String table, String where, String... args) {
		// A null where counts every row; args fill the ? placeholders in where.
		return (int) android.database.DatabaseUtils.queryNumEntries(db, table, where, args);
	}

	/**
	 * Takes alternating column names and values, e.g. values("type", 2) puts the text "2", which
	 * SQLite's INTEGER column affinity stores as a number; byte arrays stay blobs, and an odd
	 * argument count fails on pairs[i + 1].
	 */
	static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] instanceof byte[])
				values.put((String) pairs[i], (byte[]) pairs[i + 1]);
			else
				values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		return values;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The table a uri names, and in where[0] the row condition its path adds. */
	private static String table(Uri uri, String[] where) {
		List<String> path = uri.getPathSegments();
		// An empty path gives an empty last segment, which matches none of the checks below.
		String last = path.isEmpty() ? "" : path.get(path.size() - 1);
		switch (uri.getAuthority()) {
		case "sms":
			if (last.matches("\\d+"))
				where[0] = "_id=" + last;
			return "sms";
		case "call_log":
			return "calls";
		case "media":
			return "media";
		}
		// Any other authority is the contacts one, where path.get(0) needs at least one path
		// segment.
		if (path.get(0).equals("raw_contacts"))
			return "raw_contacts";
		// sqlEscapeString quotes the value, so a segment such as 555'1 still forms one SQL string
		// literal; the match on data1 is exact text equality.
		if (path.get(0).equals("phone_lookup"))
			where[0] = "data1=" + android.database.DatabaseUtils.sqlEscapeString(last);
		else if (path.get(0).equals("contacts"))
			where[0] = "lookup=" + android.database.DatabaseUtils.sqlEscapeString(last);
		else if (last.equals("phones"))
			where[0] = "mimetype='vnd.android.cursor.item/phone_v2'";
		else if (last.matches("\\d+"))
			where[0] = "_id=" + last;
		return "data";
	}

	private static String and(String a, String b) {
		// Either side may be null; with both present each is bracketed so an OR inside one can't
		// bind across the AND, and with both null the result is null, which selects every row.
		return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String[] where = new String[1];
		String table = table(uri, where);
		if (table.equals("sms") && sort == null)
			sort = "date DESC"; // the SMS provider's default order
		// where[0] has no placeholders, so args bind only into the caller's selection.
		return db.query(table, projection, and(where[0], selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] where = new String[1];
		String table = table(uri, where);
		// Checked before anything is written, so a refused insert leaves the table and its
		// observers untouched.
		if (table.equals("sms") && refuseSms)
			return null;
		if (table.equals("sms") && !values.containsKey("type"))
			values.put("type", uri.getPath().contains("sent") ? 2 : 1);
		long id = db.insert(table, null, values);
		// Observers registered on this uri hear of the new row.
		getContext().getContentResolver().notifyChange(uri, null);
		// A failed db.insert gives -1, which is appended as it stands.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] where = new String[1];
		String table = table(uri, where);
		int n = db.delete(table, and(where[0], selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
