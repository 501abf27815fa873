/*
 * Gathers the app's dialog entry points as static helpers. These construct OkDialog,
 * ChooserDialog, YesNoDialog and YesNoMessageDialog with the given resource ids and listeners and
 * show them at once. Only the progress dialog is returned unshown, so the caller decides when it
 * appears and must dismiss it.
 */
package com.velrero.ui.dialogs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.velrero.R;

/**
 * Builds and shows the app's dialogs.
 */
public final class DialogUtils {

    /**
     * The showError overloads differ only in whether a title, a string message and a listener are
     * passed on to OkDialog.
     */
    public static void showError(Context context, int message) {
        new OkDialog(context, message).show();
    }

    public static void showError(Context context, int message, OkDialog.OkDialogListener listener) {
        new OkDialog(context, message, listener).show();
    }

    public static void showError(Context context, int title, int message, OkDialog.OkDialogListener listener) {
        new OkDialog(context, title, message, listener).show();
    }

    public static void showError(Context context, int title, String message, OkDialog.OkDialogListener listener) {
        new OkDialog(context, title, message, listener).show();
    }

    public static void showNoInternet(Context context) {
        new OkDialog(context, R.string.alert_no_internet_connection).show();
    }

    /**
     * Asks to turn Bluetooth on; OK opens the system's request when the context is an activity.
     */
    public static void showEnableBluetooth(final Context context) {
        // Only an Activity context starts the system enable-Bluetooth request. It is started
        // without a request code, so no result comes back, and callers check the adapter state
        // again themselves.
        new OkDialog(context, R.string.alert_turn_on_bluetooth, () -> {
            if (context instanceof Activity) {
                context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }).show();
    }

    /**
     * Without ids, the listener receives the tapped position as its id; in both overloads checked
     * is a position in items.
     */
    public static void showChooser(Context context, String[] items, int checked, ChooserDialog.OnChooserDialogListener listener) {
        new ChooserDialog(context, items, null, checked, listener).show();
    }

    public static void showChooser(Context context, String[] items, int[] ids, int checked, ChooserDialog.OnChooserDialogListener listener) {
        new ChooserDialog(context, items, ids, checked, listener).show();
    }

    public static void showYesNo(Context context, int yesButtonText, int noButtonText, YesNoDialog.YesNoDialogListener listener) {
        new YesNoDialog(context, yesButtonText, noButtonText, listener).show();
    }

    public static void showYesNoMessage(Context context, int message, YesNoMessageDialog.YesNoMessageDialogListener listener) {
        new YesNoMessageDialog(context, message, listener).show();
    }

    public static void showYesNoMessage(Context context, int message, int buttonOk, int buttonNo, YesNoMessageDialog.YesNoMessageDialogListener listener) {
        new YesNoMessageDialog(context, message, buttonOk, buttonNo, listener).show();
    }

    public static ProgressDialog buildProgress(Context context) {
        return new ProgressDialog(context);
    }
}
