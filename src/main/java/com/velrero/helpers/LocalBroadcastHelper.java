/*
 * Thin wrappers over the support LocalBroadcastManager for in-process notifications. A sender
 * builds an Intent whose action is the event name, and a receiver subscribes to one or more
 * actions. Registering and unregistering both go through the same process-wide manager instance.
 */
package com.velrero.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public final class LocalBroadcastHelper {
    private static final String TAG = LocalBroadcastHelper.class.getSimpleName();

    public static void sendNotification(Context context, String action) {
        sendNotification(context, action, null);
    }

    public static void sendNotification(Context context, String action, Bundle extras) {
        // Fails fast on a null context or action; extras are optional, and null extras send a bare
        // Intent.
        if (context == null || action == null) {
            throw new IllegalArgumentException("argument is null");
        }

        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An empty actions list gives a filter that matches no action, so the receiver gets nothing.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter intentFilter = new IntentFilter();

        for (String act : actions) {
            intentFilter.addAction(act);
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Any exception from the manager is logged as a warning and swallowed, so teardown code
        // can call this without guarding it.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }
}
