/*
 * Static helpers that read account, hardware, identity and process data from Android system
 * services, plus an email format check. Every method that takes a Context throws
 * IllegalArgumentException when it is null. The email lookup and the email check both match
 * against Patterns.EMAIL_ADDRESS.
 */
package com.velrero.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DeviceUtils {
    
    /**
     * Get email online user
     * 
     * @param context
     *            application context
     * @return user email
     */
    public static String getEmail(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        AccountManager accountManager = AccountManager.get(context);
        
        Pattern emailRegExp = Patterns.EMAIL_ADDRESS;
        
        String email = null;
        // The first Google account wins when its name is an email address. Otherwise every account
        // is scanned and the first name that matches is returned, or null when none does.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        
        // accounts[0] is read only when the array is non-empty, and its name is tested only when
        // it is not empty.
        if (accounts.length > 0 && !TextUtils.isEmpty(accounts[0].name)) {
            if (emailRegExp.matcher(accounts[0].name).matches()) {
                email = accounts[0].name;
                return email;
            }
        }
        
        accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailRegExp.matcher(account.name).matches()) {
                email = account.name;
                break;
            }
        }
        
        return email;
    }
    
    /**
     * Get if device supports camera
     * 
     * @param context
     *            application context
     * @return support or not
     */
    public static boolean isThereCamera(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    /**
     * Get device android ID
     * 
     * @param context
     *            application context
     * @return android ID
     */
    public static String getAndroidId(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        // Sources are tried in order: the ANDROID_ID secure setting, then the telephony device ID,
        // then a random UUID. Any RuntimeException from the telephony lookup moves straight on to
        // the UUID.
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        if (androidId == null) {
            try {
                TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                androidId = tMgr.getDeviceId();
            } catch (RuntimeException e) {
                // fall back to a random ID below
            }
            if (androidId == null) {
                // The UUID is not stored, so each call that reaches this line returns a different
                // ID.
                androidId = UUID.randomUUID().toString();
            }
        }
        
        return androidId;
    }
    
    /**
     * Get true if the current process is in foreground state
     * 
     * @param context
     *            application context
     * @return true or false
     */
    public static boolean isAppOnForeground(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is reported as not in the foreground.
        if (appProcesses == null) {
            return isOnForeground;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process with foreground importance whose name equals the package name counts,
            // so a process named with a suffix such as "pkg:remote" does not match.
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(packageName)) {
                    isOnForeground = true;
                    break;
                }
            }
        }
        
        return isOnForeground;
    }
    
    /**
     * Get email string valid or not
     * 
     * @param email
     *            email string
     * @return email valid or not
     */
    public static boolean isValidEmail(final String email) {
        boolean isValid = false;
        
        // Null or empty input returns false before the pattern is applied.
        if (TextUtils.isEmpty(email)) {
            return isValid;
        }
        
        Pattern emailRegExp = Patterns.EMAIL_ADDRESS;
        isValid = emailRegExp.matcher(email).matches();
        
        return isValid;
    }
    
}
