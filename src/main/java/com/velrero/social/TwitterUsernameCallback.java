/*
 * Receives a Twitter display name, possibly null, or a failure signal.
 */
package com.velrero.social;

public interface TwitterUsernameCallback {
    void onResponse(String name);
    void onError();
}
