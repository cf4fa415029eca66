/*
 * Keeps the Context passed to its constructor; the DriveServiceHelper field starts as null.
 */
package com.lannera.point;

import android.content.Context;

import com.lannera.point.util.DriveServiceHelper;

public class DriveHelper
{
    private DriveServiceHelper mDriveServiceHelper;
    private Context ctx;

    public DriveHelper(Context ctx)
    {
        this.ctx = ctx;
    }
}
