package eu.evmenia.vision.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the launcher app's settings provider (authority
 * eu.evmenia.vision.launcher.SharedPreferencesProvider), which is another app. A query of
 * content://AUTHORITY/string/KEY gives one row whose column "value" holds the stored string, and no
 * row when KEY is not stored. An insert to content://AUTHORITY/string/KEY with a "value" stores it.
 */
public class SharedPreferencesProvider extends ContentProvider {
    private SharedPreferences preferences;

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("launcher", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        String value = preferences.getString(uri.getLastPathSegment(), null);
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        preferences.edit().putString(uri.getLastPathSegment(), values.getAsString("value")).commit();
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
