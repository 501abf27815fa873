/*
 * Represents one recorded catch as a Parse object. Each field lives in the object's key-value
 * store under one of the FIELD_ key constants, so every getter and setter is a thin read or write
 * of one key. Numeric getters go through Parse's getInt and getDouble, which return 0 for a
 * missing key; initEmpty's explicit defaults and isInTournament's test on the numeric tag both
 * depend on that. Links to a Tournament and a ColorReference are stored as object fields, and the
 * remove methods delete a key instead of writing a value into it.
 */
package com.velrero.models;

import android.content.Context;

import com.velrero.utility.UnitsUtils;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Date;

@ParseClassName("Catch")
public class Catch extends ParseObject implements Serializable {

    /**
     * Stored in the species, bait and fishing-technique fields by initEmpty. It differs from the 0
     * that getInt returns for a missing key, so a value set by initEmpty can be told apart from
     * one never written.
     */
    public static final int ENUM_DEFAULT_ID = -1;

    /**
     * Every accessor below reads and writes through one of these key strings, so changing a
     * constant's value changes which stored column that accessor uses.
     */
    public static final String OBJECT_NAME = "Catch";
    public static final String FIELD_objectId = "objectId";
    public static final String FIELD_createdAt = "createdAt";
    public static final String FIELD_updatedAt = "updatedAt";
    public static final String FIELD_weight = "weight";
    public static final String FIELD_length = "catchLength"; // parse-server refuses a column named "length"
    public static final String FIELD_airTemp = "airTemp";
    public static final String FIELD_waterTemp = "waterTemp";
    public static final String FIELD_species = "species";
    public static final String FIELD_bait = "bait";
    public static final String FIELD_fishingTech = "fishingTech";
    public static final String FIELD_released = "released";
    public static final String FIELD_isAutoRecordCatch = "isAutoRecordCatch";
    public static final String FIELD_isWeightAuto = "isWeightAuto";
    public static final String FIELD_waterway = "waterway";
    public static final String FIELD_comment = "comment";
    public static final String FIELD_catchDate = "catchDate";
    public static final String FIELD_photo = "photo";
    public static final String FIELD_location = "location";
    public static final String FIELD_user = "user";
    public static final String FIELD_tournamentRef = "tournamentRef";
    public static final String FIELD_colorTagRef = "colorTagRef";
    public static final String FIELD_numericTag = "numericTag";
    public static final String FIELD_catchNo = "catchNo";
    public static final String FIELD_localURL = "localURL";
    public static final String FIELD_localId = "localId";

    /**
     * Parse needs a public no-argument constructor for ParseObject subclasses. It leaves every
     * field unset.
     */
    public Catch(){
        super();
    }

    /**
     * Gives a new catch its starting values: the current time, zero for all four measurements,
     * ENUM_DEFAULT_ID for the three choice fields, and released false. Tags, tournament, waterway,
     * comment, photo, location and user stay unset, so their getters return 0 or null until they
     * are set.
     */
    public void initEmpty(){
        this.setCatchDate(new Date());
        this.setWeight(0);
        this.setLength(0);
        this.setAirTemp(0);
        this.setWaterTemp(0);
        this.setSpecies(ENUM_DEFAULT_ID);
        this.setBait(ENUM_DEFAULT_ID);
        this.setFishingTecht(ENUM_DEFAULT_ID);
        this.setReleased(false);
    }

    public double getWeight() {
        return getDouble(FIELD_weight);
    }

    /**
     * Builds display text for the weight. The stored value goes through convertWeightFromBaseUnits
     * for unitType and is rounded to a string by roundValueToString. It is then joined with a
     * space to the short unit label that context resolves from a string resource id, so context
     * must not be null.
     */
    public String getWeight_forShow(int unitType, Context context){
        return UnitsUtils.roundValueToString(UnitsUtils.convertWeightFromBaseUnits(this.getDouble(FIELD_weight), unitType))
                + " " + context.getString(UnitsUtils.getUnitWeightShortText(unitType));
    }

    public void setWeight(double weight) {
        put(FIELD_weight, weight);
    }

    public double getLength() {
        return getDouble(FIELD_length);
    }

    public void setLength(double length) {
        put(FIELD_length, length);
    }

    public double getAirTemp() {
        return getDouble(FIELD_airTemp);
    }

    public void setAirTemp(double airTemp) {
        put(FIELD_airTemp, airTemp);
    }

    public double getWaterTemp() {
        return getDouble(FIELD_waterTemp);
    }

    public void setWaterTemp(double waterTemp) {
        put(FIELD_waterTemp, waterTemp);
    }

    public int getSpecies() {
        return getInt(FIELD_species);
    }

    public void setSpecies(int species) {
        put(FIELD_species, species);
    }

    public int getBait() {
        return getInt(FIELD_bait);
    }

    public void setBait(int bait) {
        put(FIELD_bait, bait);
    }

    public int getFishingTecht() {
        return getInt(FIELD_fishingTech);
    }

    public void setFishingTecht(int fishingTecht) {
        put(FIELD_fishingTech, fishingTecht);
    }

    public boolean isReleased() {
        return getBoolean(FIELD_released);
    }

    public void setReleased(boolean released) {
        put(FIELD_released, released);
    }

    public boolean isAutoRecordCatch() {
        return getBoolean(FIELD_isAutoRecordCatch);
    }

    public void setAutoRecordCatch(boolean autoRecordCatch) {
        put(FIELD_isAutoRecordCatch, autoRecordCatch);
    }

    public boolean isWeightAuto() {
        return getBoolean(FIELD_isWeightAuto);
    }

    public void setWeightAuto(boolean weightAuto) {
        put(FIELD_isWeightAuto, weightAuto);
    }

    public String getWaterway() {
        return getString(FIELD_waterway);
    }

    public void setWaterway(String waterway) {
        put(FIELD_waterway, waterway);
    }

    public String getComment() {
        return getString(FIELD_comment);
    }

    public void setComment(String comment) {
        put(FIELD_comment, comment);
    }

    public Date getCatchDate() {
        return getDate(FIELD_catchDate);
    }

    public void setCatchDate(Date catchDate) {
        put(FIELD_catchDate, catchDate);
    }

    public ParseFile getPhoto() {
        return getParseFile(FIELD_photo);
    }

    public void setPhoto(ParseFile photo) {
        put(FIELD_photo, photo);
    }

    /**
     * Deletes the photo key instead of storing null, so getPhoto returns null afterwards and the
     * key is dropped from the object when it is next saved.
     */
    public void removePhoto(){
        remove(FIELD_photo);
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint(FIELD_location);
    }

    public void setLocation(ParseGeoPoint location) {
        put(FIELD_location, location);
    }

    public ParseUser getUser() {
        return getParseUser(FIELD_user);
    }

    public void setUser(ParseUser user) {
        put(FIELD_user, user);
    }

    /**
     * Casts the raw stored value. An unset key gives null, which casts without error, while a
     * stored value of any other type would throw ClassCastException.
     */
    public Tournament getTournamentRef() {
        return (Tournament)get(FIELD_tournamentRef);
    }

    public void setTournamentRef(Tournament tournamentRef) {
        put(FIELD_tournamentRef, tournamentRef);
    }

    public void removeTournamentRef(){
        remove(FIELD_tournamentRef);
    }

    public ColorReference getColorTagRef() {
        return (ColorReference)this.get(FIELD_colorTagRef);
    }

    public void setColorTagRef(ColorReference colorTagRef) {
        put(FIELD_colorTagRef, colorTagRef);
    }

    public void removeColorTagRef(){
        remove(FIELD_colorTagRef);
    }

    public int getNumericTag() {
        return getInt(FIELD_numericTag);
    }

    public void setNumericTag(int numericTag) {
        put(FIELD_numericTag, numericTag);
    }

    /**
     * After removal getNumericTag reads 0, which isInTournament treats as having no numeric tag.
     */
    public void removeNumericTag(){
        remove(FIELD_numericTag);
    }

    public int getCatchNo() {
        return getInt(FIELD_catchNo);
    }

    public void setCatchNo(int catchNo) {
        put(FIELD_catchNo, catchNo);
    }

    public void removeCatchNo(){
        remove(FIELD_catchNo);
    }

    /**
     * True when any of three tournament links is present. numericTag is tested against 0 because
     * getInt returns 0 for a missing key. After removeNumericTag, or with a tag stored as 0, only
     * the color or tournament reference can make the result true.
     */
    public boolean isInTournament(){
        return (getNumericTag() != 0 || getColorTagRef() != null || this.getTournamentRef() != null);
    }

    public String getLocalUrl() {
        return getString(FIELD_localURL);
    }

    public void setLocalUrl(String localURL) {
        put(FIELD_localURL, localURL);
    }

    public void removeLocalUrl(){
        remove(FIELD_localURL);
    }

    public String getLocalId() {
        return getString(FIELD_localId);
    }

    public void setLocalId(String localId) {
        put(FIELD_localId, localId);
    }

    /**
     * Prints every stored field plus the derived inTournament flag. The user, tournament and color
     * references appear through their own toString, or as null when unset.
     */
    @Override
    public String toString() {
        return "Catch{" +
                "weight=" + getWeight() +
                ", length=" + getLength() +
                ", airTemp=" + getAirTemp() +
                ", waterTemp=" + getWaterTemp() +
                ", species=" + getSpecies() +
                ", bait=" + getBait() +
                ", fishingTecht=" + getFishingTecht() +
                ", released=" + isReleased() +
                ", autoRecordCatch=" + isAutoRecordCatch() +
                ", weightAuto=" + isWeightAuto() +
                ", waterway='" + getWaterway() + '\'' +
                ", comment='" + getComment() + '\'' +
                ", catchDate=" + getCatchDate() +
                ", photo=" + getPhoto() +
                ", location=" + getLocation() +
                ", user=" + getUser() +
                ", tournamentRef=" + getTournamentRef() +
                ", colorTagRef=" + getColorTagRef() +
                ", numericTag=" + getNumericTag() +
                ", catchNo=" + getCatchNo() +
                ", inTournament=" + isInTournament() +
                '}';
    }
}
