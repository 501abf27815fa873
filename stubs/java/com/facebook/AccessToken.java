// Stand-in for Facebook's AccessToken: there is no Facebook login here; ParseFacebookUtils sets the
// stand-in account's token once it has signed that account in on the Parse server.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;
    public final String token;
    public final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
