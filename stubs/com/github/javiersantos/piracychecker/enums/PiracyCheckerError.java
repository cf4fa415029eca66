// Stand-in for PiracyChecker's PiracyCheckerError: why a check failed.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    INVALID_INSTALLER_ID
}
