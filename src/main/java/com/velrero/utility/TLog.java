package com.velrero.utility;

import android.util.Log;

/**
 * Class for debug and logs
 * 
 */

public final class TLog {
    
    private static final String APP_PREFIX = "VelreRo_";
    
    /**
     * Make private constructor, that TLog object can not be created
     */
    private TLog() {
    }
    
    /**
     * Logging is switched off
     * 
     * @return whether logging is enabled
     */
    private static boolean isEnabled() {
        // This always returns false, so every method here is a no-op and android.util.Log is never
        // called.
        return false;
    }
    
    /**
     * Log for high priority info messages (show into the console)
     * 
     * @param tag
     *            tag for action in some class
     * @param infoMessage
     */
    public static void i(final String tag, final String infoMessage) {
        if (isEnabled()) {
            // Tags get the app prefix, e.g. "VelreRo_" + "MainActivity".
            Log.i(APP_PREFIX + tag, infoMessage);
        }
    }
    
    /**
     * The tag is the simple class name, which is empty for anonymous classes.
     */
    public static <T> void i(final Class<T> someClass, final String infoMessage) {
        String tag = someClass.getSimpleName();
        i(tag, infoMessage);
    }
    
    /**
     * The object must be non-null; getClass runs even while logging is off.
     */
    public static void i(final Object object, final String infoMessage) {
        String tag = object.getClass().getSimpleName();
        i(tag, infoMessage);
    }
    
    /**
     * Log for debug messages (show into the console)
     * 
     * @param tag
     *            tag for action in some class
     * @param debugMessage
     */
    public static void d(final String tag, final String debugMessage) {
        if (isEnabled()) {
            Log.d(APP_PREFIX + tag, debugMessage);
        }
    }
    
    public static <T> void d(final Class<T> someClass, final String debugMessage) {
        String tag = someClass.getSimpleName();
        
        d(tag, debugMessage);
    }
    
    /**
     * The tag comes from the runtime class, so a subclass instance logs under the subclass name.
     */
    public static void d(final Object object, final String debugMessage) {
        String tag = object.getClass().getSimpleName();
        d(tag, debugMessage);
    }
    
    /**
     * Log for warnings messages (show into the console)
     * 
     * @param tag
     *            tag for action in some class
     * @param warnMessage
     */
    public static void w(final String tag, final String warnMessage) {
        if (isEnabled()) {
            Log.w(APP_PREFIX + tag, warnMessage);
        }
    }
    
    public static <T> void w(final Class<T> someClass, final String warnMessage) {
        String tag = someClass.getSimpleName();
        w(tag, warnMessage);
    }
    
    public static void w(final Object object, final String warnMessage) {
        String tag = object.getClass().getSimpleName();
        w(tag, warnMessage);
    }
    
    /**
     * Log for errors messages (show into the console)
     * 
     * @param tag
     *            tag for action in some class
     * @param errorMessage
     */
    public static void e(final String tag, final String errorMessage) {
        if (isEnabled()) {
            Log.e(APP_PREFIX + tag, errorMessage);
        }
    }
    
    public static <T> void e(final Class<T> someClass, final String errorMessage) {
        String tag = someClass.getSimpleName();
        e(tag, errorMessage);
    }
    
    public static void e(final Object object, final String errorMessage) {
        String tag = object.getClass().getSimpleName();
        e(tag, errorMessage);
    }
    
}
