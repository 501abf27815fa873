/*
 * Builds the app's folder under external storage, /Android/data/<package name>, and an
 * instagram_temp subfolder inside it, creating each on request. getInstagramTemp goes through
 * getRoot. clearInstagramTempFolder deletes the temp folder itself along with its contents, so the
 * next getInstagramTemp call creates it again.
 */
package com.velrero.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Class contains all helper functions for operations with file system
 * 
 * 
 */
public final class FileUtils {
    private static final String APP_PATH = "/Android/data/";
    
    private static final String PHOTO_EXT = ".jpg";
    
    private static final String TAG = FileUtils.class.getSimpleName();
    
    private static final String INSTAGRAM_TEMP_FOLDER_NAME = "/instagram_temp/";
    
    /**
     * Get application root folder
     * 
     * @param context
     *            application context
     * @return root directory
     */
    public static File getRoot(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // The package name is read from the application context, so any Context of the app yields
        // the same path.
        File root = new File(Environment.getExternalStorageDirectory(), APP_PATH + context.getApplicationContext()
                        .getPackageName());
        
        if (!root.exists()) {
            root.mkdirs();
        }
        
        return root;
    }
    
    /**
     * Get application instagram temp folder
     * 
     * @param context
     *            application context
     * @return instagram temp directory
     */
    public static File getInstagramTemp(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // INSTAGRAM_TEMP_FOLDER_NAME has a slash at both ends, so the path ends with a separator
        // after instagram_temp.
        File description = new File(FileUtils.getRoot(context).getAbsolutePath() + INSTAGRAM_TEMP_FOLDER_NAME);
        if (!description.exists()) {
            description.mkdirs();
        }
        
        return description;
    }
    
    public static void deleteFilesOrFolders(File fileOrDirectory) {
        // Children are deleted depth first because File.delete does not remove a directory that
        // still has entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFilesOrFolders(child);
            }
        }
        
        fileOrDirectory.delete();
    }
    
    public static void clearInstagramTempFolder(Context context) {
        File instagramTempFolder = getInstagramTemp(context);
        deleteFilesOrFolders(instagramTempFolder);
    }
    
}
