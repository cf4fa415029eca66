/*
 * Builds a backup archive as the test expects the upload to make it, then runs DownloadFileTask
 * against a DbxClientV2 whose HTTP calls the in-process Backup class answers, and checks what the
 * restore leaves in the database and the preferences. restore runs the task's two halves on the
 * test thread and returns whatever error reached onError. trackWeight and trackedWeight write and
 * read the tracker weight of 81.5 that shows whether the database was replaced or kept.
 */
package com.lannera.point.util.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.lannera.point.DBAdapter;
import com.lannera.point.Harness;
import com.lannera.point.util.Preferences;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The restore from Dropbox past the hand-over: the backup archive as the upload builds it (the DB file and
 * the preferences XML, AES with the app's password) comes back through Dropbox's client, here answered in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxRestoreTest {

    /**
     * Metadata of the backup file as the client parses it, sent both as a JSON body and as the
     * download's result header.
     */
    private static final String FILE = "{\".tag\":\"file\",\"name\":\"temp.zip\",\"id\":\"id:backup\",\"client_modified\":\"2024-01-10T10:00:00Z\","
            + "\"server_modified\":\"2024-01-10T10:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":1,"
            + "\"path_lower\":\"/fitness point/temp.zip\",\"path_display\":\"/Fitness Point/temp.zip\"}";

    /** Dropbox's two answers: the metadata of the backup, then its bytes. */
    private static class Backup extends HttpRequestor {
        /**
         * Null makes the download fail partway.
         */
        private final byte[] zip;

        Backup(byte[] zip) {
            this.zip = zip;
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) {
            // Dropbox's v2 API is reached by POST only, so a GET or PUT throws with its URL.
            throw new UnsupportedOperationException(url);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) {
            throw new UnsupportedOperationException(url);
        }

        @Override
        public Uploader startPost(final String url, Iterable<Header> headers) {
            return new Uploader() {
                // Request bodies are collected and never read.
                private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                @Override
                public OutputStream getBody() {
                    return body;
                }

                @Override
                public void close() {
                }

                @Override
                public void abort() {
                }

                @Override
                public Response finish() throws IOException {
                    // A download is a content call: its metadata travels in the Dropbox-API-Result
                    // header and the body is the file's bytes.
                    if (url.endsWith("/files/download")) {
                        // The failure comes from finish, after the request was sent, as a dropped
                        // connection would.
                        if (zip == null) throw new IOException("connection lost");
                        Map<String, List<String>> result = Collections.singletonMap("Dropbox-API-Result", Collections.singletonList(FILE));
                        return new Response(200, new ByteArrayInputStream(zip), result);
                    }
                    // Any other POST gets the file's metadata as a JSON body.
                    Map<String, List<String>> json = Collections.singletonMap("Content-Type", Collections.singletonList("application/json"));
                    return new Response(200, new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)), json);
                }
            };
        }
    }

    @Test
    public void restoreReplacesTheDatabaseAndThePreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Harness.freshPreferences();
        trackWeight(context);

        File backupDir = new File(context.getCacheDir(), "backup");
        backupDir.mkdirs();
        File db = new File(backupDir, "MyDb");
        // The live database, holding the 81.5 entry, is copied into the backup.
        Files.copy(context.getDatabasePath("MyDb").toPath(), db.toPath());
        File prefs = new File(backupDir, "com.std.fitness.point_preferences.xml");
        Files.write(prefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"LANGUAGE\">de</string>\n"
                + "    <boolean name=\"MONDAY_FIRST\" value=\"false\" />\n"
                + "    <string name=\"USER_LOGIN\">someone@example.org</string>\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        File zip = new File(backupDir, "backup.zip");
        // Both files go into one archive, AES-encrypted under the password given to ZipFile.
        new ZipFile(zip, "ZIP_PASSWORD_PLACEHOLDER".toCharArray()).addFiles(Arrays.asList(db, prefs), parameters);

        // The device's own data before the restore: no weight entry, Monday first, English.
        context.deleteDatabase("MyDb");
        // The opposite of the backup's values, so only a restore can make the assertions below
        // pass.
        Preferences.putBoolean("MONDAY_FIRST", true);
        Preferences.putString("LANGUAGE", "en");

        Exception failed = restore(context, Files.readAllBytes(zip.toPath()));

        assertNull(failed);
        // The default true can only become false if the restore wrote the key.
        assertFalse(Preferences.getBoolean("MONDAY_FIRST", true));
        assertEquals("de", Preferences.getString("LANGUAGE", ""));
        // The test expects the key present but empty rather than holding the backup's login, since
        // the default "x" would show a missing key.
        assertEquals("", Preferences.getString("USER_LOGIN", "x"));
        // The database was deleted, so this weight can come only from the restored file.
        assertEquals(81.5f, trackedWeight(context), 0.001f);
    }

    @Test
    public void failedDownloadKeepsTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        Harness.freshPreferences();
        trackWeight(context);

        // The backup is found, then the connection drops while it comes down.
        Exception failed = restore(context, null);

        assertNotNull(failed);
        // After the failed download the entry written before the restore is still there.
        assertEquals(81.5f, trackedWeight(context), 0.001f);
    }

    /** Runs the Dropbox restore of this backup (null: the download fails); gives the error it reported. */
    private static Exception restore(Context context, byte[] zip) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("Fitness Point").withHttpRequestor(new Backup(zip)).build();
        // A one-element array lets the anonymous callback store the error, since a captured local
        // must stay effectively final.
        final Exception[] failed = {null};
        DownloadFileTask task = new DownloadFileTask(context, new DbxClientV2(config, "token"), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
            }

            @Override
            public void onError(Exception e) {
                failed[0] = e;
            }
        }, true);
        task.doInBackground();
        // Called by hand, as AsyncTask would after doInBackground; the error is expected to reach
        // onError along this path.
        task.onPostExecute(null);
        return failed[0];
    }

    /** A weight of 81.5 in the body tracker. */
    private static void trackWeight(Context context) {
        DBAdapter myDBAdapter = new DBAdapter(context);
        myDBAdapter.open();
        // The 81.5 argument is the user_weight column that trackedWeight reads back.
        myDBAdapter.insertTrackerRow(null, "2024-01-10-10:00:00.000", "", 0, 81.5f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
        myDBAdapter.close();
    }

    private static float trackedWeight(Context context) {
        DBAdapter myDBAdapter = new DBAdapter(context);
        Cursor c = myDBAdapter.open().rawQuery("SELECT user_weight FROM tracker", null);
        // Fails when the tracker table has no row.
        assertTrue(c.moveToFirst());
        float weight = c.getFloat(0);
        c.close();
        myDBAdapter.close();
        return weight;
    }
}
