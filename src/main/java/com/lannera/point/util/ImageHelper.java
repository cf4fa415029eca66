package com.lannera.point.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.lannera.point.ExerciseListViewItem;
import com.lannera.point.ListViewItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Exercise images and icons (Base64 JPEG text, as the exercise table stores them) and friends'
 * avatars (image URLs).
 */
public class ImageHelper {

    public static final int REQUEST_CROP_IMAGE = 3;

    /**
     * The 120x120 JPEG (quality 40) icon of a Base64 exercise image, as the add screens make it.
     */
    public static byte[] convertImageToIcon(String image) {
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        getResizedBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 120, 120)
                .compress(Bitmap.CompressFormat.JPEG, 40, icon);
        return icon.toByteArray();
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Opens the cropper on uri with a square frame; the crop is written to image.jpg in the
     * external cache and the result goes to the fragment's onActivityResult.
     */
    public static void startCroppingActivity(Context context, Fragment fragment, Uri uri) {
        CropImageOptions options = new CropImageOptions();
        options.cropShape = CropImageView.CropShape.RECTANGLE;
        options.fixAspectRatio = true;
        options.customOutputUri = Uri.fromFile(new File(context.getExternalCacheDir(), "image.jpg"));
        fragment.startActivityForResult(new CropImageContract().createIntent(context,
                new CropImageContractOptions(uri, options)), REQUEST_CROP_IMAGE);
    }

    /**
     * Loads the user's avatar URL in the background. The view is tagged with the URL, so a row
     * recycled for another user in the meantime keeps its new image.
     */
    public static void manageAvatar(ListViewItem user, final ImageView avatar) {
        final String url = user.getAvatar();
        avatar.setTag(url);
        avatar.setImageDrawable(null);
        if (url.equals("")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    avatar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(avatar.getTag())) {
                                avatar.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The icon of a custom exercise in the exercise list.
     */
    public static void manageIcon(ExerciseListViewItem item, ImageView icon) {
        showIcon(item.getImagePath(), icon);
    }

    /**
     * The icon of a custom exercise in a workout (showInWorkout true) or logs list; both show the
     * same stored icon.
     */
    public void manageRestIcon(ListViewItem item, ImageView icon, boolean showInWorkout) {
        showIcon(item.getIconInfo(), icon);
    }

    private static void showIcon(String icon, ImageView imageView) {
        byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
