package com.lannera.point;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class myBackupAgent extends BackupAgentHelper {

    private static final String DB_NAME = "MyDb";
    @SuppressWarnings("WeakerAccess")
    MainActivity mainActivity;
    static final String FILES_BACKUP_KEY = "FitnessPointDB";
    public boolean backupEnabled = false;

    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        mainActivity = new MainActivity();
        if (MainActivity.getVersionId() == 0) {
            mainActivity.getPassedPackageName();
        } else {
            mainActivity.getPassedPackageName();
        }
        FileBackupHelper filesHelper = new FileBackupHelper(this,
                DB_NAME);
        addHelper(FILES_BACKUP_KEY, filesHelper);
        Log.d("Backup", "Backup activated");
    }

    // Use the getDatabasePath() context method to get the
    // path and then strip the filename off the end.
    @Override
    public File getFilesDir() {
        File path = getDatabasePath(DB_NAME);
        return path.getParentFile();
    }

    // Synchronize so that a backup cannot occur in the middle of database access.
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        backupEnabled = MainActivity.getBackupEnabled();
        synchronized (DBAdapter.dbLock) {
            super.onBackup(oldState, data, newState);
            System.out.println("Backup Backing up files");
        }
    }

    // We must synchronize on the same object here
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        backupEnabled = MainActivity.getBackupEnabled();
        synchronized (DBAdapter.dbLock) {
            super.onRestore(data, appVersionCode, newState);
            System.out.println("Backup Restoring files");
        }
    }
}
