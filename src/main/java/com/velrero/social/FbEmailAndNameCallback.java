/*
 * Receives the Facebook email and name, either possibly null, or an error.
 */
package com.velrero.social;

public interface FbEmailAndNameCallback {
    void onResponse(String email, String name);
    void onError();
}
