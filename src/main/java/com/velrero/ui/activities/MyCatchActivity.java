/*
 * Lets the user record a new fishing catch or edit a stored one, then saves it through Parse and
 * offers sharing to social apps. onCreate calls initUI to bind views and read the unit settings,
 * then updateData to choose between a fresh Catch and one loaded from the local datastore, which
 * showExistingData copies into the form. Results from the photo, species and location screens
 * arrive through onActivityResult, and scale broadcasts fill weight and air temperature while the
 * screen is resumed. submit converts the form into base units on mCatch, uploads a new photo when
 * online, and hands off to submitCatch. isWasChanges compares the form with mCatch and the cached
 * display strings, and onBackPressed uses it, together with isSubmitted, to decide whether to ask
 * before discarding.
 */
package com.velrero.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.constants.Constants;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.social.SocialManager;
import com.velrero.ui.ImageChooserHelper;
import com.velrero.ui.activities.choosers.ListChooserActivity;
import com.velrero.ui.dialogs.ChooserDialog;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.OkDialog;
import com.velrero.ui.dialogs.YesNoDialog;
import com.velrero.ui.dialogs.YesNoMessageDialog;
import com.velrero.ui.picasso.MapTransform;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.DownloaderTask;
import com.velrero.utility.FileUtils;
import com.velrero.utility.ImageResizeUtils;
import com.velrero.utility.StringUtils;
import com.velrero.utility.TLog;
import com.velrero.utility.UnitsUtils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

public class MyCatchActivity extends BaseBleStateActivity {
    /**
     * Read once in initUI from local storage. Its weight, length and temperature units drive every
     * conversion between the base units stored on the catch and the text shown in the edit fields.
     */
    private Settings mSettings;
    /**
     * Set to the current time for a new catch or to the loaded catch's date in showExistingData.
     * submit writes it back to the catch unchanged, because the form has no way to edit it.
     */
    private Date mCatchDate;

    /**
     * Shared instance used here for the local settings, the lockAutoCatchRecord flag, tournament
     * processing and clearing summary data after a save.
     */
    private DataManager mDataManager = DataManager.getInstance();

    /**
     * Catch.ENUM_DEFAULT_ID means nothing chosen. Otherwise each value is an index into the
     * matching string array: fishing_species, bait_lure or fishing_technique.
     */
    private int mSpeciesId = Catch.ENUM_DEFAULT_ID;
    private int mBaitId = Catch.ENUM_DEFAULT_ID;
    private int mFishingTechtId = Catch.ENUM_DEFAULT_ID;

    /**
     * Display strings of the catch's stored values in the user's units, as last shown by
     * showExistingData or refreshed by submit. isWasChanges compares edit-field text against these
     * exact strings, so they must be updated whenever the catch values change.
     */
    private String mWeight = "";
    private String mLength = "";
    private String mAirTemp = "";
    private String mWaterTemp = "";

    /**
     * Last weight text written into the weight field by a scale broadcast. On submit, the catch is
     * flagged as auto-weighed only when the field text still equals this string exactly.
     */
    private String mWeightFromScale = "";

    private TTextView mDateText;

    private TTextView mAddPhotoText;
    private TTextView mAddLocationText;
    private TTextView mWeightUnitsText;
    private TTextView mLengthUnitsText;
    private TTextView mAirTempUnitsText;
    private TTextView mWaterTempUnitsText;
    private TTextView mSpeciesText;
    private TTextView mBaitLureText;
    private TTextView mFishingTechniqueText;

    private TEditText mWeightEdit;
    private TEditText mLengthEdit;
    private TEditText mWaterwayEdit;
    private TEditText mAirTempEdit;
    private TEditText mWaterTempEdit;
    private TEditText mCommentEdit;

    private ProgressBar mLocationProgressBar;

    private ImageView mPhotoImageView;
    private ImageView mLocationImageView;

    /**
     * Fresh millisecond timestamp made on each photo tap. The same name goes to startChooseImage
     * and later to ImageChooserHelper.onActivityResult, so both calls refer to one camera file
     * name.
     */
    private String mTempCameraPhotoName;
    /**
     * Path of a photo picked during this session. When it is non-empty, submit uploads the
     * attached ParseFile, or keeps this path as the local URL when offline, and isWasChanges
     * treats the catch as changed.
     */
    private String mPhotoFilePath;

    private CheckBox mReleasedCheckBox;

    private LinearLayout mSocialLayout;

    /**
     * The record being edited. For an existing catch it stays unset until the background datastore
     * query returns, so the form is filled asynchronously.
     */
    Catch mCatch;

    /**
     * Assigned only in loadNewLocation, so it holds either the loaded catch's location or the last
     * location picked on the location screen. It stays null when no location is known.
     */
    private LatLng mLatLng;

    private ImageButton facebookButton;
    private ImageButton instagramButton;
    private ImageButton twitterButton;

    /**
     * Request codes handled in the same onActivityResult switch as the image-chooser and
     * species-list codes, so all of them must stay distinct constants.
     */
    public static final int TWEETER_REQUEST_CODE = 123;
    public static final int LOCATION_ACTIVITY_REQUEST_CODE = 876;

    /**
     * Intent extra naming the catch to open. Its value is tried first as a Parse objectId and then
     * as a localId.
     */
    public static final String KEY_OBJECT_ID = "objectId";
    public static final int REQUEST_CODE_ADD_CATCH = 10;

    /**
     * Once true, onBackPressed finishes without the discard prompt. It is set after a successful
     * save, after the user confirms a discard, and when loading fails.
     */
    boolean isSubmitted;

    /**
     * True only for a new catch. After the first successful online save it makes submitCatch offer
     * sharing, and accepting that offer clears it so a later save does not ask again.
     */
    private boolean isNeedSuggestShareSocial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_catch);

        // initUI must run first: updateData writes to mDateText and mSocialLayout, and
        // showExistingData reads mSettings, all of which are assigned there.
        initUI();

        updateData();
    }

    private void initUI() {
        FrameLayout backButton = (FrameLayout) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonsClickListener);

        // The settings must be loaded before the unit labels below are set and before any value
        // conversion takes place.
        mSettings = mDataManager.getSettingsFromLocal();

        mDateText = (TTextView) findViewById(R.id.dateText);

        FrameLayout addPhotoLayout = (FrameLayout) findViewById(R.id.addPhotoLayout);
        addPhotoLayout.setOnClickListener(buttonsClickListener);

        FrameLayout addLocationLayout = (FrameLayout) findViewById(R.id.addLocationLayout);
        addLocationLayout.setOnClickListener(buttonsClickListener);

        mPhotoImageView = (ImageView) findViewById(R.id.photoImageView);
        mAddPhotoText = (TTextView) findViewById(R.id.addPhotoText);

        mLocationImageView = (ImageView) findViewById(R.id.locationImageView);
        mAddLocationText = (TTextView) findViewById(R.id.addLocationText);
        mLocationProgressBar = (ProgressBar) findViewById(R.id.locationProgressBar);

        mWeightEdit = (TEditText) findViewById(R.id.weightEdit);
        mLengthEdit = (TEditText) findViewById(R.id.lengthEdit);
        mWaterwayEdit = (TEditText) findViewById(R.id.waterwayEdit);
        mAirTempEdit = (TEditText) findViewById(R.id.airTempEdit);
        mWaterTempEdit = (TEditText) findViewById(R.id.waterTempEdit);
        mCommentEdit = (TEditText) findViewById(R.id.commentEdit);

        mWeightEdit.setOnFocusChangeListener(onFocusChangeListener);
        mLengthEdit.setOnFocusChangeListener(onFocusChangeListener);
        mAirTempEdit.setOnFocusChangeListener(onFocusChangeListener);
        mWaterTempEdit.setOnFocusChangeListener(onFocusChangeListener);

        mWeightUnitsText = (TTextView) findViewById(R.id.weightUnitsText);
        // Each label shows the short name of the user's chosen unit. Its visibility is switched
        // later by the focus listener, the scale receiver and showExistingData.
        mWeightUnitsText.setText(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight()));

        mLengthUnitsText = (TTextView) findViewById(R.id.lengthUnitsText);
        mLengthUnitsText.setText(UnitsUtils.getUnitLengthShortText(mSettings.getUomLength()));

        mAirTempUnitsText = (TTextView) findViewById(R.id.airTempUnitsText);
        mAirTempUnitsText.setText(UnitsUtils.getUnitTemperatureShortText(mSettings.getUomTemperature()));

        mWaterTempUnitsText = (TTextView) findViewById(R.id.waterTempUnitsText);
        mWaterTempUnitsText.setText(UnitsUtils.getUnitTemperatureShortText(mSettings.getUomTemperature()));

        // The species row uses the filterTypeText id. Unlike bait and technique, which use an
        // in-place dialog, it opens the full list chooser screen.
        mSpeciesText = (TTextView) findViewById(R.id.filterTypeText);
        mSpeciesText.setOnClickListener(buttonsClickListener);

        mReleasedCheckBox = (CheckBox) findViewById(R.id.releasedCheckBox);

        mBaitLureText = (TTextView) findViewById(R.id.baitLureText);
        mBaitLureText.setOnClickListener(buttonsClickListener);

        mFishingTechniqueText = (TTextView) findViewById(R.id.fishingTechniqueText);
        mFishingTechniqueText.setOnClickListener(buttonsClickListener);

        mSocialLayout = (LinearLayout) findViewById(R.id.socialLayout);

        facebookButton = (ImageButton) findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(buttonsClickListener);

        twitterButton = (ImageButton) findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(buttonsClickListener);

        instagramButton = (ImageButton) findViewById(R.id.instagramButton);
        instagramButton.setOnClickListener(buttonsClickListener);

        // When Instagram is not installed its button is removed. submitCatch reads this visibility
        // to choose the wording of the share prompt.
        if (!SocialManager.instagram_isInstalled(this)) {
            instagramButton.setVisibility(View.GONE);
        }

        TButton submitButton = (TButton) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(buttonsClickListener);
    }

    private void updateData() {
        // Three cases apply. Extras with a non-empty id open an existing catch; extras without one
        // only log and create no catch; no extras at all start a new empty catch dated now.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String objectId = bundle.getString(KEY_OBJECT_ID);
            if (!TextUtils.isEmpty(objectId)) {
                TLog.d(this, "updateData() objectId = " + objectId);

                // An existing catch is already saved, so the share buttons are shown at once and
                // the post-save share prompt is turned off.
                mSocialLayout.setVisibility(View.VISIBLE);

                isNeedSuggestShareSocial = false;

                // The lookup runs in the background, and the form is filled only when its callback
                // calls showExistingData.
                loadCatchFromLocalStore(objectId);
            } else {
                TLog.d(this, "updateData() objectId is empty");
            }
        } else {
            // A new catch starts from initEmpty. Its field values are therefore what isWasChanges
            // compares against until the first submit.
            mCatch = new Catch();

            mCatch.initEmpty();

            isNeedSuggestShareSocial = true;

            mCatchDate = new Date();
            mDateText.setText(StringUtils.buildFriendlyDate(mCatchDate));
        }
    }

    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backButton:
                    hideSoftKeyboard();

                    onBackPressed();
                    break;
                case R.id.addPhotoLayout:
                    // A new name is generated on every tap, so each camera capture gets its own
                    // file name.
                    mTempCameraPhotoName = String.valueOf(System.currentTimeMillis());
                    // The chooser is seeded with the current photo in priority order: a photo
                    // picked in this session, then the uploaded photo URL, then the offline local
                    // path, and otherwise none.
                    if (!TextUtils.isEmpty(mPhotoFilePath)) {
                        ImageChooserHelper.startChooseImage(MyCatchActivity.this, mPhotoFilePath, mTempCameraPhotoName);
                    } else if (mCatch.getPhoto() != null) {
                        ImageChooserHelper.startChooseImage(MyCatchActivity.this, mCatch.getPhoto().getUrl(), mTempCameraPhotoName);
                    } else if (!TextUtils.isEmpty(mCatch.getLocalUrl())) {
                        ImageChooserHelper.startChooseImage(MyCatchActivity.this, mCatch.getLocalUrl(), mTempCameraPhotoName);
                    } else {
                        ImageChooserHelper.startChooseImage(MyCatchActivity.this, mTempCameraPhotoName);
                    }
                    break;
                case R.id.addLocationLayout:
                    // A known location is passed in so the location screen can open on it. Without
                    // one, the screen starts with no coordinates.
                    if (mLatLng != null) {
                        Bundle bundle = new Bundle();
                        bundle.putDouble(AddLocationActivity.KEY_LATITUDE, mLatLng.latitude);
                        bundle.putDouble(AddLocationActivity.KEY_LONGITUDE, mLatLng.longitude);

                        navigateForResult(AddLocationActivity.class, LOCATION_ACTIVITY_REQUEST_CODE, bundle);
                    } else {
                        navigateForResult(AddLocationActivity.class, LOCATION_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case R.id.filterTypeText:
                    Bundle args = new Bundle();
                    args.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_FISHING_SPECIES);

                    navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_FISHING_SPECIES, args);
                    break;
                case R.id.baitLureText:
                    // The callback receives the chosen label and its index. It shows the label in
                    // value style and stores the index in mBaitId, which submit writes to the
                    // catch and isWasChanges compares.
                    DialogUtils.showChooser(getBaseActivity(), getResources().getStringArray(R.array.bait_lure),
                            -1, new ChooserDialog.OnChooserDialogListener() {
                        @Override
                        public void onItemId(String value, int id) {
                            mBaitLureText.setText(value);
                            mBaitLureText.setTextAppearance(MyCatchActivity.this, R.style.MyCatch_ValuesText);
                            mBaitId = id;
                        }
                    });
                    break;
                case R.id.fishingTechniqueText:
                    // Works the same way as the bait chooser, but uses the fishing_technique array
                    // and stores the chosen index in mFishingTechtId.
                    DialogUtils.showChooser(getBaseActivity(),
                            getResources().getStringArray(R.array.fishing_technique), -1,
                            new ChooserDialog.OnChooserDialogListener() {
                        @Override
                        public void onItemId(String value, int id) {
                            mFishingTechniqueText.setText(value);
                            mFishingTechniqueText.setTextAppearance(MyCatchActivity.this, R.style.MyCatch_ValuesText);
                            mFishingTechtId = id;
                        }
                    });
                    break;
                case R.id.twitterButton:
                    makeTwitterPost();
                    break;
                case R.id.facebookButton:
                    makeFacebookPost();
                    break;
                case R.id.instagramButton:
                    makeInstagramPost();
                    break;
                case R.id.submitButton:
                    submit();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // image chooser results (gallery / camera)
            case ImageChooserHelper.REQUEST_CODE_TAKE_PHOTO:
            case ImageChooserHelper.REQUEST_CODE_TAKE_GALLERY:
                // The helper turns the camera or gallery result into a file path. An empty path
                // with a cancelled result is ignored silently; any other empty path shows an
                // error.
                String path = ImageChooserHelper.onActivityResult(this, requestCode,
                        resultCode, data, mTempCameraPhotoName);
                if (!TextUtils.isEmpty(path)) {
                    TLog.d(this, "photo path = " + path);

                    mAddPhotoText.setVisibility(View.GONE);
                    mPhotoImageView.setVisibility(View.VISIBLE);

                    try {
                        // Re-encoded as JPEG at Constants.MAX_PHOTO_QUALITY. The ParseFile is attached
                        // but not uploaded until submit.
                        Bitmap src = ImageResizeUtils.getCorrectlyOrientedImage(this, path);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        src.compress(Bitmap.CompressFormat.JPEG, Constants.MAX_PHOTO_QUALITY, stream);

                        TLog.e(this, "wh = " + src.getWidth() + " " + src.getHeight());

                        // The JPEG bytes are held in memory under the fixed default photo name.
                        // The file only gets a URL after submit saves it.
                        ParseFile file = new ParseFile(Constants.DEFAULT_PHOTO_NAME, stream.toByteArray());

                        mCatch.setPhoto(file);

                        // The path is recorded only after the ParseFile is attached, so submit,
                        // which uploads mCatch.getPhoto() when this path is set, always finds a
                        // file to upload.
                        mPhotoFilePath = path;

                        mPhotoImageView.setImageBitmap(src);
                    } catch (Exception e) {
                        TLog.e(this, "error " + e.getMessage());
                        DialogUtils.showError(getBaseActivity(), R.string.alert_error_occurred_while_resize_photo);
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    DialogUtils.showError(getBaseActivity(), R.string.alert_error_with_pick_up_photo_from_file_system);
                }
                break;
            // species list chooser
            case ListChooserActivity.REQUEST_FISHING_SPECIES:
                if (resultCode == RESULT_OK) {
                    // A missing extra falls back to the default id. That resets the label to the
                    // tap-to-enter placeholder, so choosing nothing clears an earlier species.
                    mSpeciesId = data.getIntExtra(ListChooserActivity.KEY_ITEM_ID, Catch.ENUM_DEFAULT_ID);
                    if (mSpeciesId != Catch.ENUM_DEFAULT_ID) {
                        mSpeciesText.setText(getResources().getStringArray(R.array.fishing_species)[mSpeciesId]);
                        mSpeciesText.setTextAppearance(this, R.style.MyCatch_ValuesText);
                    } else {
                        mSpeciesText.setText(R.string.tap_to_enter);
                        mSpeciesText.setTextAppearance(this, R.style.MyCatch_TapToEnterText);
                    }
                }
                break;
            case LOCATION_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // -200 lies outside both the latitude range of -90 to 90 and the longitude
                    // range of -180 to 180, so it marks a missing extra. The location is updated
                    // only when both values are present.
                    double lat = data.getDoubleExtra(AddLocationActivity.KEY_LATITUDE, -200);
                    double lng = data.getDoubleExtra(AddLocationActivity.KEY_LONGITUDE, -200);

                    if (lat != -200 && lng != -200) {
                        loadNewLocation(lat, lng);
                    }
                }
                break;
            case TWEETER_REQUEST_CODE:
                // A completed tweet closes the screen only after the catch is saved; before
                // submit, the user stays on the form.
                if (resultCode == RESULT_OK) {
                    if (isSubmitted) {
                        onBackPressed();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set while this screen is in the foreground and cleared in onPause. The two calls must
        // stay paired.
        mDataManager.lockAutoCatchRecord = true;

        // Scale weight and temperature broadcasts are received only between onResume and onPause,
        // so readings fill the form only while it is visible.
        LocalBroadcastHelper.registerReceiver(this, mBleReceiver, BleConnector.ACTION_WEIGHT_RECEIVED,
                BleConnector.ACTION_TEMPERATURE_RECEIVED);

        bindBleService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mDataManager.lockAutoCatchRecord = false;

        LocalBroadcastHelper.unregisterReceiver(this, mBleReceiver);

        unbindBleService();
    }

    private void loadCatchFromLocalStore(final String objectId) {
        TLog.d(this, "loadCatchFromLocalStore() objectId = " + objectId);

        // The first lookup uses the objectId and reads only the local datastore, so it needs no
        // network. A miss falls through to the localId lookup, because catches saved offline in
        // submitCatch receive a timestamp localId and may not have an objectId yet.
        ParseQuery<Catch> query = new ParseQuery<>("Catch");
        query.whereEqualTo("objectId", objectId);
        query.fromLocalDatastore();
        query.getFirstInBackground(new GetCallback<Catch>() {
            @Override
            public void done(Catch c, ParseException e) {
                if (e == null && c != null) {
                    mCatch = c;
                    showExistingData();
                } else {
                    loadCatchFromLocalStoreLocId(objectId);
                }
            }
        });
    }

    private void loadCatchFromLocalStoreLocId(final String objectId) {
        TLog.d(this, "loadCatchFromLocalStoreLocId() objectId = " + objectId);

        ParseQuery<Catch> query = new ParseQuery<>("Catch");
        // The same id string is now matched against localId. This finds catches pinned offline
        // that have not been uploaded yet.
        query.whereEqualTo("localId", objectId);
        query.fromLocalDatastore();
        query.getFirstInBackground(new GetCallback<Catch>() {
            @Override
            public void done(Catch c, ParseException e) {
                if (e == null && c != null) {
                    mCatch = c;
                    showExistingData();
                } else {
                    TLog.e(this, "Error: " + e.getMessage());
                    // When neither lookup finds the catch, an error is shown. After OK,
                    // isSubmitted lets onBackPressed leave without asking about discarding.
                    DialogUtils.showError(getBaseActivity(), R.string.alert_server_error, new OkDialog.OkDialogListener() {
                        @Override
                        public void onOk() {
                            isSubmitted = true;
                            MyCatchActivity.this.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the catch into the form and caches the display strings that isWasChanges compares
     * against. Numeric fields are filled only when greater than zero, so zero counts as unset.
     * Enumerated fields are filled only when non-negative. For example, a stored base weight is
     * converted to the user's unit and rounded, and the same string goes into both mWeight and the
     * edit field, so the form reads as unchanged until edited.
     */
    final void showExistingData() {
        if (mCatch == null) {
            // A null catch here cannot be displayed, so the screen reports an error and closes
            // without the discard prompt.
            DialogUtils.showError(getBaseActivity(), R.string.alert_server_error, new OkDialog.OkDialogListener() {
                @Override
                public void onOk() {
                    isSubmitted = true;
                    MyCatchActivity.this.onBackPressed();
                }
            });
        } else {
            mCatchDate = mCatch.getCatchDate();
            mDateText.setText(StringUtils.buildFriendlyDate(mCatchDate));

            if (mCatch.getWeight() > 0) {
                mWeightUnitsText.setVisibility(View.VISIBLE);
                mWeight = UnitsUtils.roundValueToString(UnitsUtils.convertWeightFromBaseUnits(mCatch.getWeight(),
                        mSettings.getUomWeight()));
                mWeightEdit.setText(mWeight);
            }

            // The stored species index selects the label from fishing_species and is also copied
            // into mSpeciesId, so the species check in isWasChanges starts out equal.
            if (mCatch.getSpecies() >= 0) {
                mSpeciesText.setText(getResources()
                        .getStringArray(R.array.fishing_species)[mCatch.getSpecies()]);
                mSpeciesId = mCatch.getSpecies();
                mSpeciesText.setTextAppearance(this, R.style.MyCatch_ValuesText);
            }

            if (mCatch.getLength() > 0) {
                mLengthUnitsText.setVisibility(View.VISIBLE);
                mLength = UnitsUtils.roundValueToString(UnitsUtils.convertLengthFromBaseUnits(mCatch.getLength(),
                        mSettings.getUomLength()));
                mLengthEdit.setText(mLength);
            }

            mReleasedCheckBox.setChecked(mCatch.isReleased());

            if (mCatch.getBait() >= 0) {
                mBaitLureText.setText(getResources().getStringArray(R.array.bait_lure)[mCatch.getBait()]);
                mBaitId = mCatch.getBait();
                mBaitLureText.setTextAppearance(this, R.style.MyCatch_ValuesText);
            }

            if (mCatch.getFishingTecht() >= 0) {
                mFishingTechniqueText.setText(getResources()
                        .getStringArray(R.array.fishing_technique)[mCatch.getFishingTecht()]);
                mFishingTechtId = mCatch.getFishingTecht();
                mFishingTechniqueText.setTextAppearance(this, R.style.MyCatch_ValuesText);
            }

            if (!TextUtils.isEmpty(mCatch.getWaterway())) {
                mWaterwayEdit.setText(mCatch.getWaterway());
            }

            // Because temperatures are shown only when greater than zero, a stored temperature of
            // zero or below leaves the field empty and the cached string unset.
            if (mCatch.getAirTemp() > 0) {
                mAirTempUnitsText.setVisibility(View.VISIBLE);
                mAirTemp = UnitsUtils.roundValueToString(UnitsUtils.convertTemperatureFromBaseUnits(mCatch.getAirTemp(),
                        mSettings.getUomTemperature()));
                mAirTempEdit.setText(mAirTemp);
            }

            if (mCatch.getWaterTemp() > 0) {
                mWaterTempUnitsText.setVisibility(View.VISIBLE);
                mWaterTemp = UnitsUtils.roundValueToString(UnitsUtils.convertTemperatureFromBaseUnits(mCatch.getWaterTemp(),
                        mSettings.getUomTemperature()));
                mWaterTempEdit.setText(mWaterTemp);
            }

            if (!TextUtils.isEmpty(mCatch.getComment())) {
                mCommentEdit.setText(mCatch.getComment());
            }

            TLog.e(this, "mCatch.getLocalUrl() = " + mCatch.getLocalUrl());

            // An uploaded photo is loaded from its URL. The callbacks show the image on success or
            // restore the add-photo text on failure. Otherwise a catch saved offline is loaded
            // from its local file path.
            if (mCatch.getPhoto() != null) {
                Picasso.with(this)
                        .load(mCatch.getPhoto().getUrl())
                        .into(mPhotoImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                mPhotoImageView.setVisibility(View.VISIBLE);
                                mAddPhotoText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                mPhotoImageView.setVisibility(View.GONE);
                                mAddPhotoText.setVisibility(View.VISIBLE);
                            }
                        });
            } else if (!TextUtils.isEmpty(mCatch.getLocalUrl())) {
                Picasso.with(this)
                        .load(new File(mCatch.getLocalUrl()))
                        .into(mPhotoImageView);
            }

            // Routing the stored location through loadNewLocation also sets mLatLng equal to the
            // catch's location, so isWasChanges sees no location change.
            if (mCatch.getLocation() != null) {
                loadNewLocation(mCatch.getLocation().getLatitude(),
                        mCatch.getLocation().getLongitude());
            }
        }
    }

    private void makeTwitterPost() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            TweetComposer.Builder builder = new TweetComposer.Builder(this);

            // The tweet text joins the sharing title, " - ", the raw weight field text, the unit
            // name, the species name if one is chosen, and the closing string. The photo URL
            // follows on a new line if the photo is uploaded. For example, a weight field of 2.5
            // gives "title - 2.5 unit species end".
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.social_sharing_title));
            sb.append(" - ");
            // The current field text is used rather than the saved value, so edits not yet
            // submitted also appear in the post.
            sb.append(mWeightEdit.getText());
            sb.append(" ");
            sb.append(getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())));
            sb.append(" ");

            if (mSpeciesId != Catch.ENUM_DEFAULT_ID) {
                sb.append(getResources().getStringArray(R.array.fishing_species)[mSpeciesId]);
                sb.append(" ");
            }

            sb.append(getString(R.string.social_sharing_end));

            if (mCatch.getPhoto() != null && !TextUtils.isEmpty(mCatch.getPhoto().getUrl())) {
                sb.append("\n");
                sb.append(mCatch.getPhoto().getUrl());
            }

            builder.text(sb.toString());

            Intent intent = builder.createIntent();

            // Started for a result so that onActivityResult can close the screen after a completed
            // tweet when the catch is already saved.
            startActivityForResult(intent, TWEETER_REQUEST_CODE);
        }
    }

    private void makeFacebookPost() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            // The description uses the same weight, unit, species and closing text as the tweet,
            // without the title, which becomes the link's title instead.
            StringBuilder docDescStringBuider = new StringBuilder();
            docDescStringBuider.append(mWeightEdit.getText());
            docDescStringBuider.append(" ");
            docDescStringBuider.append(getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())));
            docDescStringBuider.append(" ");

            if (mSpeciesId != Catch.ENUM_DEFAULT_ID) {
                docDescStringBuider.append(getResources().getStringArray(R.array.fishing_species)[mSpeciesId]);
                docDescStringBuider.append(" ");
            }

            docDescStringBuider.append(getString(R.string.social_sharing_end));

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            // The shared link points to the uploaded photo when it has a URL, and otherwise to the
            // contact site string resource.
            if (mCatch.getPhoto() != null && !TextUtils.isEmpty(mCatch.getPhoto().getUrl())) {
                builder.setContentUrl(Uri.parse(mCatch.getPhoto().getUrl()));
            } else {
                builder.setContentUrl(Uri.parse(getString(R.string.cs_contact_us_site)));
            }
            builder.setContentTitle(getString(R.string.social_sharing_title));
            builder.setContentDescription(docDescStringBuider.toString());

            ShareLinkContent shareLinkContent = builder.build();

            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(shareLinkContent);
        }
    }

    private void makeInstagramPost() {
        if (SocialManager.instagram_isInstalled(this)) {
            if (isInternetIsNotAvailable()) {
                DialogUtils.showNoInternet(this);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.social_sharing_title));
                sb.append(" - ");
                sb.append(mWeightEdit.getText());
                sb.append(" ");
                sb.append(getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())));
                sb.append(" ");

                if (mSpeciesId != Catch.ENUM_DEFAULT_ID) {
                    sb.append(getResources().getStringArray(R.array.fishing_species)[mSpeciesId]);
                    sb.append(" ");
                }

                sb.append(getString(R.string.social_sharing_end));

                // Three cases apply. A photo picked in this session is shared directly from its
                // file path; with no photo at all an error is shown; an uploaded photo is first
                // downloaded to the Instagram temp folder.
                if (TextUtils.isEmpty(mPhotoFilePath)) {
                    if (mCatch.getPhoto() == null) {
                        DialogUtils.showError(this, R.string.alert_there_is_no_photo_to_share);
                    } else {
                        showProgressDialog();

                        // The temp folder is cleared first so it holds only the file about to be
                        // downloaded, which is named after the catch's objectId.
                        FileUtils.clearInstagramTempFolder(this);

                        final String targetFile = FileUtils.getInstagramTemp(this)
                                .getAbsolutePath() + "/" + mCatch.getObjectId() + ".jpg";

                        final String finalText = sb.toString();

                        DownloaderTask task = new DownloaderTask(this,
                                targetFile, mCatch.getPhoto().getUrl(), new DownloaderTask.OnDownloadListener() {
                            @Override
                            public void onSucess(String path) {
                                hideProgressDialog();

                                if (TextUtils.isEmpty(path)) {
                                    DialogUtils.showError(MyCatchActivity.this, R.string.alert_server_error);
                                } else {
                                    Intent intent = SocialManager.instagram_createSharingIntent(finalText, path);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onError() {
                                hideProgressDialog();

                                DialogUtils.showError(MyCatchActivity.this, R.string.alert_server_error);
                            }
                        });
                        // Runs on the thread pool executor, so the download does not wait behind
                        // other AsyncTasks on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    startActivity(SocialManager.instagram_createSharingIntent(sb.toString(), mPhotoFilePath));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An unchanged form closes at once. A changed form that is not yet submitted asks whether
        // to discard. The discard choice sets isSubmitted and calls this method again, which then
        // takes the final branch and closes.
        if (!isWasChanges()) {
            super.onBackPressed();
        } else {
            if (!isSubmitted) {
                DialogUtils.showYesNo(this, R.string.discard, R.string.keep, new YesNoDialog.YesNoDialogListener() {
                    @Override
                    public void onYes() {
                        isSubmitted = true;
                        MyCatchActivity.this.onBackPressed();
                    }

                    @Override
                    public void onNo() {

                    }
                });
            } else {
                super.onBackPressed();
            }
        }
    }

    private void submit() {
        TLog.d(this, "submit 1");

        // An existing catch that has an objectId and no changes is simply closed without saving.
        if (!TextUtils.isEmpty(mCatch.getObjectId()) && !isWasChanges()) {
            onBackPressed();
        } else {
            TLog.d(this, "submit 2");

            // Captured before the form overwrites the weight, so tournament processing in
            // submitCatch receives the weight from before this edit.
            final double lastWeight  = mCatch.getWeight();

            // Input that does not parse as a number is logged, and the catch keeps its previous
            // weight. The weight is written to mCatch before the required-field check below runs.
            if (!TextUtils.isEmpty(mWeightEdit.getText())) {
                try {
                    double converted = UnitsUtils.convertWeightToBaseUnits(Double.valueOf(mWeightEdit.getText()
                            .toString()), mSettings.getUomWeight());
                    mCatch.setWeight(converted);

                    TLog.e(this, "incorrect field 'weight'" + mWeightEdit.getText().toString());
                    TLog.e(this, "incorrect field 'weight'" + converted);

                    // An exact string match with the last scale reading marks the weight as
                    // automatic. For example, a scale reading shown as 3.2 and then edited to 3.25
                    // is saved as manual.
                    if (mWeightEdit.getText().toString().equals(mWeightFromScale)) {
                        mCatch.setWeightAuto(true);
                    } else {
                        mCatch.setWeightAuto(false);
                    }
                } catch (Exception e) {
                    TLog.e(this, "incorrect field 'weight'");
                }
            }

            // At least one of the following is required: a photo picked in this session, a
            // non-zero weight on the catch, or a chosen species. Otherwise nothing is saved and an
            // error is shown.
            if (TextUtils.isEmpty(mPhotoFilePath) && mCatch.getWeight() == 0 && mSpeciesId == Catch.ENUM_DEFAULT_ID) {
                DialogUtils.showError(getBaseActivity(), R.string.alert_required_field_is_empty);
            } else {
                // Length and both temperatures follow one rule: an empty field keeps the catch's
                // previous value, and text that fails to parse is logged and ignored.
                if (!TextUtils.isEmpty(mLengthEdit.getText())) {
                    try {
                        double converted = UnitsUtils.convertLengthToBaseUnits(Double.valueOf(mLengthEdit.getText()
                                .toString()), mSettings.getUomLength());
                        mCatch.setLength(converted);
                    } catch (Exception e) {
                        TLog.e(this, "incorrect field 'length'");
                    }
                }

                if (!TextUtils.isEmpty(mAirTempEdit.getText())) {
                    try {
                        double converted = UnitsUtils.convertTemperatureToBaseUnits(Double.valueOf(mAirTempEdit.getText()
                                .toString()), mSettings.getUomTemperature());
                        mCatch.setAirTemp(converted);
                    } catch (Exception e) {
                        TLog.e(this, "incorrect field 'airTemp'");
                    }
                }

                if (!TextUtils.isEmpty(mWaterTempEdit.getText())) {
                    try {
                        double converted = UnitsUtils.convertTemperatureToBaseUnits(Double.valueOf(mWaterTempEdit.getText()
                                .toString()), mSettings.getUomTemperature());
                        mCatch.setWaterTemp(converted);
                    } catch (Exception e) {
                        TLog.e(this, "incorrect field 'waterTemp'");
                    }
                }

                // A cleared waterway or comment is removed from the catch.
                if (!TextUtils.isEmpty(mWaterwayEdit.getText())) {
                    mCatch.setWaterway(mWaterwayEdit.getText().toString());
                } else if (mCatch.getWaterway() != null) {
                    mCatch.remove(Catch.FIELD_waterway);
                }

                if (!TextUtils.isEmpty(mCommentEdit.getText())) {
                    mCatch.setComment(mCommentEdit.getText().toString());
                } else if (mCatch.getComment() != null) {
                    mCatch.remove(Catch.FIELD_comment);
                }

                // All three enumerated ids are written even when they hold the default, so
                // clearing a choice in the form clears it on the catch.
                mCatch.setSpecies(mSpeciesId);
                mCatch.setBait(mBaitId);
                mCatch.setFishingTecht(mFishingTechtId);
                mCatch.setReleased(mReleasedCheckBox.isChecked());
                // Marks this catch as saved by hand through the form.
                mCatch.setAutoRecordCatch(false);

                TLog.e(this, "AAAAAA getWeight" + mCatch.getWeight());

                // The cached display strings are rebuilt from the values just stored. After a save
                // that leaves the screen open, isWasChanges then compares against the new values
                // instead of the loaded ones.
                mWeight = UnitsUtils.roundValueToString(UnitsUtils.convertWeightFromBaseUnits(mCatch.getWeight(),
                        mSettings.getUomWeight()));
                TLog.e(this, "AAAAAA mWeight" + mWeight);

                mLength = UnitsUtils.roundValueToString(UnitsUtils.convertLengthFromBaseUnits(mCatch.getLength(),
                        mSettings.getUomLength()));
                mAirTemp = UnitsUtils.roundValueToString(UnitsUtils.convertTemperatureFromBaseUnits(mCatch.getAirTemp(),
                        mSettings.getUomTemperature()));
                mWaterTemp = UnitsUtils.roundValueToString(UnitsUtils.convertTemperatureFromBaseUnits(mCatch.getWaterTemp(),
                        mSettings.getUomTemperature()));

                // A location is written only when one is known. No branch removes an existing
                // location from the catch.
                if (mLatLng != null) {
                    ParseGeoPoint point = new ParseGeoPoint();
                    point.setLatitude(mLatLng.latitude);
                    point.setLongitude(mLatLng.longitude);

                    mCatch.setLocation(point);
                }

                mCatch.setCatchDate(mCatchDate);
                mCatch.setUser(ParseUser.getCurrentUser());

                // With a new photo online, the ParseFile is uploaded first and the catch is saved
                // only after that succeeds. Offline, the photo is dropped and its path kept as the
                // local URL. Without a new photo, the catch is saved directly.
                if (!TextUtils.isEmpty(mPhotoFilePath)) {
                    if (!isInternetIsNotAvailable()) {
                        showProgressDialog();

                        mCatch.getPhoto().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    submitCatch(lastWeight);
                                } else {
                                    hideProgressDialog();
                                    DialogUtils
                                            .showError(getBaseActivity(), R.string.alert_server_error);
                                }
                            }
                        });
                    } else {
                        // offline: keep the photo as a local file instead of uploading it
                        mCatch.removePhoto();
                        mCatch.setLocalUrl(mPhotoFilePath);
                        submitCatch(lastWeight);
                    }
                } else {
                    showProgressDialog();
                    submitCatch(lastWeight);
                }
            }
        }
    }

    private void submitCatch(final double lastWeight) {
        // Tournament processing runs before the save in both the offline and online branches,
        // using the weight captured before the edit.
        mDataManager.tournament_processCatch(mCatch, lastWeight);

        if (isInternetIsNotAvailable()) {
            // Offline saves receive a timestamp localId, which is how loadCatchFromLocalStoreLocId
            // finds them later. The catch is pinned locally, and saveEventually queues the upload
            // for when a connection is available.
            mCatch.setLocalId(String.valueOf(System.currentTimeMillis()));

            // Set before pinning so that the onBackPressed call in the callback closes the screen
            // without asking about discarding.
            isSubmitted = true;

            mCatch.pinInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    mCatch.saveEventually();

                    mDataManager.clearSummaryData();

                    setResult(RESULT_OK);
                    onBackPressed();
                }
            });
        } else {
            // Online, the catch is saved to the server, then pinned locally, marked submitted and
            // the summary data cleared. A failed save shows an error and leaves the screen open.
            mCatch.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hideProgressDialog();

                    if (e == null) {
                        mCatch.pinInBackground();

                        isSubmitted = true;

                        mDataManager.clearSummaryData();

                        // A new catch saved for the first time offers sharing. The prompt names
                        // Instagram only when its button is visible.
                        if (isNeedSuggestShareSocial) {
                            int msgId;
                            if (instagramButton.getVisibility() == View.VISIBLE) {
                                msgId = R.string.alert_would_you_like_to_share_on_fb_twitter_or_instagram;
                            } else {
                                msgId = R.string.alert_would_you_like_to_share_on_fb_or_twitter;
                            }

                            YesNoMessageDialog showSocialDialog = new YesNoMessageDialog(MyCatchActivity.this,
                                    msgId, new YesNoMessageDialog.YesNoMessageDialogListener() {
                                @Override
                                public void onOk() {
                                    // Accepting keeps the screen open with the share buttons
                                    // visible and turns off the suggestion, so a second submit
                                    // closes the screen instead of asking again.
                                    setResult(RESULT_OK);

                                    isSubmitted = true;

                                    mSocialLayout.setVisibility(View.VISIBLE);
                                    isNeedSuggestShareSocial = false;
                                }

                                @Override
                                public void onCancel() {
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                }
                            });
                            showSocialDialog.show();
                        } else {
                            setResult(RESULT_OK);

                            onBackPressed();
                        }
                    } else {
                        DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                    }
                }
            });
        }
    }

    /**
     * Returns true unless every check passes. It first compares the three enumerated ids and the
     * released flag, then each text field in turn. A text field counts as unchanged when both
     * sides are empty or zero, or when the field text equals the cached string or the stored text
     * exactly. Because the comparison is by string, a weight shown as 3.2 that is retyped as 3.20
     * counts as changed. Any photo picked in this session also counts as a change, and so does a
     * location that differs from the stored one.
     */
    private boolean isWasChanges() {
        boolean changes = true;

        if (mSpeciesId != mCatch.getSpecies()) {
            TLog.e(this, "is was 1");
        } else if (mBaitId != mCatch.getBait()) {
            TLog.e(this, "is was 11");
        } else if (mFishingTechtId != mCatch.getFishingTecht()) {
            TLog.e(this, "is was 111");
        } else if (mCatch.isReleased() != mReleasedCheckBox.isChecked()) {
            TLog.e(this, "is was 2");
        } else if ((mCatch.getWeight() == 0 && TextUtils.isEmpty(mWeightEdit.getText()))
                || String.valueOf(mWeightEdit.getText()).equals(mWeight)) {
            if ((mCatch.getLength() == 0 && TextUtils.isEmpty(mLengthEdit.getText()))
                    || String.valueOf(mLengthEdit.getText()).equals(mLength)) {
                if ((TextUtils.isEmpty(mWaterwayEdit.getText()) && TextUtils.isEmpty(mCatch.getWaterway()))
                        || String.valueOf(mWaterwayEdit.getText()).equals(mCatch.getWaterway())) {
                    if ((mCatch.getAirTemp() == 0 && TextUtils.isEmpty(mAirTempEdit.getText()))
                            || String.valueOf(mAirTempEdit.getText()).equals(mAirTemp)) {
                        if ((mCatch.getWaterTemp() == 0 && TextUtils.isEmpty(mWaterTempEdit.getText()))
                                || String.valueOf(mWaterTempEdit.getText()).equals(mWaterTemp)) {
                            if ((TextUtils.isEmpty(mCommentEdit.getText()) && TextUtils.isEmpty(mCatch.getComment()))
                                    || String.valueOf(mCommentEdit.getText()).equals(mCatch.getComment())) {
                                // The location counts as unchanged when none is known, or when it
                                // equals the stored coordinates exactly. A picked location on a
                                // catch with no stored location counts as a change.
                                if (TextUtils.isEmpty(mPhotoFilePath) && (mLatLng == null
                                        || (mCatch.getLocation() != null
                                            && mLatLng.latitude == mCatch.getLocation().getLatitude()
                                            && mLatLng.longitude == mCatch.getLocation().getLongitude()))) {
                                    changes = false;
                                }
                            } else {
                                TLog.e(this, "is was 5");
                                TLog.e(this, "is was 5 = " + mCommentEdit.getText());
                                TLog.e(this, "is was 5 = " + mCatch.getComment());
                            }
                        } else {
                            TLog.e(this, "is was 7");
                        }
                    } else {
                        TLog.e(this, "is was 6");
                    }
                } else {
                    TLog.e(this, "is was 5");
                    TLog.e(this, "is was 5 = " + mWaterwayEdit.getText());
                    TLog.e(this, "is was 5 = " + mCatch.getWaterway());
                }
            } else {
                TLog.e(this, "is was 4 = " + mLengthEdit.getText());
                TLog.e(this, "is was 4 = " + mLength);
                TLog.e(this, "is was 4");
            }
        } else {
            TLog.e(this, "is was 3 = " + mWeightEdit.getText());
            TLog.e(this, "is was 3 = " + mWeight);
            TLog.e(this, "is was 3");
        }

        return changes;
    }

    /**
     * Each unit label is shown while its field has focus and hidden when the field loses focus
     * while empty. A field that still holds a value keeps its label.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.weightEdit:
                    if (hasFocus) {
                        mWeightUnitsText.setVisibility(View.VISIBLE);
                    } else if (mWeightEdit.getText().length() == 0) {
                        mWeightUnitsText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.lengthEdit:
                    if (hasFocus) {
                        mLengthUnitsText.setVisibility(View.VISIBLE);
                    } else if (mLengthEdit.getText().length() == 0) {
                        mLengthUnitsText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.airTempEdit:
                    if (hasFocus) {
                        mAirTempUnitsText.setVisibility(View.VISIBLE);
                    } else if (mAirTempEdit.getText().length() == 0) {
                        mAirTempUnitsText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.waterTempEdit:
                    if (hasFocus) {
                        mWaterTempUnitsText.setVisibility(View.VISIBLE);
                    } else if (mWaterTempEdit.getText().length() == 0) {
                        mWaterTempUnitsText.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Scale broadcasts carry values in base units, which are converted into the user's units
     * before being shown. A value of 0.0, which is also the default when the extra is missing, is
     * ignored.
     */
    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BleConnector.ACTION_WEIGHT_RECEIVED.equals(action)) {
                double weight = intent.getDoubleExtra(BleConnector.EXTRA_WEIGHT, 0.0);
                TLog.e(this, "mBleReceiver weight = " + weight);

                if (weight != 0.0) {
                    mWeightUnitsText.setVisibility(View.VISIBLE);
                    // The scale text is stored before it is written into the field, so submit can
                    // compare the final field text with it to set the auto-weight flag.
                    mWeightFromScale = UnitsUtils.roundValueToString(UnitsUtils
                            .convertWeightFromBaseUnits(weight, mSettings.getUomWeight()));
                    mWeightEdit.setText(mWeightFromScale);
                }
            } else if (BleConnector.ACTION_TEMPERATURE_RECEIVED.equals(action)) {
                // Temperature readings fill only the air temperature field; the water temperature
                // field is never set from the scale.
                double temperature = intent.getDoubleExtra(BleConnector.EXTRA_TEMPERATURE, 0.0);
                if (temperature != 0.0) {
                    mAirTempUnitsText.setVisibility(View.VISIBLE);
                    mAirTempEdit.setText(UnitsUtils.roundValueToString(UnitsUtils
                            .convertTemperatureFromBaseUnits(temperature,
                                    mSettings.getUomTemperature())));
                }
            }
        }
    };

    private void loadNewLocation(final double lat, final double lng) {
        // The coordinates are stored before the map image loads, so the location is kept, and
        // later submitted, even if the map preview fails.
        mLatLng = new LatLng(lat, lng);

        mLocationProgressBar.setVisibility(View.VISIBLE);

        String latitude = String.valueOf(lat);
        String longitude = String.valueOf(lng);

        // Requests a static map image centred on the coordinates at zoom 15, 500 by 500 pixels,
        // with a blue marker. The image is then passed through MapTransform before it is
        // displayed.
        String staticMapUrl = "http://maps.google.com/maps/api/staticmap?center="
                + latitude + "," + longitude
                + "&zoom=15&size=500x500&sensor=true&markers=color:blue&key=YOUR_GOOGLE_MAPS_API_KEY";

        Picasso.with(this)
                .load(staticMapUrl)
                .transform(new MapTransform(this))
                .into(mLocationImageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        mLocationImageView.setVisibility(View.VISIBLE);
                        mAddLocationText.setVisibility(View.GONE);
                        mLocationProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // On failure the add-location prompt returns, and the user is asked to
                        // turn on device location sharing.
                        mLocationImageView.setVisibility(View.GONE);
                        mAddLocationText.setVisibility(View.VISIBLE);
                        mLocationProgressBar.setVisibility(View.GONE);

                        DialogUtils.showError(MyCatchActivity.this, R.string.alert_please_turn_on_device_location_sharing);
                    }
                });
    }
}
