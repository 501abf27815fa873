// Stand-in for ParseFacebookUtils (Parse's Facebook login): no Facebook app or server is here. It
// signs one stand-in Facebook account in on the Parse server through the SDK's own third-party
// auth ("facebook" authData), then makes that account's token the current AccessToken.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

public final class ParseFacebookUtils {
    public static final String ID = "100000000000001";
    public static final String TOKEN = "stand-in-facebook-token";
    public static final String NAME = "Stand-in Angler";
    public static final String EMAIL = "standin.angler@example.com";
    private static final String AUTH_TYPE = "facebook";

    public static void initialize(Context context) {
        ParseUser.registerAuthenticationCallback(AUTH_TYPE, authData -> {
            AccessToken.setCurrentAccessToken(authData == null ? null : new AccessToken(authData.get("access_token"), authData.get("id")));
            return true;
        });
    }

    /**
     * Does nothing in this stub, while Parse's version hands the result to Facebook's login
     * callback and returns whether it was handled.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /**
     * The activity and permissions are ignored: no Facebook login screen opens, unlike Parse's
     * version.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        return ParseTaskUtils.callbackOnMainThreadAsync(signedIn(ParseUser.logInWithInBackground(AUTH_TYPE, authData())), callback);
    }

    public static Task<Void> linkWithReadPermissionsInBackground(ParseUser user, Activity activity, Collection<String> permissions, SaveCallback callback) {
        return ParseTaskUtils.callbackOnMainThreadAsync(signedIn(user.linkWithInBackground(AUTH_TYPE, authData())), callback);
    }

    private static <T> Task<T> signedIn(Task<T> task) {
        return task.onSuccess(t -> {
            AccessToken.setCurrentAccessToken(new AccessToken(TOKEN, ID));
            return t.getResult();
        });
    }

    private static Map<String, String> authData() {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", ID);
        authData.put("access_token", TOKEN);
        authData.put("expiration_date", ParseDateFormat.getInstance().format(new Date(System.currentTimeMillis() + 365L * 86400000)));
        return authData;
    }
}
