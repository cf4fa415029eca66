// Stand-in for PiracyChecker's InstallerID: the stores an install may come from, with their installer packages.
package com.github.javiersantos.piracychecker.enums;

import java.util.Arrays;
import java.util.List;

public enum InstallerID {
    GOOGLE_PLAY("com.android.vending", "com.google.android.feedback");

    private final List<String> packageNames;

    InstallerID(String... packageNames) {
        this.packageNames = Arrays.asList(packageNames);
    }

    public List<String> toIDs() {
        return packageNames;
    }
}
