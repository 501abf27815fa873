/*
 * Hosts the main screen, where four top buttons swap their fragments into one content area and the
 * button of the shown fragment stays disabled. With no current Parse user it opens the login
 * screen and finishes; otherwise it starts a background sync and the BLE service, and shows the
 * catch log once the sync has ended and the activity is resumed. Resume and pause pair binding the
 * BLE service with registering a receiver for auto-recorded catches, and both paths show any
 * pending tournament alert kept in the shared DataManager. Back asks for confirmation while
 * auto-logging is on or a device is connected.
 */
package com.velrero.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.ble.BleUtils;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.parse.NotificationManager;
import com.velrero.parse.tasks.AsyncTaskCallback;
import com.velrero.parse.tasks.BaseResult;
import com.velrero.parse.tasks.SyncMainTask;
import com.velrero.ui.activities.register.LoginActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.OkDialog;
import com.velrero.ui.dialogs.YesNoMessageDialog;
import com.velrero.ui.fragments.LogFragment;
import com.velrero.ui.fragments.SettingsFragment;
import com.velrero.ui.fragments.SummaryFragment;
import com.velrero.ui.fragments.TournamentFragment;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.TLog;
import com.parse.ParseUser;

public class MainActivity extends BaseBleStateActivity {

    /**
     * Shared singleton whose public fields carry state across screens: the pending tournament
     * alert text and the BLE connection flag are both read here.
     */
    private DataManager mDataManager = DataManager.getInstance();
    private ImageButton mCatchButton;
    private ImageButton mSummaryButton;
    private ImageButton mTournamentButton;
    private ImageButton mSettingsButton;
    private TTextView mTitleText;

    private LogFragment mLogFragment;
    private SummaryFragment mSummaryFragment;
    private TournamentFragment mTournamentFragment;
    private SettingsFragment mSettingsFragment;

    /**
     * Set when the sync finishes while the activity is not resumed; the next onResume clears it
     * and builds the UI then.
     */
    private boolean needLoadUI = false;
    /**
     * True only between an onResume that gets past the permission checks and the following
     * onPause.
     */
    private boolean isActive = false;
    /**
     * Kept per activity instance, so a recreated activity may ask for location again.
     */
    private boolean isLocationRequested = false;
    private Settings mSettings;
    /**
     * When true, back skips the close-app confirmation; the dialog's OK button sets it and nothing
     * here resets it.
     */
    public boolean isCanBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTitleText = (TTextView) findViewById(R.id.titleText);
        mCatchButton = (ImageButton) findViewById(R.id.catchButton);
        mCatchButton.setOnClickListener(topButtonsClickListener);
        mSummaryButton = (ImageButton) findViewById(R.id.summaryButton);
        mSummaryButton.setOnClickListener(topButtonsClickListener);
        mTournamentButton = (ImageButton) findViewById(R.id.tournamentButton);
        mTournamentButton.setOnClickListener(topButtonsClickListener);
        mSettingsButton = (ImageButton) findViewById(R.id.settingsButton);
        mSettingsButton.setOnClickListener(topButtonsClickListener);

        // Without a logged-in user, no sync and no BLE service are started, and finishing removes
        // this screen so back from login does not return here.
        if (ParseUser.getCurrentUser() == null) {
            navigateTo(LoginActivity.class);
            finish();
        } else {
            loadMainData();
            startBleService();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification intent carrying an id opens the tournament tab directly; the pending
        // alert is cleared first so the onResume that follows does not also pop the alert dialog.
        if (intent.hasExtra(NotificationManager.KEY_ID)) {
            TLog.e(this, "onNewIntent");
            mDataManager.mAlertTournamMessage = null;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mCatchButton.setEnabled(true);
            mSummaryButton.setEnabled(true);
            mSettingsButton.setEnabled(true);
            mTournamentButton.setEnabled(false);
            if (mTournamentFragment == null) {
                mTournamentFragment = new TournamentFragment();
            }
            mTournamentFragment.mIsOpenAutoChooser = true;
            mTitleText.setText(R.string.cs_tournament);
            ft.replace(R.id.content, mTournamentFragment);
            ft.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void loadMainData() {
        mDataManager.init();

        SyncMainTask syncMainTask = new SyncMainTask(this, new AsyncTaskCallback() {
            @Override
            public void onPreExecute() {
                showProgressDialog();
            }

            @Override
            public void onPostExecute(BaseResult result) {
                // Runs on the main thread after the sync; settings are reread from the local store
                // because the sync may have changed them.
                mSettings = mDataManager.getSettingsFromLocal();
                hideProgressDialog();
                // Committing a fragment transaction after the state is saved throws, so while
                // paused the UI build is deferred to onResume.
                if (isActive) {
                    loadUI();

                } else {
                    needLoadUI = true;
                }

            }
        });
        // The thread pool lets the sync run alongside other AsyncTasks instead of queuing behind
        // them on the default serial executor.
        syncMainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadUI() {
        // Always makes a new LogFragment, replacing any earlier one, and marks the catch tab as
        // current; the title is not set here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mLogFragment = new LogFragment();
        mCatchButton.setEnabled(false);
        ft.replace(R.id.content, mLogFragment);

        ft.commit();

        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getBaseContext());
        // The first-start dialogs appear once: the flag is cleared after either dialog is shown,
        // whatever the user answers, and both pairing prompt buttons do nothing.
        if (sharedPrefsHelper.getIsFirstStart()) {
            int status = BleUtils.getBleStatus(this);
            // Without Bluetooth or BLE the not-supported error shows; any other status shows the
            // pairing prompt.
            if (status != BleUtils.STATUS_BLE_NOT_AVAILABLE && status != BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE) {
                YesNoMessageDialog dialog = new YesNoMessageDialog(getBaseActivity(), R.string.alert_pair_device_to_start_communicate, new YesNoMessageDialog.YesNoMessageDialogListener() {
                    @Override
                    public void onOk() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
            } else {
                DialogUtils.showError(getBaseActivity(), R.string.alert_ble_is_not_supported);
            }

            sharedPrefsHelper.putIsFirstStart(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runtime permission requests exist only from Android 6.0 (API 23) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasFineLocation = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int hasCoarseLocation = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either location permission is enough; a request is made only when both are denied,
            // and only once, so a user who denies both is not asked again on the next resume.
            if (hasFineLocation == PackageManager.PERMISSION_DENIED && hasCoarseLocation == PackageManager.PERMISSION_DENIED
                    && !isLocationRequested) {
                isLocationRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                // Returning here leaves isActive false, the service unbound and the receiver
                // unregistered; the system permission dialog pauses the activity, and the next
                // resume passes this check because isLocationRequested is now true.
                return;
            } else {
                // Reached when a location permission is granted or was already requested once;
                // this request has no guard flag, so it repeats on each resume while denied.
                int hasWakeLock = checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
                if (hasWakeLock == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.WAKE_LOCK}, 0);
                    return;
                }
            }
        }
        isActive = true;

        bindBleService();

        // Builds the UI the sync deferred because it finished while the activity was paused.
        if (needLoadUI) {
            needLoadUI = false;
            loadUI();
        }
        // Shows any alert stored while the activity was paused or not yet resumed.
        showTornamentNotify();
        // Registered only while resumed, matching the unregister in onPause, so alerts from
        // broadcasts arriving in the background wait for the next onResume.
        LocalBroadcastHelper.registerReceiver(getBaseActivity(), mBleReceiver, BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        unbindBleService();
        LocalBroadcastHelper.unregisterReceiver(getBaseActivity(), mBleReceiver);
    }

    /**
     * If the tournament tab is already showing (its button disabled), the alert is dropped unseen;
     * otherwise it is shown in a dialog and then cleared at once, so a second call shows nothing.
     */
    private void showTornamentNotify() {
        if (!TextUtils.isEmpty(mDataManager.mAlertTournamMessage)) {
            if (!mTournamentButton.isEnabled()) {
                mDataManager.mAlertTournamMessage = null;
            } else {
                // Copied into a final local because the field is cleared before the user presses
                // OK.
                final String message = mDataManager.mAlertTournamMessage;
                DialogUtils.showError(this, R.string.cs_cull_action_required, mDataManager.mAlertTournamMessage, new OkDialog.OkDialogListener() {
                    @Override
                    public void onOk() {
                        // Any message other than the release text switches to the tournament tab
                        // with its auto chooser flag set; the release text only closes the dialog
                        // and keeps the current tab.
                        if (!message.equals(getString(R.string.cs_release))) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            mCatchButton.setEnabled(true);
                            mSummaryButton.setEnabled(true);
                            mSettingsButton.setEnabled(true);
                            mTournamentButton.setEnabled(false);
                            if (mTournamentFragment == null) {
                                mTournamentFragment = new TournamentFragment();
                            }
                            mTournamentFragment.mIsOpenAutoChooser = true;
                            mTitleText.setText(R.string.cs_tournament);
                            ft.replace(R.id.content, mTournamentFragment);
                            ft.commit();
                        }
                    }
                });
                mDataManager.mAlertTournamMessage = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isCanBack) {
            super.onBackPressed();
        } else {
            // Settings are reread on every press so a change just made on the settings tab counts.
            mSettings = mDataManager.getSettingsFromLocal();
            // Plain back is allowed only when auto-logging is off and no BLE device is connected;
            // either one being on asks first.
            if (!mSettings.isAutoLog() && !mDataManager.isBleConnected) {
               super.onBackPressed();
            } else {
                YesNoMessageDialog dialog = new YesNoMessageDialog(getBaseActivity(), R.string.alert_ou_want_to_close_app, R.string.close, R.string.cancel, new YesNoMessageDialog.YesNoMessageDialogListener() {
                    @Override
                    public void onOk() {
                        // The flag makes the re-entered onBackPressed take the first branch, and
                        // because it stays true, later back presses skip the dialog too.
                        isCanBack = true;
                        onBackPressed();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        }
    }

    /*
    * Listeners
    * */

    private View.OnClickListener topButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All buttons are re-enabled and the clicked one is then disabled, so exactly one tab
            // shows as current.
            mCatchButton.setEnabled(true);
            mSummaryButton.setEnabled(true);
            mSettingsButton.setEnabled(true);
            mTournamentButton.setEnabled(true);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            switch (v.getId()) {
                case R.id.catchButton:
                    mCatchButton.setEnabled(false);
                    // Fragments are created on first use and reused on later switches, so each tab
                    // keeps its instance while the activity lives.
                    if (mLogFragment == null) {
                        mLogFragment = new LogFragment();
                    }
                    mTitleText.setText(R.string.my_catch_log);
                    ft.replace(R.id.content, mLogFragment);
                    break;
                case R.id.summaryButton:
                    mSummaryButton.setEnabled(false);
                    if (mSummaryFragment == null) {
                        mSummaryFragment = new SummaryFragment();
                    }
                    mTitleText.setText(R.string.summary);
                    ft.replace(R.id.content, mSummaryFragment);
                    break;
                case R.id.tournamentButton:
                    mTournamentButton.setEnabled(false);
                    if (mTournamentFragment == null) {
                        mTournamentFragment = new TournamentFragment();
                    }
                    mTitleText.setText(R.string.cs_tournament);
                    ft.replace(R.id.content, mTournamentFragment);
                    break;
                case R.id.settingsButton:
                    mSettingsButton.setEnabled(false);
                    if (mSettingsFragment == null) {
                        mSettingsFragment = new SettingsFragment();
                    }
                    mTitleText.setText(R.string.settings);
                    ft.replace(R.id.content, mSettingsFragment);
                    break;
            }

            // A view id outside the four cases commits an empty transaction after enabling all
            // four buttons.
            ft.commit();
        }
    };

    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A catch recorded automatically over BLE shows any pending tournament alert at once
            // instead of waiting for the next resume.
            if (BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED.equals(action)) {
                showTornamentNotify();
            }
        }
    };
}
