/*
 * Stores a tournament session as a Parse object: start and end dates, live-well limit and tag
 * type, catch counts, weight totals and the owner. Its state comes only from which dates are set:
 * neither date means not started, a start date alone means running, and both mean stopped. Each
 * weight statistic is stored as a double and formatted for display by converting it through
 * UnitsUtils into the requested unit and then rounding it.
 */
package com.velrero.models;

import android.content.Context;

import com.velrero.utility.UnitsUtils;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Tournament")
public class Tournament extends ParseObject {

    public static final String OBJECT_NAME = "Tournament";
    public static final String FIELD_objectId = "objectId";
    public static final String FIELD_startDate = "startDate";
    public static final String FIELD_endDate = "endDate";
    public static final String FIELD_liveWellLimit = "liveWellLimit";
    public static final String FIELD_liveWellTagType = "liveWellTagType";
    public static final String FIELD_totalCatches = "totalCatches";
    public static final String FIELD_culledCatches = "culledCatches";
    public static final String FIELD_liveWellWeight = "liveWellWeight";
    public static final String FIELD_culledWeight = "culledWeight";
    public static final String FIELD_totalWeight = "totalWeight";
    public static final String FIELD_averageWeight = "averageWeight";
    public static final String FIELD_user = "user";

    public Tournament() {
        super();
    }

    public Date getStartDate() {
        return getDate(FIELD_startDate);
    }

    public void setStartDate(Date startDate) {
        put(FIELD_startDate, startDate);
    }

    public Date getEndDate() {
        return getDate(FIELD_endDate);
    }

    public void setEndDate(Date endDate) {
        put(FIELD_endDate, endDate);
    }

    /**
     * Removing the end date turns a stopped tournament back into an active one, because isActive
     * checks only whether each date is present.
     */
    public void removeEndDate(){
        remove(FIELD_endDate);
    }

    public int getLiveWellLimit() {
        return getInt(FIELD_liveWellLimit);
    }

    public void setLiveWellLimit(int liveWellLimit) {
        put(FIELD_liveWellLimit, liveWellLimit);
    }

    public int getLiveWellTagType() {
        return getInt(FIELD_liveWellTagType);
    }

    public void setLiveWellTagType(int liveWellTagType) {
        put(FIELD_liveWellTagType, liveWellTagType);
    }

    public int getTotalCatches() {
        return getInt(FIELD_totalCatches);
    }

    public void setTotalCatches(int totalCatches) {
        put(FIELD_totalCatches, totalCatches);
    }

    public int getCulledCatches() {
        return getInt(FIELD_culledCatches);
    }

    public void setCulledCatches(int culledCatches) {
        put(FIELD_culledCatches, culledCatches);
    }

    public double getLiveWellWeight() {
        return getDouble(FIELD_liveWellWeight);
    }

    public void setLiveWellWeight(double liveWellWeight) {
        // A negative weight is clamped before storing, so -1.5 is stored as 0. The culled, total
        // and average weight setters store their values unchanged.
        if (liveWellWeight < 0) liveWellWeight = 0;
        put(FIELD_liveWellWeight, liveWellWeight);
    }

    /**
     * Converts the stored live-well weight with convertWeightFromBaseUnits for unitType, then
     * formats it with roundValueForStatistic. The culled, total and average variants below follow
     * the same path on their own keys.
     */
    public String getLiveWellWeight_forShowStatistic(int unitType, Context context){
        return UnitsUtils.roundValueForStatistic(UnitsUtils.convertWeightFromBaseUnits(this.getDouble(FIELD_liveWellWeight), unitType));
    }

    public double getCulledWeight() {
        return getDouble(FIELD_culledWeight);
    }

    public void setCulledWeight(double culledWeight) {
        put(FIELD_culledWeight, culledWeight);
    }

    public String getCulledWeight_forShowStatistic(int unitType, Context context){
        return UnitsUtils.roundValueForStatistic(UnitsUtils.convertWeightFromBaseUnits(this.getDouble(FIELD_culledWeight), unitType));
    }

    public double getTotalWeight() {
        return getDouble(FIELD_totalWeight);
    }

    public void setTotalWeight(double totalWeight) {
        put(FIELD_totalWeight, totalWeight);
    }

    public String getTotalWeight_forShowStatistic(int unitType, Context context){
        return UnitsUtils.roundValueForStatistic(UnitsUtils.convertWeightFromBaseUnits(this.getDouble(FIELD_totalWeight), unitType));
    }

    public double getAverageWeight() {
        return getDouble(FIELD_averageWeight);
    }

    public void setAverageWeight(double averageWeight) {
        put(FIELD_averageWeight, averageWeight);
    }

    public String getAverageWeight_forShowStatistic(int unitType, Context context){
        return UnitsUtils.roundValueForStatistic(UnitsUtils.convertWeightFromBaseUnits(this.getDouble(FIELD_averageWeight), unitType));
    }

    public ParseUser getUser() {
        return getParseUser(FIELD_user);
    }

    public void setUser(ParseUser user) {
        put(FIELD_user, user);
    }

    /**
     * True only when a start date exists and no end date is set. A tournament with an end date but
     * no start date satisfies none of the three state checks.
     */
    public boolean isActive(){
        return (this.getStartDate() != null && this.getEndDate() == null);
    }

    /**
     * Dates are checked only for presence, not order, so an end date earlier than the start date
     * still counts as stopped.
     */
    public boolean isStoped(){
        return (this.getStartDate() != null && this.getEndDate() != null);
    }

    public boolean isNewAndNotStarted(){
        return (this.getStartDate() == null && this.getEndDate() == null);
    }
}
