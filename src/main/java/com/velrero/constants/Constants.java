/*
 * Holds application-wide settings: service credentials, a BLE service switch, a five-minute update
 * buffer, live well defaults, photo size limits and a pie chart slice cap, plus a builder for
 * static map image URLs.
 */
package com.velrero.constants;

public class Constants {

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public static final String GOOGLE_ANDROID_KEY = "YOUR_GOOGLE_ANDROID_KEY";

    public static final boolean ENABLE_BLE_SERVICE = true;

    public static final String PARSE_DEV_APPLICATION_ID = "YOUR_PARSE_DEV_APPLICATION_ID";
    public static final String PARSE_DEV_CLIENT_KEY = "YOUR_PARSE_DEV_CLIENT_KEY";

    public static final String PARSE_PRODUCT_APPLICATION_ID = "YOUR_PARSE_PRODUCT_APPLICATION_ID";
    public static final String PARSE_PRODUCT_CLIENT_KEY = "YOUR_PARSE_PRODUCT_CLIENT_KEY";

    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    public static final long PARSE_TIME_UPDATE_BUFFER = 5 * 60 * 1000;

    public static final int DEFAULT_LIVE_WELL_LIMIT = 5;
    public static final int DEFAULT_LIVE_WELL_TAG_TYPE_COLOR = 1;

    public static final int MAX_PHOTO_WIDTH = 800;
    public static final int MAX_PHOTO_HEIGHT = 800;
    public static final int MAX_PHOTO_QUALITY = 80;
    public static final String DEFAULT_PHOTO_NAME = "photo.jpg";
    public static final int MAX_NUMBER_SLICE_ON_PIE_CHART = 8;

    /**
     * Coordinates go in as Java prints doubles, e.g. 41.0 and -87.5 give center=41.0,-87.5,
     * followed by zoom 15, a 500x500 size, GOOGLE_ANDROID_KEY and terrain type; no range check is
     * made here.
     */
    public static String getStaticMapUrl(double lat, double lng) {
        return "http://maps.google.com/maps/api/staticmap?"
                   + "center="
                   + String.valueOf(lat)
                   + ","
                   + String.valueOf(lng)
                   + "&"
                   + "zoom=15&size=500x500&sensor=true&key="
                   + Constants.GOOGLE_ANDROID_KEY
                   + "&maptype=terrain";
    }
}
