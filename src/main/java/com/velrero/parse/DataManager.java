/*
 * Singleton that records catches from a weight and temperature reading, keeps tournament totals
 * and live-well advice, uploads local catch photos and runs local-datastore lookups for settings,
 * tournaments and tag colours. An auto-recorded catch goes from saveAutoRecordCatch through a
 * location lookup to saveCatch, which runs tournament_processCatch before pinning the catch
 * locally and queuing a server save. tournament_processCatch updates the active tournament, reads
 * the live well and stores a keep, cull or release message in mAlertTournamMessage. The summary
 * fields and the in-flight photo id list are shared state on the one instance.
 */
package com.velrero.parse;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.velrero.CSApplication;
import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.constants.Constants;
import com.velrero.constants.KeepActionType;
import com.velrero.entity.KeepAction;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.QuickLocation;
import com.velrero.models.Catch;
import com.velrero.models.ColorReference;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.models.User;
import com.velrero.utility.DeviceUtils;
import com.velrero.utility.ImageResizeUtils;
import com.velrero.utility.InternetUtils;
import com.velrero.utility.TLog;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class DataManager {

    /**
     * While true, saveAutoRecordCatch returns at once and isAutoRecordCatchEnabled reports false;
     * nothing shown here sets it.
     */
    public boolean lockAutoCatchRecord = false;
    public boolean isBleConnected = false;

	public static DataManager getInstance() {
		return sInstance;
	}

	/**
	 * Created eagerly when the class is initialised, so getInstance never returns null.
	 */
	private static DataManager sInstance = new DataManager();

	public void init(){
	}

	/**
	 * Reset by clearSummaryData; largestCatch and draftWeight are reset only by logOut.
	 */
	public boolean isSummaryDataLoaded;
	public int totalCatches;
	public double averageWeight;
	public double totalWeight;
	public double draftWeight;
	public Catch largestCatch;

	public TreeMap<Integer, Integer> catchesBySpecies = new TreeMap<Integer, Integer>();
	public  TreeMap<Integer, Integer> catchesByBait = new TreeMap<Integer, Integer>();
	public TreeMap<String, Integer> catchesByWaterway = new TreeMap<String, Integer>();
	public List<Integer> mMonthlyChart = new ArrayList<Integer>();

	/**
	 * Created lazily on the first auto-recorded catch and reused after that.
	 */
	private QuickLocation mQuickLocation;

	/**
	 * Object ids of catches whose photo upload is in flight; catch_LoadPhoto skips any id listed
	 * here.
	 */
	public List<String> mObjectListProcessedCatch = new ArrayList<String>();
    /**
     * Last keep/cull/release message, set only when tournament_processCatch handles a new catch;
     * edits of existing catches leave it unchanged.
     */
    public String mAlertTournamMessage;


	/**
	 * mMonthlyChart gets a new list instead of being cleared, so a caller still holding the old
	 * list keeps its old contents.
	 */
	public void clearSummaryData() {
		isSummaryDataLoaded = false;
		totalCatches = 0;
		averageWeight = 0;
		totalWeight = 0;

		catchesBySpecies.clear();
		catchesByBait.clear();
		catchesByWaterway.clear();
		mMonthlyChart = new ArrayList<Integer>();
	}

	/**
	 * The user is logged out first, then cached stats tied to that user are dropped.
	 */
	public void logOut() {
		User.logOut();
        clearSummaryData();
        largestCatch = null;
        draftWeight = 0;
	}

	/**
	 * Reads only the local datastore; returns null whenever getFirst throws, with the error just
	 * logged.
	 */
	public Settings getSettingsFromLocal() {
		ParseQuery<Settings> query = ParseQuery.getQuery("Settings");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.fromLocalDatastore();
		Settings settings = null;
		try {
			settings = query.getFirst();
		} catch (ParseException e) {
			TLog.e(this, e.getMessage());
		}
		return settings;
	}

	/**
	 * Uses the same gates as isAutoRecordCatchEnabled; both location callbacks save the catch, so
	 * a failed location fix only leaves out the geo point.
	 */
	public void saveAutoRecordCatch(double weigth, double temperature){

		if (lockAutoCatchRecord) {
			return;
		}

		Settings settings = getSettingsFromLocal();
        ParseUser user = ParseUser.getCurrentUser();
		if (user == null || settings == null || !settings.isAutoLog()){
			return;
		}
		// Built with the application context so the helper does not hold on to any activity.
		if (mQuickLocation == null){
			mQuickLocation = new QuickLocation();
			mQuickLocation.init(CSApplication.getInstance().getApplicationContext());
		}

		mQuickLocation.getLocation(new QuickLocation.LocationCallback() {
			@Override
			public void onSuccess(Location location) {
				TLog.d(this, "saveAutoRecordCatch() with map");
				saveCatch(weigth, temperature, location);

			}

			@Override
			public void onError() {
				TLog.d(this, "saveAutoRecordCatch() no map");
				saveCatch(weigth, temperature, null);
			}
		});

	}

	/**
	 * The catch has no objectId yet, so a time-based local id is set to tell it apart before its
	 * first server save.
	 */
	public void saveCatch(double weigth, double temperature, Location location){

		TLog.d(this, "saveAutoRecordCatch()");

		Catch autoCatch = new Catch();
		autoCatch.initEmpty();
		autoCatch.setWeight(weigth);
		autoCatch.setCatchDate(new Date());
		autoCatch.setAirTemp(temperature);
		autoCatch.setUser(ParseUser.getCurrentUser());
		autoCatch.setAutoRecordCatch(true);
		autoCatch.setWeightAuto(true);
		autoCatch.setLocalId(String.valueOf(System.currentTimeMillis()));

		if (location != null){
			ParseGeoPoint geoPoint = new ParseGeoPoint();
			geoPoint.setLatitude(location.getLatitude());
			geoPoint.setLongitude(location.getLongitude());
			autoCatch.setLocation(geoPoint);
		}

		// lastWeight is 0 and the objectId is empty, so the catch is counted as a new tournament
		// catch and given the next catchNo.
		tournament_processCatch(autoCatch, 0);

		// This callback runs the same steps whatever the pin outcome: it drops cached summary
		// stats, queues the server save and broadcasts ACTION_NEW_CATCH_WAS_AUTO_RECORDED.
		autoCatch.pinInBackground(e -> {
			clearSummaryData();
			autoCatch.saveEventually();
			LocalBroadcastHelper.sendNotification(CSApplication.getInstance().getApplicationContext(),
					BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED);
		});

	}

	public boolean isAutoRecordCatchEnabled() {
		if (lockAutoCatchRecord) {
			return false;
		}
		Settings settings = getSettingsFromLocal();
		ParseUser user = ParseUser.getCurrentUser();
		if (user == null || settings == null || !settings.isAutoLog()){
			return false;
		}
		return true;
	}

    /**
     * Returns early when offline, when an upload for this id is already running, when there is no
     * local path, or when decoding fails. A missing file only has its path removed and the change
     * queued. Otherwise the oriented image is re-encoded as a ParseFile and uploaded. After a
     * successful upload the catch is pinned and queued for saving, and its id is released in both
     * outcomes.
     */
    public void catch_LoadPhoto(Catch catchOne) {
        if (!InternetUtils.isOnline(CSApplication.getInstance().getApplicationContext())) {
            return;
        }
        if (mObjectListProcessedCatch.contains(catchOne.getObjectId())) {
            return;
        }

        try {
            // Refreshes the object from its pinned copy so getLocalUrl reflects local state rather
            // than the passed-in instance.
            catchOne.fetchFromLocalDatastore();
            if (TextUtils.isEmpty(catchOne.getLocalUrl())) {
                return;
            }
        } catch (ParseException e) {
            TLog.e(this, "catch_LoadPhoto error " + e.getMessage());
            return;
        }

        File file = new File(catchOne.getLocalUrl());
        if (!file.exists()) {
            catchOne.removeLocalUrl();
            catchOne.saveEventually();
            return;
        }
        byte[] bitmapDataArray;
        try {

            Bitmap bitmap = ImageResizeUtils.getCorrectlyOrientedImage(
                    CSApplication.getInstance().getApplicationContext(), catchOne.getLocalUrl());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes as JPEG at Constants.MAX_PHOTO_QUALITY.
            bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.MAX_PHOTO_QUALITY, stream);
            bitmapDataArray = stream.toByteArray();
            ParseFile parseFile = new ParseFile(Constants.DEFAULT_PHOTO_NAME, bitmapDataArray);
            catchOne.setPhoto(parseFile);
            catchOne.removeLocalUrl();

        } catch (Exception e) {
            TLog.e(this, "error " + e.getMessage());
            return;
        }

        // The id is marked before the async upload, so a second call made while the upload runs
        // returns at the contains check.
        mObjectListProcessedCatch.add(catchOne.getObjectId());

        catchOne.getPhoto().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Pinning after the upload makes the local copy hold the uploaded photo and no
                    // local path before saveEventually queues the server write.
                    catchOne.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            mObjectListProcessedCatch.remove(catchOne.getObjectId());
                            catchOne.saveEventually();
                        }
                    });
                } else {
                    mObjectListProcessedCatch.remove(catchOne.getObjectId());
                }
            }
        });
    }

	/**
	 * Returns false for a zero weight or when there is no active tournament, otherwise true. A new
	 * catch has no objectId: it raises the count and total weight and gets catchNo equal to the
	 * new count. An existing catch swaps lastWeight for its current weight. The tournament is
	 * pinned and queued for saving; new catches also get a live-well action and message.
	 */
	public boolean tournament_processCatch(Catch myCatch, double lastWeight) {
		TLog.d(this, "tournament_processCatch 1");
		if (myCatch.getWeight() == 0) {
			return false;
		}
		TLog.d(this, "tournament_processCatch 2");
		Tournament tournament = tournament_getActiveTournament();
		if (tournament == null) {
			return false;
		}
		TLog.d(this, "tournament_processCatch 3");

		if (TextUtils.isEmpty(myCatch.getObjectId())) {
			tournament.setTotalCatches(tournament.getTotalCatches() + 1);
			tournament.setTotalWeight(tournament.getTotalWeight() + myCatch.getWeight());
			myCatch.setTournamentRef(tournament);
			myCatch.setCatchNo(tournament.getTotalCatches());
		} else {
			// Example: total 10.0, catch edited from lastWeight 2.5 to 3.0, gives 10.0 - 2.5 + 3.0
			// = 10.5.
			tournament.setTotalWeight(tournament.getTotalWeight() - lastWeight);
			tournament.setTotalWeight(tournament.getTotalWeight() + myCatch.getWeight());
		}

		// A failed pin is only printed; saveEventually is still queued.
		try {
			tournament.pin();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tournament.saveEventually();

		//get livewell
		List<Catch> listTour = tournament_getLiveWell(tournament);
		// listTour is null for a new, not-started tournament or when the query fails;
		// tournament_getActionForKeepCatch treats null as room to spare.
		TLog.d(this, "tournament_processCatch 4 liveWell size = " + (listTour == null ? 0 : listTour.size()));
		KeepAction keepAction;
		if (TextUtils.isEmpty(myCatch.getObjectId())) {
			keepAction = tournament_getActionForKeepCatch(listTour, myCatch);
			if (keepAction.type == KeepActionType.RELEASE) {
				mAlertTournamMessage = CSApplication.getInstance().getString(R.string.cs_release);
			} else if (keepAction.type == KeepActionType.KEEP_AND_CULL) {
				// The cull message names the colour tag when the culled fish has one, otherwise
				// its numeric tag.
				if (keepAction.catchForExchange.getColorTagRef() != null) {
					mAlertTournamMessage = CSApplication.getInstance().getString(R.string.cs_keep_and_cull_with_text, keepAction.catchForExchange.getColorTagRef().getName());
				} else {
					mAlertTournamMessage = CSApplication.getInstance().getString(R.string.cs_keep_and_cull_with_number, String.valueOf(keepAction.catchForExchange.getNumericTag()));
				}
			} else {
				mAlertTournamMessage = CSApplication.getInstance().getString(R.string.cs_keep_and_tag);
			}
			// In the foreground the message is only stored in mAlertTournamMessage; in the
			// background it is also posted as a notification under TOURNAMENT_ID.
			if (!DeviceUtils.isAppOnForeground(CSApplication.getInstance())) {
				NotificationManager.showNotification(CSApplication.getInstance().getApplicationContext(), mAlertTournamMessage, NotificationManager.TOURNAMENT_ID);
			}
		}
		TLog.d(this, "tournament_getActionForKeepCatch 5 mAlertTournamMessage = " + mAlertTournamMessage);
		return true;
	}

	/**
	 * Ascending by weight, so after sorting the lightest fish comes first.
	 */
	private Comparator<Catch> tournament_sortbyWeight = (lhs, rhs) -> {
        return lhs.getWeight() == rhs.getWeight() ? 0 : lhs.getWeight() < rhs.getWeight() ? -1 : 1;
    };

	/**
	 * Descending by catchNo, so the highest catch number comes first.
	 */
	public Comparator<Catch> tournament_sortbyNum = (lhs, rhs) -> {
        return lhs.getCatchNo() == rhs.getCatchNo() ? 0 : lhs.getCatchNo() > rhs.getCatchNo() ? -1 : 1;
    };

	/**
	 * Below the live-well limit, or with a null list, the action is KEEP_AND_TAG. Otherwise the
	 * list is sorted in place with the lightest fish first, so the loop culls the lightest fish if
	 * the new catch is heavier than it and ends in RELEASE if not. Example: limit 3 and weights
	 * 2.0, 1.2, 3.1: a 1.5 catch culls 1.2, and a 1.0 catch gets RELEASE.
	 */
	public KeepAction tournament_getActionForKeepCatch(List<Catch> liveWellList, Catch keepCatch) {
		KeepAction keepAction = new KeepAction();
		if (liveWellList == null || liveWellList.size() < getSettingsFromLocal().getLiveWellLimit()) {
			keepAction.type = KeepActionType.KEEP_AND_TAG;
		} else {
			Collections.sort(liveWellList, tournament_sortbyWeight);
			TLog.d(this, "tournament_getActionForKeepCatch after sort = " + liveWellList.toString());
			for (Catch tCatch : liveWellList) {
				if (keepCatch.getWeight() > tCatch.getWeight()) {
					keepAction.catchForExchange = tCatch;
					keepAction.type = KeepActionType.KEEP_AND_CULL;
					break;
				}
			}
			if (keepAction.catchForExchange == null) {
				keepAction.type = KeepActionType.RELEASE;
			}
		}
		TLog.d(this, "tournament_getActionForKeepCatch end keepAction = " + keepAction.toString());
		return keepAction;
	}

	/**
	 * Local datastore only; picks the current user's tournament with the latest startDate and
	 * returns null if getFirst throws.
	 */
	public Tournament tournament_getLastTournament() {
		ParseQuery<Tournament> query = ParseQuery.getQuery("Tournament");
		query.orderByDescending("startDate");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.fromLocalDatastore();
		Tournament tournament = null;
		try {
			tournament = query.getFirst();
		} catch (ParseException e) {
			TLog.e(this, "tournament_getLastTournament " + e.getMessage());
		}
		TLog.e(this, "tournament_getLastTournament " + tournament);
		return tournament;
	}

	/**
	 * Only the latest tournament is checked, so an older tournament that is still active is never
	 * returned.
	 */
	public Tournament tournament_getActiveTournament() {

		Tournament tournament = tournament_getLastTournament();
		if (tournament == null || !tournament.isActive()) {
			TLog.e(this, "tournament_getActiveTournament " + tournament);
			tournament = null;
		}
		return tournament;
	}

	/**
	 * Live-well fish are the user's catches with a colour tag or a numeric tag, caught from the
	 * start date to the optional end date, newest first and capped at 1000. The extra constraints
	 * on the or-query apply on top of the tag condition. The method returns null for a new,
	 * not-started tournament or when the find fails.
	 */
	public List<Catch> tournament_getLiveWell(Tournament tournament) {
		TLog.d(this, "tournament_getLiveWell 1");
		if (tournament.isNewAndNotStarted()) {
			return null;
		} else {
			TLog.d(this, "tournament_getLiveWell not new 2");

			List<ParseQuery<Catch>> queryList = new ArrayList<ParseQuery<Catch>>();
			ParseQuery<Catch> colorTagQuery = ParseQuery.getQuery("Catch");
			colorTagQuery.whereExists("colorTagRef");
			ParseQuery<Catch> numericTagQuery = ParseQuery.getQuery("Catch");
			numericTagQuery.whereExists("numericTag");
			queryList.add(colorTagQuery);
			queryList.add(numericTagQuery);
			ParseQuery<Catch> liveWellQuery = ParseQuery.or(queryList);
			// Loads the referenced colour object so cull messages can read its name without
			// another fetch.
			liveWellQuery.include("colorTagRef");

			liveWellQuery.whereEqualTo("user", ParseUser.getCurrentUser());
			liveWellQuery.orderByDescending("catchDate");
			liveWellQuery.whereGreaterThanOrEqualTo("catchDate", tournament.getStartDate());
			if (tournament.getEndDate() != null) {
				liveWellQuery.whereLessThanOrEqualTo("catchDate", tournament.getEndDate());
			}
			liveWellQuery.setLimit(1000);
			liveWellQuery.fromLocalDatastore();

			TLog.d(this, "tournament_getLiveWell query " + liveWellQuery.toString());
			List<Catch> list = null;
			try {
				list = liveWellQuery.find();
				TLog.d(this, "tournament_getLiveWell list size " + list.size());
			} catch (ParseException e) {
				TLog.e(this, "tournament_getLiveWell " + e.getMessage());
			}
			return list;
		}

	}

	/**
	 * Takes the user's newest numbered catch since the tournament start, with no end-date bound.
	 * It is returned only if it is untagged (no colour, numeric tag 0) and linked to a tournament.
	 * An inactive tournament, a query error or no match gives null.
	 */
	public Catch tournament_getCatchForKeep(Tournament tournament) {
		TLog.d(this, "tournament_getCatchForKeep");
		if (!tournament.isActive()) {
			return null;
		}
		TLog.d(this, "tournament_getCatchForKeep 2");
		ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.orderByDescending("catchDate");
		query.whereGreaterThanOrEqualTo("catchDate", tournament.getStartDate());
        query.whereExists("catchNo");
		query.fromLocalDatastore();

		Catch keepCatch = null;
		try {
			keepCatch = query.getFirst();
			TLog.d(this, "tournament_getCatchForKeep keepCatch = " + keepCatch);
		} catch (ParseException e) {
			TLog.e(this, "tournament_getCatchForKeep " + e.getMessage());
			return null;
		}

		if (keepCatch.getColorTagRef() != null || keepCatch.getNumericTag() != 0 || keepCatch.getTournamentRef() == null) {
			TLog.d(this, "tournament_getCatchForKeep NOT KEEP");
			return null;
		}

		return keepCatch;
	}

	/**
	 * Local-datastore lookup on the ColorID field; returns null if getFirst throws.
	 */
	public ColorReference tournament_getColorById(int id) {
		TLog.d(this, "tournament_getColorById id = " + id);
		ParseQuery<ColorReference> query = ParseQuery.getQuery("ColorReference");
		query.whereEqualTo("ColorID", id);
		query.fromLocalDatastore();
		ColorReference colorReference = null;
		try {
			colorReference = query.getFirst();
		} catch (ParseException e) {
			TLog.e(this, "tournament_getColorById " + e.getMessage());
		}
		return colorReference;
	}

}
