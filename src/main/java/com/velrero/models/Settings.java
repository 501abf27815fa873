/*
 * Holds one user's app preferences as a Parse object: units for weight, length and temperature,
 * location sharing, auto logging, and live-well limit and tag type. Unit choices are stored as the
 * small integer codes declared here, and getUnitsWeightShortText maps the weight code to a string
 * resource. setUser also replaces the object's ACL with one built for that user, so setting the
 * owner and restricting access happen in one call.
 */
package com.velrero.models;

import com.velrero.R;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Settings")
public class Settings extends ParseObject {

    public static final String OBJECT_NAME = "Settings";
    public static final String FIELD_createdAt = "createdAt";
    public static final String FIELD_updatedAt = "updatedAt";
    public static final String FIELD_uomWeight = "uomWeight";
    public static final String FIELD_uomLength = "uomLength";
    public static final String FIELD_uomTemperature = "uomTemperature";
    public static final String FIELD_shareLocation = "shareLocation";
    public static final String FIELD_liveWellLimit = "liveWellLimit";
    public static final String FIELD_liveWellTagType = "liveWellTagType";
    public static final String FIELD_autoLog = "autoLog";
    public static final String FIELD_user = "user";

    /**
     * Codes for liveWellTagType. A value that was never set reads as 0, which matches neither
     * code.
     */
    public static final int LIVE_WELL_TAG_TYPE_COLOR = 1;
    public static final int LIVE_WELL_TAG_TYPE_NUMBER = 2;

    /**
     * Within each unit group the BASE_UNIT constant equals that group's code 0, which is
     * kilograms, centimetres or Celsius.
     */
    public static final int UNIT_WEIGHT_KGS = 0;
    public static final int UNIT_WEIGHT_LBS = 1;
    public static final int BASE_UNIT_WEIGHT_ID = UNIT_WEIGHT_KGS;

    public static final int UNIT_LENGTH_CM = 0;
    public static final int UNIT_LENGTH_IN = 1;
    public static final int BASE_UNIT_LENGTH_ID = UNIT_LENGTH_CM;

    public static final int UNIT_TEMPERATURE_C = 0;
    public static final int UNIT_TEMPERATURE_F = 1;
    public static final int BASE_UNIT_TEMPERATURE_ID = UNIT_TEMPERATURE_C;

    public Settings(){
        super();
    }

    /**
     * Chooses pounds, inches and Fahrenheit and turns location sharing and auto logging on.
     * liveWellLimit and liveWellTagType are left unset, so they read as 0.
     */
    public void initForDefault(){
        this.setUomWeight(UNIT_WEIGHT_LBS);
        this.setUomLength(UNIT_LENGTH_IN);
        this.setUomTemperature(UNIT_TEMPERATURE_F);
        this.setShareLocation(true);
        this.setAutoLog(true);
    }

    public int getUomWeight() {
        return getInt(FIELD_uomWeight);
    }

    public void setUomWeight(int uomWeight) {
        this.put(FIELD_uomWeight, uomWeight);
    }

    public int getUomLength() {
        return getInt(FIELD_uomLength);
    }

    public void setUomLength(int uomLength) {
        this.put(FIELD_uomLength, uomLength);
    }

    public int getUomTemperature() {
        return getInt(FIELD_uomTemperature);
    }

    public void setUomTemperature(int uomTemperature) {
        this.put(FIELD_uomTemperature, uomTemperature);
    }

    public boolean isShareLocation() {
        return getBoolean(FIELD_shareLocation);
    }

    public void setShareLocation(boolean shareLocation) {
        this.put(FIELD_shareLocation, shareLocation);
    }

    public int getLiveWellLimit() {
        return getInt(FIELD_liveWellLimit);
    }

    public void setLiveWellLimit(int liveWellLimit) {
        this.put(FIELD_liveWellLimit, liveWellLimit);
    }

    public int getLiveWellTagType() {
        return getInt(FIELD_liveWellTagType);
    }

    public void setLiveWellTagType(int liveWellTagType) {
        this.put(FIELD_liveWellTagType, liveWellTagType);
    }

    public boolean isAutoLog() {
        return getBoolean(FIELD_autoLog);
    }

    public void setAutoLog(boolean autoLog) {
        this.put(FIELD_autoLog, autoLog);
    }

    public ParseUser getUser() {
        return getParseUser(FIELD_user);
    }

    public void setUser(ParseUser user) {
        // ParseACL(user) grants read and write access to that user alone, and setACL replaces any
        // earlier ACL. Calling setUser again therefore moves access to the new user.
        ParseACL acl = new ParseACL(user);
        this.setACL(acl);

        this.put(FIELD_user, user);
    }

    /**
     * Returns a string resource id, not text. The kilogram label is preset, so any code other than
     * 0 or 1 falls back to it; a code of 2, for example, returns units_kilogram_short.
     */
    public int getUnitsWeightShortText(){
        int unitsUOMWeightResource = R.string.units_kilogram_short;
        switch (this.getUomWeight()){
            case Settings.UNIT_WEIGHT_KGS:
                unitsUOMWeightResource = R.string.units_kilogram_short;
                break;
            case Settings.UNIT_WEIGHT_LBS:
                unitsUOMWeightResource = R.string.units_pound_short;
                break;
        }
        return unitsUOMWeightResource;
    }
}
