// Stand-in for PiracyChecker: checks that the app was installed by one of the enabled stores.
package com.github.javiersantos.piracychecker;

import android.content.Context;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PiracyChecker {

    private final Context context;
    private final List<InstallerID> installerIDs = new ArrayList<>();
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableInstallerId(InstallerID... installerID) {
        installerIDs.addAll(Arrays.asList(installerID));
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    // The callback given reports every outcome, so there is nothing of its own to display.
    public PiracyChecker display(Display display) {
        return this;
    }

    public void start() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        for (InstallerID installerID : installerIDs) {
            if (installerID.toIDs().contains(installer)) {
                callback.allow();
                return;
            }
        }
        callback.doNotAllow(PiracyCheckerError.INVALID_INSTALLER_ID, null);
    }
}
