/*
 * Backs up the local database and the shared preferences file to the user's Drive app data folder
 * as one password-protected AES zip named data.zip, and restores them from it. Permission checks
 * lead to upload() or download(), and each of these builds the Drive client through driveSetUp()
 * before queuing work. All Drive calls run on one background executor and hand back Tasks, whose
 * listeners show toasts, dismiss a shared progress dialog and refresh MainActivity. The
 * mDriveService and progressDialog fields are shared: driveSetUp() must run before any Drive task,
 * and showProgressDialog() before hideProgressDialog().
 */
package com.lannera.point.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.lannera.point.MainActivity;
import com.lannera.point.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * A utility for backing up and restoring the app data via the Drive REST API.
 */
public class DriveServiceHelper {
    private final String TAG = "DRIVE_TAG";
    /**
     * Must be a MainActivity, because permission requests and UI refreshes cast it to that class;
     * it also supplies the database path, the files directory and the string resources.
     */
    private Context ctx;
    /**
     * A single thread runs every Drive task in the order it was submitted, so a delete, upload or
     * download never overlaps another.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * All three scopes must be granted together before upload or download runs; the Drive client
     * itself is built with the drive.file scope only.
     */
    Scope ACCESS_DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");
    Scope ACCESS_DRIVE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    Scope SCOPE_EMAIL = new Scope("email");

    /**
     * Holds only the most recently shown dialog, which hideProgressDialog() dismisses.
     */
    private ProgressDialog progressDialog;

    /**
     * Drive service handle.
     */
    private Drive mDriveService;

    public DriveServiceHelper(Context context) {
        this.ctx = context;
    }

    /**
     * Runs the upload or download only when the permissions are already granted. Otherwise it asks
     * for them under request code 1441, so the activity's result handling must call this again
     * once the user has answered.
     */
    public void checkForGooglePermissions(boolean gotouploadsection) {

        // The last signed-in account is looked up through the Facebook SDK's application context;
        // the three scopes are checked as one set.
        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(FacebookSdk.getApplicationContext()),
                ACCESS_DRIVE_SCOPE,
                ACCESS_DRIVE_APPFOLDER,
                SCOPE_EMAIL)) {
            Logging.debug("TEST", "No permission, asking for grant");
            // The cast fails with a ClassCastException unless ctx is a MainActivity.
            GoogleSignIn.requestPermissions(
                    (MainActivity)ctx,
                    1441, GoogleSignIn.getLastSignedInAccount(FacebookSdk.getApplicationContext()),
                    ACCESS_DRIVE_SCOPE,
                    ACCESS_DRIVE_APPFOLDER,
                    SCOPE_EMAIL);
        } else {
            Logging.debug("TEST", "Permissions already granted, executing drive");
            //check if upload
            if (gotouploadsection){
                upload();
            } else {
                download();
            }
        }
    }

    /**
     * Builds the Drive client for the last signed-in Google account; it needs a signed-in account,
     * because getLastSignedInAccount returns null when there is none and getAccount() would then
     * throw.
     */
    private void driveSetUp() {
        GoogleSignInAccount mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(ctx);

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                ctx.getApplicationContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(mGoogleSignInAccount.getAccount());
        // Replaces any earlier client, so each upload or download uses the account that is current
        // when it starts.
        mDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(ctx.getApplicationInfo().name)
                .build();
    }

    /**
     * Pages through every file in the app data folder and prints each name and id; the task's
     * result is the page token left when the loop stops, which is null.
     */
    private Task<String> listFiles() {
        return Tasks.call(mExecutor, () -> {
            String nextPageToken = null;
            // Keeps requesting pages while Drive returns a next page token, passing the previous
            // token so each request picks up where the last one ended.
            do {
                FileList result = mDriveService.files().list()
                        .setQ("mimeType='*/*'")
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(nextPageToken)
                        .execute();
                for (File file : result.getFiles()) {
                    System.out.printf("Found file: %s (%s)\n",
                            file.getName(), file.getId());
                }
                nextPageToken = result.getNextPageToken();
            } while (nextPageToken != null);

            return nextPageToken;
        });
    }

    /**
     * Deletes every data.zip in the app data folder, so that the upload that follows leaves
     * exactly one backup for download() to find.
     */
    public Task<String> removeFilesBeforeUpload() {

        return Tasks.call(mExecutor, () -> {

            // An IOException is caught here rather than failing the task, so upload() still goes
            // on to the upload even when the listing or a delete has failed.
            try {
                String fileName = "data.zip";
                FileList files = mDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("name = '" + fileName + "'")
                        .setFields("files(id)")
                        .execute();


                for (File file : files.getFiles()) {

                    Logging.debug("TEST", "Cleaning file with id: " + file.getId());
                    mDriveService.files().delete(file.getId()).execute();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The value is ignored; it only completes the task for the success listener.
            return "";
        });
    }

    /**
     * Upload to google drive
     */
    public Task<GoogleDriveFileHolder> upload() {

        // Shows the dialog, builds the client, then chains cleanup and upload. The method always
        // returns null, so callers see the outcome only through the dialog, the toasts and the UI
        // refresh. The listeners are added without an executor and so run on the main thread,
        // where they can touch the dialog and the toasts.
        showProgressDialog();
        driveSetUp();

        removeFilesBeforeUpload().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String something) {
                Logging.debug("TEST", "Success cleaning before upload");


                createOrUpdateFile().addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Logging.debug("TEST", "Success uploading the db file");

                        //save the last upload date time in settings
                        Preferences.putString("LAST_BACKUP_TYPE","drive");
                        // The stored backup time is the date and the time, each in the device's
                        // locale format, joined by a comma and a space.
                        Date now = new Date();
                        java.text.DateFormat dateFormat = DateFormat.getDateFormat(ctx);
                        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(ctx);
                        String formattedDT = dateFormat.format(now) + ", " + timeFormat.format(now);
                        Preferences.putString("LAST_BACKUP_DATE_TIME",formattedDT);

                        hideProgressDialog();

                        //refresh the ui
                        ((MainActivity) ctx).refreshUIAfterSync();

                        Toast.makeText(ctx, ctx.getString(R.string.BackupSuccess), Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // When the upload fails, this listener and the one that
                        // createOrUpdateFile() adds itself both run.
                        Logging.debug("TEST", "Fail cleaning before upload:" + e.getLocalizedMessage());
                        Toast.makeText(ctx, "Fail uploading the file with error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        hideProgressDialog();
                    }
                });
            }
        });

        return null;
    }

    /**
     * Uploads the zipped backup to the user's appDataFolder.
     */
    public Task<GoogleDriveFileHolder> createOrUpdateFile() {

        // Builds the archive and creates a new Drive file in the app data folder with the zip MIME
        // type. The request asks Drive to return only the name field.
        return Tasks.call(mExecutor, () -> {

            GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();

            File fileMetadata = new File();
            // The appDataFolder parent keeps the backup in the app's hidden Drive space, where the
            // name queries in the listing methods search.
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setMimeType("application/zip");
            fileMetadata.setName("data.zip");

            java.io.File filePath = zip();

            FileContent mediaContent = new FileContent("application/zip", filePath);
            File file = mDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("name")
                    .execute();
            if (file == null) {
                googleDriveFileHolder.setId("0") ;
            } else {
                Logging.debug("TEST", "Created file with name" + file.getName());
            }

            googleDriveFileHolder.setId(file.getId()) ;

            return googleDriveFileHolder;
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logging.debug("TEST", "Fail uploading the file with error: " + e.getLocalizedMessage());
                Toast.makeText(ctx, "Fail uploading the file with error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Zips the database file and the preferences file into temp.zip in the app's files directory
     * and returns that file, or null if an IOException occurs.
     */
    private java.io.File zip() {

        // The database file is named after the stored USER_LOGIN, and falls back to "MyDb" when
        // that value is empty, so an empty login means the default database is backed up.
        String dbLoginName = "MyDb";
        String dbLoginNameValue = Preferences.getString("USER_LOGIN", "");
        if (!dbLoginNameValue.equals("")) {
            dbLoginName = Preferences.getString("USER_LOGIN", "");
        }

        String fullFilePath = ctx.getDatabasePath(dbLoginName).getAbsolutePath();
        java.io.File filePath = new java.io.File(fullFilePath);

        java.io.File sharedprefsPath = new java.io.File("/data/data/com.std.fitness.point/shared_prefs/com.std.fitness.point_preferences.xml");

        Logging.debug("Test", "Local file's path is: " + fullFilePath);

        Logging.debug("TEST", "Drive upload, local file is not null, starting upload to remote file " + filePath.getName());

        // The stream is never read, but opening it makes a missing database file throw a
        // FileNotFoundException into the catch, and the method then returns null.
        try (InputStream is = new FileInputStream(filePath)) {
            ZipParameters zipParameters = new ZipParameters();
            // zip4j uses the password given to the ZipFile constructor for AES encryption;
            // downloadFile() must open the archive with the same password.
            zipParameters.setEncryptFiles(true);
            zipParameters.setCompressionLevel(CompressionLevel.HIGHER); // Set the compression level
            zipParameters.setEncryptionMethod(EncryptionMethod.AES); // Set the encryption method to AES Zip Encryption

            // The local db file and the shared preferences file go into the archive
            List<java.io.File> pathFilesToAdd = Arrays.asList(filePath,sharedprefsPath);
            // The same temp.zip path in the files directory is reused for the download, where the
            // archive is also extracted.
            String tempFileName = "temp.zip";
            char[] zipPassword = "ZIP_PASSWORD_PLACEHOLDER".toCharArray();
            ZipFile zipFile = new ZipFile(ctx.getFilesDir() + "/" + tempFileName, zipPassword);
            zipFile.addFiles(pathFilesToAdd, zipParameters);

            return new java.io.File(ctx.getFilesDir() + "/" + tempFileName);

        } catch (IOException e) {
            Logging.debug("TEST","Uploading file to drive resulted in exception: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * An IOException from the listing fails the task, so download shows the restore error.
     */
    private Task<FileList> getFiles() {

        // Lists only files named data.zip in the app data folder, asking for the id and name of
        // each.
        return Tasks.call(mExecutor, () -> {

            Logging.debug("TEST", "Getting the files list from drive");

            // check for the file from drive
            String fileName = "data.zip";

            FileList files = null;
            try {
                files = mDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("name = '" + fileName + "'")
                        .setFields("files(id, name)")
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrowing fails the task, which download() relies on to dismiss its dialog and
                // show the error toast.
                throw e;
            }

            return files;
        });

    }

    public Task<GoogleDriveFileHolder> download() {

        // Returns null like upload(); the results show up in the dialog, the toasts and
        // MainActivity's refresh.
        showProgressDialog();
        driveSetUp();

        getFiles().addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                Logging.debug("TEST", "Success getting the files list");

                List<File> files = fileList.getFiles();

                // An empty listing means no backup has been uploaded, so only a message is shown.
                if (files.size() == 0){
                    // there is no backup file on drive
                    hideProgressDialog();
                    Toast.makeText(ctx, ctx.getString(R.string.driveNoFilExists) , Toast.LENGTH_LONG).show();
                } else {

                    // Each matching file is restored in turn, each with its own success or error
                    // toast. Because upload() deletes older copies first, normally only one file
                    // is found.
                    for (File file : files) {
                        Logging.debug("TEST", "Going through files list");
                        Logging.debug("TEST", "Current file: " + file.getName());
                        //download here
                        downloadFile(file.getId(), false).addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                            @Override
                            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {

                                Logging.debug("TEST", "Success restoring the data");
                                //update UI
                                hideProgressDialog();

                                //refresh the ui
                                ((MainActivity) ctx).refreshUIAfterSync();

                                Toast.makeText(ctx, ctx.getString(R.string.RestoreSuccess), Toast.LENGTH_LONG).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                hideProgressDialog();

                                Toast.makeText(ctx, ctx.getString(R.string.RestoreErrorLabel) + ". " + ctx.getString(R.string.RestoreErrorDetailLabel), Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Toast.makeText(ctx, ctx.getString(R.string.RestoreErrorLabel)+ ". " +ctx.getString(R.string.RestoreErrorDetailLabel), Toast.LENGTH_LONG).show();

            }
        });

        return null;
    }

    /**
     * Downloads the file id into the specified path, that's usually the local db file
     */
    private Task<GoogleDriveFileHolder> downloadFile(String fileId, boolean oldSchemaBackup) {

        // The holder's status starts at "0" and is set to "true" only after the database copy has
        // finished, but the task's result is null.
        GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
        googleDriveFileHolder.setStatus("0");

        // Downloads the archive into temp.zip. When the download reports it is complete, the
        // archive is extracted into the files directory, the preferences file is parsed by
        // XmlParser, and the extracted database is copied over the local MyDb file. The restore
        // always writes to "MyDb", whatever the login name was when the backup was made.
        return Tasks.call(mExecutor, () -> {
            // download the file from drive to the temp file
            // copy the restored db file to the actual db file path

            String fullFilePath = ctx.getDatabasePath("MyDb").getAbsolutePath();

            try {
                java.io.File baseInstallationPath = new java.io.File(fullFilePath);
                // Only this path's file name is used below, to find the preferences file extracted
                // into the files directory.
                java.io.File sharedprefsPath = new java.io.File("/data/data/com.std.fitness.point/shared_prefs/com.std.fitness.point_preferences.xml");

                Logging.debug("Test", "Local file's path is: " + fullFilePath);

                // Opened to append, so the local database file stays as it is until the copy
                // below.
                try (OutputStream out = new FileOutputStream(baseInstallationPath, true)) {

                    //download files
                    java.io.File temp = new java.io.File(ctx.getFilesDir() + "/" + "temp.zip");
                    if (!temp.exists()){
                        temp.createNewFile();
                    }
                    // Opening without append truncates any temp.zip left behind, so only the
                    // downloaded bytes are in it.
                    FileOutputStream outputStream = new FileOutputStream(temp);
                    Drive.Files.Get request = mDriveService.files().get(fileId);

                    request.getMediaHttpDownloader().setProgressListener(
                            new MediaHttpDownloaderProgressListener(){
                                @Override
                                public void progressChanged(MediaHttpDownloader downloader)
                                        throws IOException {
                                    // The downloader calls this listener while
                                    // executeMediaAndDownloadTo runs; only MEDIA_COMPLETE is
                                    // handled, and every other state passes through the switch.
                                    switch (downloader.getDownloadState()){
                                        case MEDIA_COMPLETE:

                                            ZipFile zipFile = new ZipFile(temp, "ZIP_PASSWORD_PLACEHOLDER".toCharArray());
                                            String dbFileName = "";
                                            // The database entry is the last header whose name
                                            // lacks "preferences". With entries "MyDb" and
                                            // "com.std.fitness.point_preferences.xml", dbFileName
                                            // becomes "MyDb". If every name has "preferences", it
                                            // stays "" and restoredFileName below is the files
                                            // directory itself.
                                            for (FileHeader header : zipFile.getFileHeaders()) {
                                                Logging.debug("TEST", header.getFileName());
                                                if (!header.getFileName().contains("preferences")){
                                                    dbFileName = header.getFileName();
                                                    //dbFileName expected to be MyDb
                                                    Logging.debug("TEST", "Found DB file");
                                                }
                                            }
                                            zipFile.extractAll(ctx.getFilesDir().getAbsolutePath());

                                            // A failure to parse the preferences is only logged,
                                            // so the database restore still goes ahead without the
                                            // restored preferences.
                                            try {
                                                //restore prefs
                                                java.io.File restoredSharedPrefsFile = new java.io.File(ctx.getFilesDir() + "/" + sharedprefsPath.getName());

                                                FileInputStream inputStream1 = new FileInputStream(restoredSharedPrefsFile);

                                                XmlParser parser = new XmlParser();
                                                parser.parse(inputStream1);

                                                Logging.debug("TEST","Done parsing xml and putting preferences");
                                            } catch (Exception e) {
                                                Logging.debug("TEST","Failed to parse the outputstream xml with error: " + e.getLocalizedMessage());
                                            }

                                            // extractAll placed the entry here under its name
                                            // inside the archive.
                                            java.io.File restoredFileName = new java.io.File(ctx.getFilesDir() + "/" + dbFileName);

                                            //clear the MyDb user for a new registration
                                            Preferences.putString("USER_LOGIN", "");

                                            // This stream opens without append and so replaces the
                                            // database file's contents, copying 8192 bytes at a
                                            // time until read returns a value of zero or less.
                                            try (InputStream inputStream = new FileInputStream(restoredFileName);
                                                 OutputStream outputStream1 = new FileOutputStream(baseInstallationPath)) {
                                                byte[] buf = new byte[8192];
                                                int len;
                                                while ((len = inputStream.read(buf)) > 0) {
                                                    outputStream1.write(buf, 0, len);
                                                }
                                            }

                                            googleDriveFileHolder.setStatus("true");

                                            break;
                                    }
                                }
                            });


                    try {
                        // The stream is closed even when the download throws; that IOException
                        // then reaches the outer catch, is logged and is rethrown to fail the
                        // task.
                        request.executeMediaAndDownloadTo(outputStream);
                    } finally {
                        outputStream.close();
                    }

                }
            } catch (IOException e) {
                Logging.debug("TEST", "Downloading the file resulted in error: " + e.getLocalizedMessage());
                throw e;
            }
            return null;
        });

    }

    /**
     * Deletes the Drive file with the given id.
     */
    public Task<Void> deleteFolderFile(String fileId) {

        // A null id deletes nothing, and the task still succeeds with a null result.
        return Tasks.call(mExecutor, () -> {
            if (fileId != null) {
                mDriveService.files().delete(fileId).execute();
            }
            return null;
        });
    }

    /**
     * The spinner cannot be cancelled by the user, so it stays until hideProgressDialog() is
     * called. Each call creates a new dialog and overwrites the field, so only the last one shown
     * can be dismissed.
     */
    public void showProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(ctx, R.style.ThemeTransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        progressDialog = dialog;
    }

    public void hideProgressDialog() {
        // The check covers a dismiss that comes before any dialog has been shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


}
