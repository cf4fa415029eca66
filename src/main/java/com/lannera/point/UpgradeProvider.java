/*
 * Exposes app data for reading through a content provider. Four paths map to the exercise,
 * workout, logs and tracker tables of the database that DBAdapter opens. A fifth path, prefs,
 * reads a preferences XML file from a fixed location and returns the XmlParser result as a cursor.
 * onCreate opens the database once, and query reuses that handle for every request. Only query
 * returns data; insert, update, delete and getType return 0 or null.
 */
package com.lannera.point;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lannera.point.util.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UpgradeProvider extends ContentProvider {

    public static final Uri EXERCISE = Uri.parse("content://com.lannera.point.UpgradeProvider/exercise");
    public static final Uri WORKOUT = Uri.parse("content://com.lannera.point.UpgradeProvider/workout");
    public static final Uri LOGS = Uri.parse("content://com.lannera.point.UpgradeProvider/logs");
    public static final Uri TRACKER = Uri.parse("content://com.lannera.point.UpgradeProvider/tracker");

    /**
     * This authority must equal the one in the four Uri constants, or those URIs will not match in
     * uriMatcher.
     */
    static final String providerName = "com.lannera.point.UpgradeProvider";

    static final int UriCodeExercise = 1;
    static final int UriCodeExerciseWithID = 2;

    static final int UriCodeWorkout = 3;
    static final int UriCodeWorkoutWithID = 4;

    static final int UriCodeLogs = 5;
    static final int UriCodeLogsWithID = 6;

    static final int UriCodeTracker = 7;
    static final int UriCodeTrackerWithID = 8;

    static final int UriCodePrefs = 9;
    static final int UriCodePrefsWithID = 10;

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        uriMatcher.addURI(providerName, "exercise", UriCodeExercise);
        uriMatcher.addURI(providerName, "exercise/*", UriCodeExerciseWithID);

        uriMatcher.addURI(providerName, "workout", UriCodeWorkout);
        uriMatcher.addURI(providerName, "workout/*", UriCodeWorkoutWithID);

        uriMatcher.addURI(providerName, "logs", UriCodeLogs);
        uriMatcher.addURI(providerName, "logs/*", UriCodeLogsWithID);

        uriMatcher.addURI(providerName, "tracker", UriCodeTracker);
        uriMatcher.addURI(providerName, "tracker/*", UriCodeTrackerWithID);

        uriMatcher.addURI(providerName, "prefs", UriCodePrefs);
        uriMatcher.addURI(providerName, "prefs/*", UriCodePrefsWithID);
    }

    private DBAdapter myDbAdapter;
    private SQLiteDatabase db;

    public UpgradeProvider() {
    }

    @Override
    public boolean onCreate() {
        myDbAdapter = new DBAdapter(getContext());
        db = myDbAdapter.open();
        // A null database from DBAdapter.open makes onCreate return false, signalling that the
        // provider failed to start.
        return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the caller's selection clause before running the
        // query.
        sqLiteQueryBuilder.setStrict(true);

        switch (uriMatcher.match(uri)){
            case UriCodeLogs:
                sqLiteQueryBuilder.setTables("logs");
                break;
            case UriCodeWorkout:
                sqLiteQueryBuilder.setTables("workout");
                break;
            case UriCodeExercise:
                sqLiteQueryBuilder.setTables("exercise");
                break;
            case UriCodeTracker:
                sqLiteQueryBuilder.setTables("tracker");
                break;
            case UriCodePrefs:
                //read prefs file
                try {
                    File prefs = new  File("/data/data/com.std.fitness.point/shared_prefs/com.std.fitness.point_preferences.xml");
                    InputStream inputStream = new FileInputStream(prefs);
                    XmlParser xmlParser = new XmlParser();
                    // The second argument passed to parse is true; the parser's result is returned
                    // directly, bypassing the database.
                    return xmlParser.parse(inputStream, true);
                } catch (Exception e) {
                    // Any failure opening or parsing the file, such as the file not existing, is
                    // printed and the caller receives a null cursor.
                    e.printStackTrace();
                }
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Projection, selection, arguments and sort order pass straight through to the chosen
        // table, with no grouping or having clause.
        return sqLiteQueryBuilder.query(db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
    }

    /**
     * Writes are not supported: delete and update report zero rows and leave the database
     * untouched, while insert and getType return null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
