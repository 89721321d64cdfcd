/*
 * Backs two content URIs with one SQLite database. Each URI is mapped by the matcher to a table
 * name, and every query, insert, update and delete passes the caller's projection, selection and
 * arguments unchanged to that table. Writes notify observers of the URI, and query cursors watch
 * that same URI, so open lists reload after a change. An unknown URI makes every operation throw
 * IllegalArgumentException.
 */
package org.nornevo.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: the accounts table (one row per XMPP account) and the msg table (stored
 * private messages). Selections come from the callers, their values as arguments.
 */
public class MelodyProvider extends ContentProvider {

    public static final String AUTHORITY = "org.nornevo.provider";
    public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/msg");

    private static final int ACCOUNTS = 1;
    private static final int MESSAGES = 2;
    /**
     * NO_MATCH makes any URI that is not added below match -1, which table() turns into an
     * exception.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
        MATCHER.addURI(AUTHORITY, "msg", MESSAGES);
    }

    private DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // This is version 1 of melody.db; raising the number runs onUpgrade on devices that
            // already have the file.
            super(context, "melody.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT,"
                    + " resource TEXT, server TEXT, port INTEGER, enabled TEXT, tls TEXT, sasl TEXT,"
                    + " compression TEXT, nick TEXT)");
            db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, type TEXT, jid TEXT,"
                    + " stamp TEXT, body TEXT, me TEXT, ismuc TEXT, received TEXT, uri TEXT, progres INTEGER,"
                    + " cot INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops both tables and recreates them empty, so stored accounts and
            // messages do not survive a version change.
            db.execSQL("DROP TABLE IF EXISTS accounts");
            db.execSQL("DROP TABLE IF EXISTS msg");
            onCreate(db);
        }
    }

    /**
     * Maps a URI to its table, and only the exact paths accounts and msg match; a URI with an
     * appended id, such as msg/5, throws.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ACCOUNTS:
                return "accounts";
            case MESSAGES:
                return "msg";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database file is opened on the first get...Database
        // call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, MESSAGES_URI gives vnd.android.cursor.dir/vnd.org.nornevo.provider.msg;
        // both tables are reported as directory types.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not inserted, and that value is
        // appended as it is, for example accounts/-1; observers are notified in either case.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table; the count is returned and observers are
        // notified even when the count is 0.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row, and observers are notified whatever the count.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
