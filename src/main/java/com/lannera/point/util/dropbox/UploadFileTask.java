/*
 * Backs up the current database and the shared-preferences XML to Dropbox. It packs both into an
 * AES-encrypted zip in the app's files directory and uploads it, overwriting the same remote path
 * that DownloadFileTask reads. doInBackground does the zipping and uploading and stores any
 * DbxException or IOException in mException. onPostExecute dismisses the progress dialog and
 * treats either a stored exception or a null result as failure.
 */
package com.lannera.point.util.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Async task to upload a file to a directory
 */
class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private ProgressDialog dialog;
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set only in doInBackground's catch block; onPostExecute checks it before looking at the
     * result.
     */
    private Exception mException;
    String msg;
    /**
     * Stored but never read by this task.
     */
    boolean isDataBase;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback, boolean isExternal) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        isDataBase = isExternal;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mContext, R.style.ThemeTransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (mException != null) {
            msg = mContext.getString(R.string.BackupErrorLabel) + ". " + mContext.getString(R.string.BackupErrorDetailLabel);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            mCallback.onError(mException);
            // Returning here keeps the error path from reaching the result checks below.
            return;
        }

        // A null result without an exception still counts as failure, so onError can receive null
        // and callbacks must accept that.
        if (result == null) {
            msg = mContext.getString(R.string.BackupErrorLabel) + ". " + mContext.getString(R.string.BackupErrorDetailLabel);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            mCallback.onError(null);
        } else {
            msg = mContext.getString(R.string.BackupSuccess);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            mCallback.onUploadComplete(result);

        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {

        // An empty USER_LOGIN selects "MyDb"; a value such as "alice" selects the database named
        // "alice". DownloadFileTask clears this value after restoring.
        String dbName = Preferences.getString("USER_LOGIN", "").equals("") ? "MyDb" : Preferences.getString("USER_LOGIN", "");

        String localFilePath = mContext.getDatabasePath(dbName).getAbsolutePath();
        File localFile = new File(localFilePath);
        File localXmlFile = new File("/data/data/com.std.fitness.point/shared_prefs/com.std.fitness.point_preferences.xml");
        Logging.debug("Test", "Local file's path is: " + localFilePath);
        Logging.debug("TEST", "Dropbox upload, local file is not null, starting upload to remote file " + localFile.getName());
        // Opening the database stream first makes a missing database fail with
        // FileNotFoundException before any zipping, and that lands in the error path.
        try (InputStream inputStream = new FileInputStream(localFile)) {


            ZipParameters parameters = new ZipParameters();
            // The AES encryption relies on the password given to ZipFile below, which
            // DownloadFileTask must use to extract the archive.
            parameters.setEncryptFiles(true);
            parameters.setCompressionLevel(CompressionLevel.HIGHER);
            parameters.setEncryptionMethod(EncryptionMethod.AES);

            List<File> filesToAdd = Arrays.asList(
                    localFile,
                    localXmlFile
            );
            // It is the same local archive name that DownloadFileTask stages downloads in.
            ZipFile zipFile = new ZipFile(mContext.getFilesDir() + "/" + "temp.zip", "ZIP_PASSWORD_PLACEHOLDER".toCharArray());
            zipFile.addFiles(filesToAdd, parameters);

            try (FileInputStream in = new FileInputStream(new File(mContext.getFilesDir() + "/" + "temp.zip"))) {
                // OVERWRITE replaces the previous backup at the path DownloadFileTask fetches, so
                // only the latest backup is kept remotely.
                return mDbxClient.files().uploadBuilder("/Fitness Point" + "/temp.zip")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            }
        } catch (DbxException | IOException e) {
            Logging.debug("TEST", "Uploading file to dropbox resulted in exception: " + e.getLocalizedMessage());
            mException = e;
        }
        // Reached only after an exception was caught, so onPostExecute takes its error branch.
        return null;
    }
}
