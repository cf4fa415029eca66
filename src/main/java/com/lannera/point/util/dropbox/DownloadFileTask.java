/*
 * Backs up to Dropbox by downloading an encrypted zip archive from a fixed remote path, extracting
 * it into the app's files directory and restoring from it. doInBackground stages the archive,
 * feeds the extracted preferences XML to XmlParser and copies the extracted database file over the
 * local "MyDb" database. Any DbxException or IOException is stored in mException. onPostExecute,
 * on the UI thread, reads that field to choose between the error and success toasts and callbacks.
 * The progress dialog opened in onPreExecute is dismissed there too.
 */
package com.lannera.point.util.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.lannera.point.R;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Async task to download the backup archive from Dropbox and restore it
 */
class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the user
     * cannot close it while the restore runs.
     */
    private ProgressDialog dialog;
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written only in doInBackground's catch block and read in onPostExecute. Null at that point
     * is the only signal of success.
     */
    private Exception mException;
    String msg;
    /**
     * Only written to the log in doInBackground; it does not change the restore path.
     */
    boolean isDataBase;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback, boolean isExternal) {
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
    protected void onPostExecute(File result) {
        // The dialog may already have been dismissed, for example if the window went away, so it
        // is closed only while still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // doInBackground always returns null, so onDownloadComplete also receives null on success;
        // callers must not rely on the File argument.
        if (mException != null) {
            Logging.debug("TEST", "Download task finished with an error");
            msg = mContext.getString(R.string.RestoreErrorLabel) + ". " + mContext.getString(R.string.RestoreErrorDetailLabel);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            mCallback.onError(mException);
        } else {
            Logging.debug("TEST", "Download task finished successfully");
            msg = mContext.getString(R.string.RestoreSuccess);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            mCallback.onDownloadComplete(result);

        }
        super.onPostExecute(result);
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        Logging.debug("TEST", "Strting download, is database: " + isDataBase);

        String filename = "temp.zip";

        // This must match the path UploadFileTask writes to, otherwise getMetadata below fails.
        String remoteFilePath = "/Fitness Point/" + filename;
        // The restore always targets the "MyDb" database, whatever USER_LOGIN name the backup was
        // made from.
        String localFilePath = mContext.getDatabasePath("MyDb").getAbsolutePath();
        File localFile = new File(localFilePath);
        // Only this file's name is used, to find the matching XML among the extracted entries.
        File localXmlFile = new File("/data/data/com.std.fitness.point/shared_prefs/com.std.fitness.point_preferences.xml");
        Logging.debug("Test", "Local file's path is: " + localFilePath);
        Logging.debug("TEST", "Dropbox download, local file is not null, starting download to remote file " + remoteFilePath);

        try {
            // If the remote archive is missing, this throws a DbxException and nothing is
            // downloaded or overwritten.
            Metadata metadata = mDbxClient.files().getMetadata(remoteFilePath);
            Logging.debug("TEST", "Metadata path is: " + metadata.getPathLower());
            try (OutputStream outputStream = new FileOutputStream(localFile, true)) {

                // The archive is staged in the files directory; the FileOutputStream below
                // truncates any leftover archive from an earlier run.
                File tempZip = new File(mContext.getFilesDir() + "/temp.zip");
                if (!tempZip.exists()) {
                    tempZip.createNewFile();
                }

                try (FileOutputStream fos = new FileOutputStream(tempZip)) {
                    mDbxClient.files().download(metadata.getPathLower())
                            .download(fos);
                }
                // The password must equal the one UploadFileTask encrypts with, or the extraction
                // fails.
                ZipFile zipFile = new ZipFile(tempZip, "ZIP_PASSWORD_PLACEHOLDER".toCharArray());
                String tempDbName = "";
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();

                // Get filenames from zip
                for (FileHeader header : fileHeaders) {
                    Logging.debug("TEST", header.getFileName());
                    // Each entry whose name lacks "preferences" overwrites tempDbName, so with two
                    // such entries the last one wins; with none it stays "".
                    if (!header.getFileName().contains("preferences")) {
                        tempDbName = header.getFileName();
                        Logging.debug("TEST", "Found DB file");
                    }
                }
                // Entries are written under their own names in the files directory, which both the
                // XML lookup and the database lookup below depend on.
                zipFile.extractAll(mContext.getFilesDir().getAbsolutePath());

                // A missing or unparsable preferences XML is only logged; the database copy still
                // proceeds.
                try {
                    File tempXml = new File(mContext.getFilesDir() + "/" + localXmlFile.getName());
                    InputStream inputStream = new FileInputStream(tempXml);
                    XmlParser parser = new XmlParser();
                    parser.parse(inputStream);
                    Logging.debug("TEST", "Done parsing xml and putting preferences");
                } catch (Exception e) {
                    Logging.debug("TEST", "Failed to parse the outputstream xml with error: " + e.getLocalizedMessage());
                }

                // Clearing USER_LOGIN makes the next UploadFileTask fall back to the "MyDb"
                // database, which is the one restored here.
                Preferences.putString("USER_LOGIN", "");

                // If no database entry was found, tempDbName is "", so this resolves to the files
                // directory itself. FileInputStream then throws FileNotFoundException, which is
                // recorded as the task's error.
                File tempDbFile = new File(mContext.getFilesDir() + "/" + tempDbName);
                Preferences.putString("USER_LOGIN", "");
                try (InputStream inputStream = new FileInputStream(tempDbFile);
                     OutputStream outputStream1 = new FileOutputStream(localFile)) {
                    // The copy uses 8192-byte chunks: for example, a 20000-byte database is
                    // written as 8192 + 8192 + 3616 bytes.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream1.write(buf, 0, len);
                    }
                }
            }
        } catch (DbxException | IOException e) {
            // Only DbxException and IOException are caught here; any other exception escapes
            // doInBackground.
            Logging.debug("TEST", "Downloading the file resulted in error: " + e.getLocalizedMessage());
            mException = e;
        }
        return null;
    }
}
