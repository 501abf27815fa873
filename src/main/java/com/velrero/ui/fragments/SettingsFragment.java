/*
 * Runs the settings screen. It loads the user's Settings from local storage through DataManager,
 * fills the account, unit, live-well and Bluetooth rows, and lets each row edit its value through
 * a chooser dialog. Edits change the shared mSettings object and set isChanged; onPause then
 * queues a single saveEventually and clears the flag, so edits are batched until the fragment
 * pauses. The auto-disable time and the last device name live in SharedPrefsHelper instead and are
 * written at once. updateData must run after the views are bound, and it runs again after an
 * account link or a device pick.
 */
package com.velrero.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.ble.BleUtils;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.models.User;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.PrivacyPolicyActivity;
import com.velrero.ui.activities.TermAndConditionsActivity;
import com.velrero.ui.activities.register.ChangePassActivity;
import com.velrero.ui.activities.register.LoginActivity;
import com.velrero.ui.dialogs.BleSearchDialog;
import com.velrero.ui.dialogs.ChooserDialog;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.OkDialog;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.DeviceUtils;
import com.velrero.utility.UnitsUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Collections;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Reloaded by every updateData; it is null when no local settings exist, which both the click
     * listener and onPause check before touching it.
     */
    DataManager mDataManager;
    Settings mSettings;
    SharedPrefsHelper mSharedPrefsHelper;
    /**
     * Set by any edit to mSettings and cleared once onPause queues the save; the auto-disable
     * choice never sets it because that value is not part of Settings.
     */
    boolean isChanged;
    /**
     * Decided in onCreateView. When false, the BLE views are never looked up, so
     * mAutomaticCheckBox, mAutoDisableText and mBleDeviceText stay null, and each use of them is
     * guarded by this flag.
     */
    private boolean isBleSupported;

    private TTextView mBleDeviceText;
    private TTextView mUsernameText;
    private LinearLayout mPasswordItem;
    private TTextView mSignInOptions;
    CheckBox mShareGpsCheckBox;
    TTextView mWeightText;
    TTextView mLengthText;
    TTextView mTemperatureText;
    TTextView mTagSetupText;
    TTextView mLiveWellLimitText;
    private CheckBox mAutomaticCheckBox;

    TTextView mAutoDisableText;

    /**
     * Read once in the constructor and cast to User, so every later name and link check uses this
     * same object.
     */
    private User mParseUser;
    /**
     * Refreshed by each updateData; while non-null, isTournamentStarted blocks the tag-type and
     * live-well-limit rows.
     */
    private Tournament mActiveTournament;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Only non-view state is set up here; isBleSupported starts false until onCreateView checks
     * the hardware.
     */
    public SettingsFragment() {
        mDataManager = DataManager.getInstance();
        mParseUser = (User) ParseUser.getCurrentUser();
        isChanged = false;
        isBleSupported = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Built here because it needs the hosting activity, and onPause and updateData both read
        // preferences through it.
        mSharedPrefsHelper = new SharedPrefsHelper(getBaseActivity());

        mUsernameText = (TTextView) v.findViewById(R.id.usernameText);
        mPasswordItem = (LinearLayout) v.findViewById(R.id.passwordItem);
        mPasswordItem.setOnClickListener(clickListener);

        mSignInOptions = (TTextView) v.findViewById(R.id.signInOptionsText);
        LinearLayout signInOptionsItem = (LinearLayout) v.findViewById(R.id.signInOptionsItem);
        signInOptionsItem.setOnClickListener(clickListener);

        mShareGpsCheckBox = (CheckBox) v.findViewById(R.id.shareGpsCheckBox);
        mShareGpsCheckBox.setOnClickListener(clickListener);

        mWeightText = (TTextView) v.findViewById(R.id.weightText);
        LinearLayout weightItem = (LinearLayout) v.findViewById(R.id.weightItem);
        weightItem.setOnClickListener(clickListener);

        mLengthText = (TTextView) v.findViewById(R.id.lengthText);
        LinearLayout lengthItem = (LinearLayout) v.findViewById(R.id.lengthItem);
        lengthItem.setOnClickListener(clickListener);

        mTemperatureText = (TTextView) v.findViewById(R.id.temperatureText);
        LinearLayout temperatureItem = (LinearLayout) v.findViewById(R.id.temperatureItem);
        temperatureItem.setOnClickListener(clickListener);

        mTagSetupText = (TTextView) v.findViewById(R.id.tagSetupText);
        v.findViewById(R.id.tagSetupItem).setOnClickListener(clickListener);

        mLiveWellLimitText = (TTextView) v.findViewById(R.id.liveWellLimitText);
        v.findViewById(R.id.liveWellLimitItem).setOnClickListener(clickListener);

        // Without BLE the whole block is hidden and none of its rows get the listener, so the BLE
        // cases in the listener can only fire on supported devices.
        if (!BleUtils.isBle(getBaseActivity())) {
            v.findViewById(R.id.bleFunctionsView).setVisibility(View.GONE);
            isBleSupported = false;
        } else {
            isBleSupported = true;
            LinearLayout autoDisableItem = (LinearLayout) v.findViewById(R.id.autoDisableItem);
            autoDisableItem.setOnClickListener(clickListener);

            mAutomaticCheckBox = (CheckBox) v.findViewById(R.id.automaticCheckBox);
            mAutomaticCheckBox.setOnClickListener(clickListener);

            mAutoDisableText = (TTextView) v.findViewById(R.id.autoDisableText);

            LinearLayout bleDeviceItem = (LinearLayout) v.findViewById(R.id.bleDeviceItem);
            bleDeviceItem.setOnClickListener(clickListener);
            mBleDeviceText = (TTextView) v.findViewById(R.id.bleDeviceText);
        }

        LinearLayout termAndConditionsItem = (LinearLayout) v.findViewById(R.id.termAndConditionsItem);
        termAndConditionsItem.setOnClickListener(clickListener);

        LinearLayout privacyPolicyItem = (LinearLayout) v.findViewById(R.id.privacyPolicyItem);
        privacyPolicyItem.setOnClickListener(clickListener);

        LinearLayout contactUsItem = (LinearLayout) v.findViewById(R.id.contactUsItem);
        contactUsItem.setOnClickListener(clickListener);

        // This button has its own listener, so logout works even when mSettings is null. NEW_TASK
        // with CLEAR_TASK empties the back stack, so Back cannot return to settings after logging
        // out.
        v.findViewById(R.id.logoutButton).setOnClickListener(cv -> {
            hideSoftKeyboard();
            mDataManager.logOut();
            BleConnector.getInstance().destroy();
            navigateTo(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        });

        // Runs last because it writes into every view found above.
        updateData();
        return v;
    }

    /**
     * Shared by all rows and dispatches on the clicked view's id; any row without a case here,
     * such as the automatic checkbox, is handled elsewhere.
     */
    private View.OnClickListener clickListener = v -> {
        // Without local settings the rows have nothing to edit, so the error shows again.
        if (mSettings == null) {
            updateData();
            return;
        }
        switch (v.getId()) {
            case R.id.passwordItem:
                navigateTo(ChangePassActivity.class);
                break;

            case R.id.signInOptionsItem:
                // The choice ids 0 and 1 map to Facebook and Twitter; -1 is passed as the selected
                // position, unlike the unit choosers, which pass the stored value.
                DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.cs_facebook), getString(R.string.cs_twitter)}, new int[]{0, 1}, -1, (text, id) -> {
                    switch (id) {
                        case 0:
                            linkFacebook();
                            break;
                        case 1:
                            linkTwitter();
                            break;
                    }
                });
                break;

            case R.id.shareGpsCheckBox:
                // The click has already toggled the box, so comparing it with the stored flag
                // marks a change only when the two differ.
                if (mSettings.isShareLocation() != mShareGpsCheckBox.isChecked()) {
                    mSettings.setShareLocation(mShareGpsCheckBox.isChecked());
                    isChanged = true;
                }
                break;

            case R.id.weightItem:
                // onItemId receives the entry from the int array, so the Settings unit constant is
                // stored, not the list position.
                DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.units_kilogram), getString(R.string.units_pound)}, new int[]{Settings.UNIT_WEIGHT_KGS, Settings.UNIT_WEIGHT_LBS}, mSettings.getUomWeight(), new ChooserDialog.OnChooserDialogListener() {
                    @Override
                    public void onItemId(String text, int id) {
                        mWeightText.setText(text);
                        mSettings.setUomWeight(id);
                        isChanged = true;
                    }
                });
                break;

            case R.id.lengthItem:
                DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.units_centimeter), getString(R.string.units_inches)}, new int[]{Settings.UNIT_LENGTH_CM, Settings.UNIT_LENGTH_IN}, mSettings.getUomLength(), new ChooserDialog.OnChooserDialogListener() {
                    @Override
                    public void onItemId(String text, int id) {
                        mLengthText.setText(text);
                        mSettings.setUomLength(id);
                        isChanged = true;
                    }
                });
                break;

            case R.id.temperatureItem:
                DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.units_celsius), getString(R.string.units_fahrenheit)}, new int[]{Settings.UNIT_TEMPERATURE_C, Settings.UNIT_TEMPERATURE_F}, mSettings.getUomTemperature(), new ChooserDialog.OnChooserDialogListener() {
                    @Override
                    public void onItemId(String text, int id) {
                        mTemperatureText.setText(text);
                        mSettings.setUomTemperature(id);
                        isChanged = true;
                    }
                });
                break;

            case R.id.tagSetupItem:
                // isTournamentStarted shows its own error, so nothing else happens here during a
                // tournament. The stored tag type minus one is passed as the selected position;
                // for example, a stored 2 selects position 1, and an unset 0 gives -1.
                if (!isTournamentStarted())
                    DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.cs_color), getString(R.string.cs_numeric)}, new int[]{Settings.LIVE_WELL_TAG_TYPE_COLOR, Settings.LIVE_WELL_TAG_TYPE_NUMBER}, mSettings.getLiveWellTagType() - 1, new ChooserDialog.OnChooserDialogListener() {
                        @Override
                        public void onItemId(String text, int id) {
                            mSettings.setLiveWellTagType(id);
                            mTagSetupText.setText(text);
                            isChanged = true;
                        }
                    });
                break;

            case R.id.liveWellLimitItem:
                if (!isTournamentStarted()) {
                    // No id array is given, so id is the list position: position 0 stores a limit
                    // of 1, and the stored limit minus one selects the current entry; an unset 0
                    // gives -1.
                    DialogUtils.showChooser(getBaseActivity(), getResources().getStringArray(R.array.live_well_limit), mSettings.getLiveWellLimit() - 1, (text, id) -> {
                        mLiveWellLimitText.setText(text);
                        mSettings.setLiveWellLimit(id + 1);
                        isChanged = true;
                    });
                }
                break;

            case R.id.autoDisableItem:
                // Map the stored disable time to its position in the chooser list
                int selected = 0;
                // Any stored time other than these five leaves selected at 0, so the Disabled
                // entry is highlighted.
                switch (mSharedPrefsHelper.getAutoBleDisableTime()) {
                    case 0:
                        selected = 0;
                        break;
                    case 10:
                        selected = 1;
                        break;
                    case 30:
                        selected = 2;
                        break;
                    case 60:
                        selected = 3;
                        break;
                    case 120:
                        selected = 4;
                        break;
                }
                // The chosen time goes straight to shared preferences and is shown right away;
                // isChanged stays untouched because Settings does not hold it.
                DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.cs_disabled), "10", "30", "60", "120"}, new int[]{0, 10, 30, 60, 120}, selected, new ChooserDialog.OnChooserDialogListener() {
                    @Override
                    public void onItemId(String text, int id) {
                        mAutoDisableText.setText(text);
                        mSharedPrefsHelper.putAutoBleDisableTime(id);
                    }
                });
                break;

            case R.id.bleDeviceItem:
                // From Android M on, the permission is checked at runtime. When it is denied, the
                // request is made with code 0 and no dialog opens on this tap, so the search opens
                // on a later tap once the check passes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int result = getActivity().checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH);
                    if (result == PackageManager.PERMISSION_DENIED) {
                        getActivity().requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH}, 0);
                    } else {
                        showBluetoothDialog();
                    }
                } else {
                    showBluetoothDialog();
                }
                break;

            case R.id.termAndConditionsItem:
                navigateTo(TermAndConditionsActivity.class);
                break;

            case R.id.privacyPolicyItem:
                navigateTo(PrivacyPolicyActivity.class);
                break;

            case R.id.contactUsItem:
                // A mailto URI with ACTION_SENDTO limits the chooser to email apps; when none
                // exists, starting it throws ActivityNotFoundException, which is shown as an
                // error.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.cs_contact_us_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cs_contact_us_email_subject));

                try {
                    startActivity(Intent.createChooser(emailIntent, null));
                } catch (android.content.ActivityNotFoundException ex) {
                    DialogUtils.showError(getBaseActivity(), R.string.alert_there_are_no_email_clients);
                }
                break;

            case R.id.logoutButton:
                mDataManager.logOut();
                BleConnector.getInstance().destroy();
                break;
        }
    };

    /**
     * Auto-log is reconciled here rather than on click, and all queued edits are saved together.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The automatic checkbox has no case in the listener, so its state reaches mSettings only
        // here. A change also binds or unbinds the shared BleConnector to match it.
        if (isBleSupported && mSettings != null && mSettings.isAutoLog() != mAutomaticCheckBox.isChecked()) {
            mSettings.setAutoLog(mAutomaticCheckBox.isChecked());
            if (mSettings.isAutoLog()) {
                BleConnector.getInstance().bind();
            } else {
                BleConnector.getInstance().unbind();
            }
            isChanged = true;
        }

        if (isChanged) {
            // Parse keeps a saveEventually until it can reach the server, so edits made while
            // offline are not lost when the screen closes.
            mSettings.saveEventually();
            isChanged = false;
        }
    }

    /**
     * Reloads settings and the active tournament, then either shows an error whose OK logs out and
     * clears the task, or fills every row from the loaded values.
     */
    private void updateData() {
        mSettings = mDataManager.getSettingsFromLocal();
        mActiveTournament = mDataManager.tournament_getActiveTournament();

            if (mSettings == null) {
                DialogUtils.showError(getBaseActivity(), R.string.alert_server_error, new OkDialog.OkDialogListener() {
                    @Override
                    public void onOk() {
                        mDataManager.logOut();
                        navigateTo(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                });
            } else {
                // The name is chosen in order: profile name, username if it is an email, email
                // field if valid, Facebook link, Twitter link, then the raw username. For example,
                // a user with no name, a non-email username and a valid email shows the email.
                if (!TextUtils.isEmpty(mParseUser.getName())) {
                    mUsernameText.setText(mParseUser.getName());
                } else if (DeviceUtils.isValidEmail(mParseUser.getUsername())) {
                    mUsernameText.setText(mParseUser.getUsername());
                } else if (DeviceUtils.isValidEmail(mParseUser.getEmail())) {
                    mUsernameText.setText(mParseUser.getEmail());
                } else if (ParseFacebookUtils.isLinked(mParseUser)) {
                    mUsernameText.setText(R.string.cs_facebook_account);
                } else if (ParseTwitterUtils.isLinked(mParseUser)) {
                    mUsernameText.setText(R.string.cs_twitter_account);
                } else {
                    mUsernameText.setText(mParseUser.getUsername());
                }

                // Lists linked providers joined by ", ". A Facebook-linked user whose username is
                // not an email sees "Facebook" and loses the password row. An unlinked user with a
                // non-email username still sees the email text and keeps the row. Nothing here
                // makes the row visible again.
                StringBuilder signInString = new StringBuilder();
                if (ParseFacebookUtils.isLinked(mParseUser)) {
                    signInString.append(getString(R.string.cs_facebook));
                }
                if (ParseTwitterUtils.isLinked(mParseUser)) {
                    if (signInString.length() > 0) {
                        signInString.append(", ");
                    }
                    signInString.append(getString(R.string.cs_twitter));
                }
                if (DeviceUtils.isValidEmail(mParseUser.getUsername())) {
                    if (signInString.length() > 0) {
                        signInString.append(", ");
                    }
                    signInString.append(getString(R.string.email));
                } else if (signInString.length() == 0) {
                    signInString.append(getString(R.string.email));
                } else {
                    mPasswordItem.setVisibility(View.GONE);
                }
                mSignInOptions.setText(signInString);

                mShareGpsCheckBox.setChecked(mSettings.isShareLocation());

                mWeightText.setText(UnitsUtils.getUnitWeightText(mSettings.getUomWeight()));

                mLengthText.setText(UnitsUtils.getUnitLengthText(mSettings.getUomLength()));

                mTemperatureText.setText(UnitsUtils.getUnitTemperatureText(mSettings.getUomTemperature()));

                // 0 means unset and shows blank; any value other than color is shown as numeric.
                if (mSettings.getLiveWellTagType() == 0) {
                    mTagSetupText.setText("");
                } else {
                    mTagSetupText.setText(mSettings.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR ? R.string.cs_color : R.string.cs_numeric);
                }

                // A limit of 0 means unset and shows blank; any other limit shows as its number.
                if (mSettings.getLiveWellLimit() == 0) {
                    mLiveWellLimitText.setText("");
                } else {
                    mLiveWellLimitText.setText(String.valueOf(mSettings.getLiveWellLimit()));
                }

                if (isBleSupported) {
                    mAutomaticCheckBox.setChecked(mSettings.isAutoLog());

                    // A time of 0 shows the disabled text; any other value shows as the bare
                    // number.
                    int disable = mSharedPrefsHelper.getAutoBleDisableTime();
                    if (disable == 0) {
                        mAutoDisableText.setText(R.string.cs_disabled);
                    } else {
                        mAutoDisableText.setText(String.valueOf(disable));
                    }

                    String bleName = mSharedPrefsHelper.getLastBleDeviceName();
                    // An empty name leaves the row's current text in place rather than clearing
                    // it.
                    if (!TextUtils.isEmpty(bleName)) {
                        mBleDeviceText.setText(bleName);
                    }
                }
            }
    }

    /**
     * The picked device is remembered, then the current connection is dropped and the connector is
     * bound again, so it can move to the new device; updateData then refreshes the screen. When
     * Bluetooth is off, the user is prompted to enable it instead.
     */
    final void showBluetoothDialog() {
        if (BleUtils.isBluetoothEnabled(getBaseActivity())) {
            BleSearchDialog bleSearchDialog = new BleSearchDialog(getBaseActivity(), device -> {
                BleConnector.getInstance().rememberDevice(device);
                BleConnector.getInstance().disconnect();
                BleConnector.getInstance().bind();
                updateData();
            });
            bleSearchDialog.show();
        } else {
            DialogUtils.showEnableBluetooth(getBaseActivity());
        }
    }

    /**
     * Does nothing if already linked. Only the email read permission is requested. The callback
     * decides success by checking the link state again rather than by the exception, and on
     * success it refreshes the name and sign-in rows.
     */
    final void linkFacebook() {
        if (!ParseFacebookUtils.isLinked(mParseUser)) {
            List<String> permissions = Collections.singletonList("email");
            ParseFacebookUtils.linkWithReadPermissionsInBackground(mParseUser, getBaseActivity(), permissions, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ParseFacebookUtils.isLinked(mParseUser)) {
                        updateData();
                    } else {
                        DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                    }
                }
            });
        }
    }

    /**
     * Does nothing if already linked. As with Facebook, success is judged by the link state after
     * the callback, and a failed link shows a server error.
     */
    final void linkTwitter() {
        if (!ParseTwitterUtils.isLinked(mParseUser)) {
            ParseTwitterUtils.link(mParseUser, getBaseActivity(), new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ParseTwitterUtils.isLinked(mParseUser)) {
                        updateData();
                    } else {
                        DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                    }
                }
            });
        }
    }

    /**
     * Shows the error itself as a side effect, so callers only need to skip their chooser when it
     * returns true.
     */
    final boolean isTournamentStarted() {
        if (mActiveTournament != null) {
            DialogUtils.showError(getContext(), R.string.cs_cant_change_during_active_tournament);
            return true;
        } else {
            return false;
        }
    }
}
