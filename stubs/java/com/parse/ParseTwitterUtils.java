// Stand-in for ParseTwitterUtils (Parse's Twitter login): no Twitter app or server is here. It
// signs one stand-in Twitter account in on the Parse server through the SDK's own third-party
// auth ("twitter" authData, with the consumer key and secret given to initialize).
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import java.util.HashMap;
import java.util.Map;

import bolts.Task;

public final class ParseTwitterUtils {
    public static final String ID = "200000000000002";
    public static final String SCREEN_NAME = "standin_angler";
    public static final String TOKEN = "stand-in-twitter-token";
    public static final String TOKEN_SECRET = "stand-in-twitter-secret";
    private static final String AUTH_TYPE = "twitter";
    private static String consumerKey, consumerSecret;
    private static Twitter twitter;

    public static void initialize(String key, String secret) {
        consumerKey = key;
        consumerSecret = secret;
        twitter = new Twitter(key, secret);
        ParseUser.registerAuthenticationCallback(AUTH_TYPE, authData -> {
            if (authData == null) twitter.signIn(null, null, null);
            else twitter.signIn(authData.get("id"), authData.get("auth_token"), authData.get("auth_token_secret"));
            return true;
        });
    }

    public static Twitter getTwitter() {
        return twitter;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void logIn(Context context, LogInCallback callback) {
        // The context is ignored: no Twitter sign-in dialog opens, unlike Parse's version, and the
        // task is dropped, so errors reach only the callback.
        ParseTaskUtils.callbackOnMainThreadAsync(signedIn(ParseUser.logInWithInBackground(AUTH_TYPE, authData())), callback);
    }

    public static void link(ParseUser user, Context context, SaveCallback callback) {
        ParseTaskUtils.callbackOnMainThreadAsync(signedIn(user.linkWithInBackground(AUTH_TYPE, authData())), callback);
    }

    private static <T> Task<T> signedIn(Task<T> task) {
        return task.onSuccess(t -> {
            twitter.signIn(ID, TOKEN, TOKEN_SECRET);
            return t.getResult();
        });
    }

    private static Map<String, String> authData() {
        if (twitter == null) throw new IllegalStateException("ParseTwitterUtils.initialize() was not called");
        Map<String, String> authData = new HashMap<>();
        authData.put("id", ID);
        authData.put("screen_name", SCREEN_NAME);
        authData.put("consumer_key", consumerKey);
        authData.put("consumer_secret", consumerSecret);
        authData.put("auth_token", TOKEN);
        authData.put("auth_token_secret", TOKEN_SECRET);
        return authData;
    }
}
