// Stand-in for the Play ads SDK's AdRequest (no usable version is served).
package com.google.android.gms.ads;

public class AdRequest {

    // the error code of a load that found no ad to show
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
