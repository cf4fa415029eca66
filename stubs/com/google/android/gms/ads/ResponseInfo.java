// Stand-in for the Play ads SDK's ResponseInfo (no usable version is served): no ad network ever answers here.
package com.google.android.gms.ads;

public abstract class ResponseInfo {

    public abstract String getMediationAdapterClassName();
}
