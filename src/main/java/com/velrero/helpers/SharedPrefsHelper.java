/*
 * Persists login and device state in private SharedPreferences named after the package. The email
 * is stored encrypted with EncryptionBase64 and the password only as a salted PBKDF2 hash. Several
 * settings are scoped per user by appending the decrypted email to their key, so the stored email
 * decides which user's values later reads and writes reach. All writes share one editor and are
 * applied asynchronously.
 */
package com.velrero.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.velrero.utility.EncryptionBase64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SharedPrefsHelper {

    /**
     * Stored values are found only under these exact strings, so changing one leaves earlier data
     * unreadable.
     */
    private static final String KEY_LAST_TIME_UPDATE = "ksrtdhdtykjcvfd";
    private static final String KEY_LAST_EMAIL = "ksjdhdfgkjshfd";
    private static final String KEY_PASSWORD = "kshdhdfekjstfd";
    private static final String KEY_IS_FIRST_START = "qyuroedpkghthtd";
    private static final String KEY_LAST_BLE_DEVICE_ADDRESS = "qwtyhhdtymnghtd";
    private static final String KEY_LAST_BLE_DEVICE_NAME = "ywdygherybvghtq";
    private static final String KEY_AUTO_BLE_DISABLE_TIME = "qyuroeoritnbczq";
    private static final String KEY_IS_TOURNAMENT_CLEANED = "sdfsdfsdfvbcmdsf";
	
	private static final String LOGIN_ENCRYPT = "YOUR_LOGIN_ENCRYPTION_KEY";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public SharedPrefsHelper(Context context) {
        mPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    private String makeUniqueKey(String sharedPreferenceKey) {
        return sharedPreferenceKey + getEmail();
    }
    
    /**
     * Changing the email moves every per-user key to the new suffix, and the values saved under
     * the old one stay behind.
     */
    public void putEmail(String email) {
    	email = new EncryptionBase64().encrypt(LOGIN_ENCRYPT, email);
        mEditor.putString(KEY_LAST_EMAIL, email).apply();
    }

    public String getEmail() {
    	String email = mPrefs.getString(KEY_LAST_EMAIL, null);
        // A missing or empty stored value, or one that decrypts to empty text, comes back as null.
        if(!TextUtils.isEmpty(email))
        {
        	email = new EncryptionBase64().decrypt(LOGIN_ENCRYPT, email);
        	if(TextUtils.isEmpty(email))
        	{
        		email = null;
        	}
        }
        else
        {
        	email = null;
        }
        return email;
    }

    /**
     * Keeps only a salted one-way hash, so the password cannot be read back from the prefs.
     */
    public void putPassword(String password) {
        // A fresh 16-byte salt on each call makes the same password store different text each
        // time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Stored as salt:hash in Base64 without line breaks; the Base64 alphabet has no colon, so
        // the split in isPassword yields exactly two parts.
        mEditor.putString(KEY_PASSWORD, Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(hashPassword(password, salt), Base64.NO_WRAP)).apply();
    }

    public boolean isPassword(String password) {
        // With nothing stored, "" splits into one empty part, so the length check returns false.
        String[] saltAndHash = mPrefs.getString(KEY_PASSWORD, "").split(":");
        if (saltAndHash.length != 2) {
            return false;
        }
        byte[] hash = hashPassword(password, Base64.decode(saltAndHash[0], Base64.NO_WRAP));
        // isEqual compares the whole arrays in time that does not depend on where they first
        // differ.
        return MessageDigest.isEqual(hash, Base64.decode(saltAndHash[1], Base64.NO_WRAP));
    }

    private static byte[] hashPassword(String password, byte[] salt) {
        try {
            // 10000 iterations with a 256-bit key length yield a 32-byte hash; putPassword and
            // isPassword both rely on these settings.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }


    public void putLastTimeUpdate(long lastTimeUpdate) {
        mEditor.putLong(makeUniqueKey(KEY_LAST_TIME_UPDATE), lastTimeUpdate).apply();
    }

    public long getLastTimeUpdate() {
        return mPrefs.getLong(makeUniqueKey(KEY_LAST_TIME_UPDATE), 0L);
    }

    /**
     * The device address and name use fixed keys, so they are shared across users.
     */
    public void putLastBleDeviceAddress(String deviceAddress){
        mEditor.putString(KEY_LAST_BLE_DEVICE_ADDRESS,deviceAddress).apply();
    }

    public String getLastBleDeviceAddress(){
        return mPrefs.getString(KEY_LAST_BLE_DEVICE_ADDRESS,null);
    }

    public void putLastBleDeviceName(String name){
        mEditor.putString(KEY_LAST_BLE_DEVICE_NAME, name).apply();
    }

    public String getLastBleDeviceName(){
        return mPrefs.getString(KEY_LAST_BLE_DEVICE_NAME,null);
    }

    public void putIsFirstStart(boolean isFirstStart){
        mEditor.putBoolean(makeUniqueKey(KEY_IS_FIRST_START),isFirstStart).apply();
    }

    public boolean getIsFirstStart(){
        // Defaults to true until a value is stored for the current user.
        return mPrefs.getBoolean(makeUniqueKey(KEY_IS_FIRST_START), true);
    }

    public void putAutoBleDisableTime(int time){
        mEditor.putInt(makeUniqueKey(KEY_AUTO_BLE_DISABLE_TIME), time).apply();
    }

    public int getAutoBleDisableTime(){
        return mPrefs.getInt(makeUniqueKey(KEY_AUTO_BLE_DISABLE_TIME), 0);
    }

    public void putIsTournamentCleaned(boolean val){
        mEditor.putBoolean(makeUniqueKey(KEY_IS_TOURNAMENT_CLEANED), val).apply();
    }

    public boolean getIsTournamentCleaned(){
        return mPrefs.getBoolean(makeUniqueKey(KEY_IS_TOURNAMENT_CLEANED), false);
    }

    public void removeIsTournamentCleaned(){
        // After removal, the getter falls back to false.
        mEditor.remove(makeUniqueKey(KEY_IS_TOURNAMENT_CLEANED)).apply();
    }

}
