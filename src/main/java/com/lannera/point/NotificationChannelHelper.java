/*
 * Builds a NotificationChannel from an id, display name and importance; because of @RequiresApi,
 * callers must first check that the SDK level is at least Android O (API 26).
 */
package com.lannera.point;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

class NotificationChannelHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel create(String channelId,
                                               CharSequence channelName,
                                               int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
