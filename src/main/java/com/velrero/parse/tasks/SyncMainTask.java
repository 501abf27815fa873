package com.velrero.parse.tasks;

import android.content.Context;

import com.velrero.constants.Constants;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.utility.InternetUtils;
import com.velrero.utility.TLog;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

/**
 * Syncs settings, catches and the last tournament from Parse.
 */
public class SyncMainTask extends BaseTask {
    /**
     * Page size for each Catch query. A page that comes back exactly this full triggers a fetch of
     * the next page.
     */
    private static final int PARSE_QUERY_LIMIT = 1000;
    private final ParseUser mUser;
    private Context mContext;

    public class Result extends BaseResult{
        public Settings settings;
    }

    /**
     * Creates the task for the current Parse user.
     *
     * @param taskCaller
     */
    public SyncMainTask(Context context, AsyncTaskCallback taskCaller) {
        super(taskCaller);
        mContext = context;
        // Captured once at construction, so the sync runs for whoever was logged in when the task
        // was created.
        mUser = ParseUser.getCurrentUser();
    }

    @Override
    protected BaseResult doInBackground(Void... params) {
        Result result = new Result();
        // Without a context or a logged-in user nothing can be queried, so the result carries the
        // error flag and no settings.
        if(mContext == null || mUser == null){
            result.error =true;
            return result;
        }
        boolean isInternet = InternetUtils.isOnline(mContext);
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);

        List<Settings> settingsList;
        boolean isServerFailed = false;
        ParseQuery<Settings> query = ParseQuery.getQuery("Settings");
        query.whereEqualTo("user", mUser);
        query.orderByDescending("updatedAt");

        //get settings
        if (isInternet) {
            // Online, the server is tried first. A failed (null) or empty answer falls back to the
            // local datastore.
            settingsList = loadSettings(query);
            if (settingsList == null || settingsList.size() == 0) {
                isServerFailed = settingsList == null;
                query.fromLocalDatastore();
                settingsList = loadSettings(query);
            }
        } else {
            query.fromLocalDatastore();
            settingsList = loadSettings(query);
        }

        // if no settings created or error load
        // then create default settings
        Settings settings;
        // Null means every load failed and empty means none exist. In both cases a default is
        // pinned locally. It is saved to the server when a connection allows, unless the server
        // failed to answer: the user may have settings there, and a saved default would be the
        // newest on the next sync, which deletes the others.
        if (settingsList == null || settingsList.size() == 0) {
            settings = new Settings();
            settings.initForDefault();
            settings.setUser(mUser);
            try {
                settings.pin();
                if (!isServerFailed) {
                    settings.saveEventually();
                }
            } catch (ParseException e) {
                TLog.e(this, "pin settings error " + e.getMessage());
                result.error = true;
                return result;
            }
        } else {
            // Ordered by updatedAt descending, so index 0 is the newest. Unpinning every local copy
            // before pinning replaces the stale one, and a default kept only locally.
            settings = settingsList.get(0);
            try {
                Settings.unpinAll(ParseQuery.getQuery(Settings.class).whereEqualTo("user", mUser).fromLocalDatastore().find());
                settings.pin();
            } catch (ParseException e) {
                TLog.e(this, "pin settings 2 error " + e.getMessage());
                result.error = true;
                return result;
            }
            //delete the extra settings from parse server
            if (settingsList.size() > 1) {
                for (int i = 1; i < settingsList.size(); i++) {
                    settingsList.get(i).deleteEventually();
                }
            }
        }
        result.settings = settings;

        //get catches
        if (isInternet) {
            // A value of 0 means no earlier sync, so startTime becomes the epoch and every catch
            // is fetched.
            long lastTimeUpdate = sharedPrefsHelper.getLastTimeUpdate();
            if (lastTimeUpdate > 0) {
                // step back five minutes to overlap the previous sync
                lastTimeUpdate = lastTimeUpdate - Constants.PARSE_TIME_UPDATE_BUFFER;
            }

            Date startTime = new Date(lastTimeUpdate);
            // Taken before querying, so catches updated during the load fall inside the next
            // window. It is stored only after every page succeeds.
            long newLastTime = System.currentTimeMillis();
            try {
                loadCatchesRecursively(startTime, 0);
            } catch (ParseException e) {
                TLog.e(this, "get Catch " + e.getMessage());
                result.error=true;
                return result;
            }
            sharedPrefsHelper.putLastTimeUpdate(newLastTime);
        }

        //query last tournament
        if (isInternet) {
            ParseQuery<Tournament> queryTournament = ParseQuery.getQuery("Tournament");
            queryTournament.orderByDescending("startDate");
            // getFirst throws when the user has no tournament. That also sets error, but the
            // loaded settings are still returned.
            queryTournament.whereEqualTo("user", mUser);
            try {
                Tournament tournament = queryTournament.getFirst();
                tournament.unpin();
                tournament.pin();
            } catch (ParseException e) {
                TLog.e(this, "tournament_getLastTournament " + e.getMessage());
                result.error=true;
            }
        }

        return result;
    }

    /**
     * Returns null on failure so callers can tell it apart from an empty list.
     */
    private List<Settings> loadSettings(ParseQuery<Settings> query){
        List<Settings> settingsList = null;
        try {
            settingsList = query.find();
        } catch (ParseException e) {
            TLog.e(this, "load setting error " + e.getMessage());
        }
        return settingsList;
    }

    /**
     * Fetches catches updated after startTime in pages of 1000, with skip going 0, 1000, 2000 and
     * so on. A short page ends the recursion, and a failure on any page propagates.
     */
    private void loadCatchesRecursively(Date startTime, int skip) throws ParseException {
        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", mUser);
        query.whereGreaterThan("updatedAt", startTime);
        query.orderByDescending("catchDate");
        query.setLimit(PARSE_QUERY_LIMIT);
        query.setSkip(skip);

        List<Catch> catchesList = query.find();
        Catch.unpinAll(catchesList);
        Catch.pinAll(catchesList);

        // A query returns up to 1000 results, need recursive call to get all objects
        if (catchesList.size() == PARSE_QUERY_LIMIT) {
            loadCatchesRecursively(startTime, skip + PARSE_QUERY_LIMIT);
        }
    }
}
