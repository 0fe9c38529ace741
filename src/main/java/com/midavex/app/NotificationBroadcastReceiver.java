package com.midavex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Receives the "notification_cancelled" broadcast that MyFirebaseMessagingService.getDeleteIntent
 * sends when the user dismisses a notification, and removes the stored events so that the next
 * push message counts from one again.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_cancelled".equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().remove("sucesos").commit();
        }
    }
}
