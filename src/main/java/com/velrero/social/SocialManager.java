/*
 * Static helpers for social platforms: Facebook key-hash logging and a Graph "me" request for
 * email and name, a signed Twitter REST lookup of a user's display name, and Instagram install
 * detection plus a share intent. The two network helpers are asynchronous and report through
 * FbEmailAndNameCallback and TwitterUsernameCallback rather than returning values. The share
 * intent is pinned to Instagram's package, so with Instagram absent no activity can handle it;
 * instagram_isInstalled checks this first. No state is kept between calls.
 */
package com.velrero.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.velrero.CSApplication;
import com.velrero.R;
import com.velrero.utility.TLog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseTwitterUtils;
import com.parse.twitter.Twitter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager {

    /**
     * Used both to look up Instagram's launch intent and to restrict the share intent to that app.
     */
    public static final String INSTAGRAM_INTENT_NAME = "com.instagram.android";

    /**
     * Logs the Base64 SHA digest of each signing certificate of package com.velrero, the key
     * hash format used by Facebook login. Lookup failures are only logged, never thrown.
     */
    public static void fb_HashKeyPrint(Context context){
        // A null context fails here at once instead of at getPackageManager.
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null.");
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.velrero", PackageManager.GET_SIGNATURES);
            // Each signing certificate yields its own hash line, so an app signed with several
            // certificates logs several lines.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("facebook ", "# KeyHash = " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("facebook ", "# KeyHash exception", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook ", "# KeyHash exception", e);
        }
    }

    /**
     * Requests the signed-in user's name and email from the Graph API "me" endpoint and hands them
     * to the callback when the request completes. A null token throws immediately; the request
     * runs through executeAsync, so this method returns before any callback fires.
     */
    public static void fb_getEmailAndName(AccessToken token, final FbEmailAndNameCallback callback) {
        if (token == null) {
            throw new IllegalArgumentException("The accessToken cannot be null.");
        }

        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        // Each field is read in its own try, so a missing email still delivers the
                        // name, with the absent value passed as null.
                        if(response.getError() == null) {
                            String email =null;
                            String name =null;
                            try {
                                email = object.getString("email");
                            } catch (JSONException e) {
                                TLog.e(SocialManager.class, "fb_getEmailAndName error = "+e.getMessage());
                            }
                            try {
                                name = object.getString("name");
                            } catch (JSONException e) {
                                TLog.e(SocialManager.class, "fb_getEmailAndName error = "+e.getMessage());
                            }

                            // onResponse runs even when both values are null, so callers must
                            // check each argument.
                            callback.onResponse(email, name);
                        }else{
                            TLog.e(SocialManager.class, "fb_getEmailAndName response error = "+response.getError().getErrorMessage());
                            // onError carries no detail; the Graph error message exists only in
                            // this log line.
                            callback.onError();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the response to the two fields read above; without it the "me" request returns
        // its default fields, which do not include email.
        parameters.putString("fields", "name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Asynchronously fetches the display name for the given Twitter user id. A network failure or
     * a non-successful HTTP response calls onError, and JSON without a name gives
     * onResponse(null). Callbacks run on an OkHttp worker thread, not the main thread.
     */
    public static void twitter_getUsername(final Twitter twitter, final TwitterUsernameCallback callback){
        // Both arguments are checked here because the callback is used later on a worker thread,
        // where a null would fail far from the caller.
        if(twitter == null || callback == null){
            throw new IllegalArgumentException("The arguments cannot be null.");
        }

        // The empty GET only carries OAuth signing: signRequest adds an Authorization header from
        // the Parse Twitter session, and that header is copied onto the OkHttp request below.
        HttpGet verifyGet = new HttpGet();
        ParseTwitterUtils.getTwitter().signRequest(verifyGet);

        OkHttpClient client = new OkHttpClient();
        // With a configured base B and user id 42 the URL becomes B +
        // "users/show.json?user_id=42", so the base string must end with a slash.
        Request request = new Request.Builder()
                .url(CSApplication.getInstance().getString(R.string.twitter_api_url) + "users/show.json?user_id=" + twitter.getUserId())
                .addHeader("Authorization", verifyGet.getFirstHeader("Authorization").getValue())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e){
                TLog.e(SocialManager.class, "twitter_getUsername error"+e.getMessage());
                callback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException  {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, which is why only the failure
                    // branch closes the body explicitly.
                    String jsonString = response.body().string();
                    TLog.d(SocialManager.class, jsonString);
                    String name = null;
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // Malformed JSON or a missing "name" key is logged, and onResponse still
                        // runs with null.
                        name = json.getString("name");
                    } catch (JSONException e) {
                        TLog.e(SocialManager.class, "twitter_getUsername error"+e.getMessage());
                    }
                    callback.onResponse(name);
                } else {
                    // Any status outside 200–299 closes the body to release the connection and
                    // reports onError without passing the status on.
                    response.body().close();
                    callback.onError();
                }
            }
        });
    }

    /**
     * A null launch intent covers both an absent app and an installed one with no launcher
     * activity.
     */
    public static boolean instagram_isInstalled(Context context) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(INSTAGRAM_INTENT_NAME);
        return intent != null;
    }

    public static Intent instagram_createSharingIntent(String text, String photoUri) {
        if(TextUtils.isEmpty(text) || TextUtils.isEmpty(photoUri)) {
            throw new IllegalArgumentException("The arguments cannot be null.");
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(INSTAGRAM_INTENT_NAME);
        // The MIME type is fixed to JPEG whatever the file's actual format.
        shareIntent.setType("image/jpeg");
        TLog.e(SocialManager.class, "URL = "+photoUri);
        File file = new File(photoUri);
        Uri uri = Uri.fromFile(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }
}
