package com.lannera.point.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lannera.point.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture of the workout summary dialog. The caller has already made sure the app may
 * write to the pictures folder (MainActivity.requestWritePermissions).
 */
public class ScreenshotHelper {

    private final Context context;

    public ScreenshotHelper(Context context) {
        this.context = context;
    }

    public void shareTwitter(AlertDialog dialog) {
        share(dialog, "com.twitter.android");
    }

    public void shareFacebook(AlertDialog dialog) {
        share(dialog, "com.facebook.katana");
    }

    /**
     * Saves the dialog's window as Pictures/SummaryShare.jpg and sends it to the given app, or
     * offers every app that takes images when that one is not installed.
     */
    private void share(AlertDialog dialog, String packageName) {
        View view = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SummaryShare.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setPackage(packageName);
        try {
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            shareIntent.setPackage(null);
            context.startActivity(Intent.createChooser(shareIntent, null));
        }
    }
}
