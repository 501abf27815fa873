// Stand-in for Facebook's GraphRequest: no Graph API is reachable; a /me request made with the
// current token answers, on the main looper, with the stand-in account's asked-for fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.parse.ParseFacebookUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        JSONObject object = null;
        FacebookRequestError error = new FacebookRequestError("Invalid OAuth access token.");
        if (token != null && current != null && current.token.equals(token.token)) {
            Map<String, String> me = new HashMap<>();
            // This stub drops fields other than id, name and email, where the Graph API would
            // return them. It also answers only the current token.
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                String value = field.equals("id") ? token.userId : field.equals("name") ? ParseFacebookUtils.NAME
                        : field.equals("email") ? ParseFacebookUtils.EMAIL : null;
                if (value != null) me.put(field, value);
            }
            object = new JSONObject(me);
            error = null;
        }
        JSONObject answer = object;
        GraphResponse response = new GraphResponse(error);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, response));
    }
}
