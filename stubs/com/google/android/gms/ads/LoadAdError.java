// Stand-in for the Play ads SDK's LoadAdError (no usable version is served): why no ad was loaded.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // no ad network answered
    public ResponseInfo getResponseInfo() {
        return null;
    }
}
