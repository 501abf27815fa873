/*
 * Sends, registers and unregisters broadcasts whose intents carry only an action string.
 */
package com.velrero.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public final class RemoteBroadcastHelper {
    private static final String TAG = RemoteBroadcastHelper.class.getSimpleName();


    /**
     * Sends one separate intent per action; a null context or a null array throws
     * IllegalArgumentException before anything is sent.
     */
    public static void send(Context context, String... actions) {
        if (context == null || actions == null) {
            throw new IllegalArgumentException("argument is null");
        }

        for (String act : actions) {
            context.sendBroadcast(new Intent(act));
        }
    }

    public static void register(Context context, BroadcastReceiver receiver, String... actions){
        IntentFilter intentFilter = new IntentFilter();

        // One receiver matches any of the given actions.
        for (String act : actions) {
            intentFilter.addAction(act);
        }

        context.registerReceiver(receiver, intentFilter);
    }

    public static void unregister(Context context, BroadcastReceiver receiver){
        // Android throws when the receiver was never registered or is already unregistered; that
        // is logged as a warning instead of propagating.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e );
        }
    }
}
