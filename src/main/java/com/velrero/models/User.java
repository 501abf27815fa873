package com.velrero.models;

import com.parse.ParseClassName;
import com.parse.ParseUser;

/**
 * Parse "_User" with the display name the app shows.
 */
@ParseClassName("_User")
public class User extends ParseUser {

    public static final String FIELD_name = "name";

    public String getName() {
        return getString(FIELD_name);
    }

    public void setName(String name) {
        this.put(FIELD_name, name);
    }

    public static void logOut() {
        ParseUser.logOut();
    }
}
