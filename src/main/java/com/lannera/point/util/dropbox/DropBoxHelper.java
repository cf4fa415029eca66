/*
 * Connects the app to Dropbox and starts backup and restore tasks. upload() and download() first
 * call checkAuth. It loads a serialized credential from preferences, or takes one from the SDK's
 * Auth helper after the OAuth flow, and builds the shared client through init. If no credential is
 * available, checkAuth starts the PKCE flow instead and returns false, and no task is started.
 * When a credential exists, an UploadFileTask or DownloadFileTask runs with callbacks. On success
 * these refresh the MainActivity UI, and after an upload they also record when the backup was
 * made.
 */
package com.lannera.point.util.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DropBoxHelper {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Null until checkAuth succeeds through init; both tasks receive this instance.
     */
    DbxClientV2 client;
    DbxCredential cred;
    private Context ctx;
    private ProgressDialog dialog;
    /**
     * Sent as the client identifier in both the API client config and the OAuth request config.
     */
    private String configName = "Fitness Point";
    public DropBoxHelper(Context ctx) {
        this.ctx = ctx;
    }

    // Rebuilds the credential without an expiry time and creates the client
    private void init() {
        DbxRequestConfig config = DbxRequestConfig.newBuilder(configName)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        // Requires cred to be set beforehand. It keeps the access token, refresh token and app key
        // and replaces only the expiry value with -1.
        cred = new DbxCredential(cred.getAccessToken(), -1L, cred.getRefreshToken(), cred.getAppKey());
        client = new DbxClientV2(config, cred);
    }

    /**
     * Returns true only after a client has been built. A stored credential takes priority;
     * otherwise one is taken from the finished OAuth flow via Auth.getDbxCredential; if neither
     * works, the OAuth flow is started.
     */
    private boolean checkAuth() {
        String token = Preferences.getString("DB_ACCESS_TOKEN", null);
        if (token == null) {
            DbxCredential creds = Auth.getDbxCredential();
            if (creds != null) {
                // The credential's string form is stored, and on later calls DbxCredential.Reader
                // parses it back.
                Preferences.putString("DB_ACCESS_TOKEN", creds.toString());
                cred = creds;
                init();
                return true;
            } else {
                Logging.debug("TEST", "Credential from DropBox auth are null");
                // Returning false means the caller starts no task; upload or download must be
                // invoked again after the user finishes authorizing.
                startOAuth2Authentication();
                return false;
            }
        } else {
            try {
                DbxCredential credential = DbxCredential.Reader.readFully(token);
                if (credential == null) {
                    Logging.debug("TEST", "Serialized credentials are null");
                    startOAuth2Authentication();
                    return false;
                } else {
                    cred = credential;
                    init();
                    return true;
                }
            } catch (JsonReadException e) {
                Logging.debug("TEST", "Credential data corrupted: " + e.getMessage());
                startOAuth2Authentication();
                return false;
            }

        }
    }

    /**
     * Stores the OAuth2 token from Auth when none is saved yet and builds the client. It also
     * saves the Dropbox uid whenever it differs from the stored one.
     */
    private void checkToken() {
        String accessToken = Preferences.getString("DB_ACCESS_TOKEN", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                Preferences.putString("DB_ACCESS_TOKEN", accessToken);
                init();
            }
        } else {
            init();
        }
        String uid = Auth.getUid();
        String storedUid = Preferences.getString("DROPBOX_UID", null);
        if (uid != null && !uid.equals(storedUid)) {
            Preferences.putString("DROPBOX_UID", uid);
        }
    }

    public void startOAuth2Authentication() {
        // File read and write scopes are enough for the tasks, which only fetch metadata, download
        // and upload files.
        List<String> scopes = Arrays.asList("files.content.read", "files.content.write");
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(configName)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        Auth.startOAuth2PKCE(ctx, APP_KEY, requestConfig, scopes);
    }

    /**
     * Nothing is uploaded if checkAuth returns false; the callback is then simply discarded.
     */
    public void upload() {
        boolean isAuth = checkAuth();
        UploadFileTask.Callback callback = new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                // Runs on the UI thread after a successful upload. ctx must be a MainActivity, or
                // the cast below throws ClassCastException.
                Date date = new Date();
                // The stored value joins the locale's date and time formats with ", ", and is
                // later used to show when the last backup was made.
                Preferences.putString("LAST_BACKUP_DATE_TIME", DateFormat.getDateFormat(ctx).format(date) + ", " + DateFormat.getTimeFormat(ctx).format(date));
                Preferences.putString("LAST_BACKUP_TYPE", "dbox");
                Toast.makeText(ctx, ctx.getString(R.string.BackupSuccess), Toast.LENGTH_LONG);
                ((MainActivity) ctx).refreshUIAfterSync();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(ctx, ctx.getString(R.string.BackupErrorLabel) + ". " + ctx.getString(R.string.BackupErrorDetailLabel), Toast.LENGTH_LONG);
            }
        };
        if (isAuth) {
            new UploadFileTask(ctx, client, callback, true)
                    .execute();
        }

    }

    /**
     * It mirrors upload(): the restore task starts only once checkAuth has built a client.
     */
    public void download() {
        boolean isAuth = checkAuth();
        DownloadFileTask.Callback callback = new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {

                    Logging.debug("TEST", "Database downloaded, starting the prefs download task");
                    Toast.makeText(ctx, ctx.getString(R.string.RestoreSuccess), Toast.LENGTH_LONG);
                    ((MainActivity) ctx).refreshUIAfterSync();

            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(ctx, ctx.getString(R.string.RestoreErrorLabel) + ". " + ctx.getString(R.string.RestoreErrorDetailLabel), Toast.LENGTH_LONG);
            }
        };
        if (isAuth) {
            Logging.debug("TEST", "Starting the database download task");
            // The true flag is only logged inside DownloadFileTask.
            new DownloadFileTask(ctx, client, callback, true)
                    .execute();
        }
    }
}
