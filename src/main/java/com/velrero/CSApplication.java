/*
 * Initializes the app-wide services once per process. It registers the Parse model subclasses,
 * starts Parse with its local datastore against the server named in resources, sets up the
 * Facebook and Twitter sign-in helpers, and gives the image loader its default configuration. It
 * also keeps itself in a static field, so code without a Context can reach the application.
 */
package com.velrero;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.velrero.constants.Constants;
import com.velrero.models.Catch;
import com.velrero.models.ColorReference;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.models.User;

/**
 * Sets up Parse (with the local datastore), the social sign-ins and the image loader.
 */
public class CSApplication extends Application {

    private static CSApplication sInstance;

    public static CSApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Subclasses are registered before Parse.initialize, so objects from queries and the local
        // datastore come back as Catch, User and the other model types rather than plain
        // ParseObject.
        ParseObject.registerSubclass(Catch.class);
        ParseObject.registerSubclass(Settings.class);
        ParseObject.registerSubclass(Tournament.class);
        ParseObject.registerSubclass(ColorReference.class);
        ParseObject.registerSubclass(User.class);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(Constants.PARSE_DEV_APPLICATION_ID)
                .clientKey(Constants.PARSE_DEV_CLIENT_KEY)
                .server(getString(R.string.parse_server_url))
                .build());

        ParseFacebookUtils.initialize(this);
        ParseTwitterUtils.initialize(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
