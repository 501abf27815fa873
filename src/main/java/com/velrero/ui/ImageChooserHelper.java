/*
 * Drives picking a photo: startChooseImage shows a dialog offering camera, gallery and, when a URL
 * is given, a full-size view. The calling activity later receives the result and passes it to
 * onActivityResult, which turns it into a file path or null. The camera flow writes to
 * Pictures/connect-scale/<photoName>.jpg in public external storage, and onActivityResult rebuilds
 * that path from photoName, so both calls need the same name. Each found image is broadcast to the
 * media scanner so it appears in gallery apps.
 */
package com.velrero.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velrero.ui.activities.PhotoFullscreenActivity;
import com.velrero.ui.dialogs.ImageChooserDialog;
import com.velrero.utility.TLog;

import java.io.File;

public class ImageChooserHelper {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * differ from any other codes the calling activity uses.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 101;
    public static final int REQUEST_CODE_TAKE_GALLERY = 102;
    public static final int REQUEST_CODE_IMAGE_CHOOSER = 103;
    /**
     * Both path builders resolve this as a subfolder of Pictures: with photoName "p1" each gives
     * .../Pictures/connect-scale/p1.jpg.
     */
    private static final String FOLDER_NAME = "/connect-scale";
    private static final String FILE_EXTENSION = ".jpg";

    /**
     * A null URL leaves the dialog without the full-size option.
     */
    public static void startChooseImage(final Activity activity, final String photoName){
        startChooseImage(activity, null, photoName);
    }

    /**
     * On API 23 and later without write-storage permission, this only requests the permission
     * (request code 0) and returns without showing the dialog, so the caller must call again once
     * it is granted. Any non-empty photoUrl enables the full-size choice, which opens
     * PhotoFullscreenActivity with that URL.
     */
    public static void startChooseImage(final Activity activity, final String photoUrl, final String photoName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStorage = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStorage == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return;
            }
        }
        boolean isFullSizeAvailable = !TextUtils.isEmpty(photoUrl);
        final ImageChooserDialog chooserDialog = new ImageChooserDialog(activity, isFullSizeAvailable,
                new ImageChooserDialog.ImageChooserListener() {
                    @Override
                    public void onTakePhoto() {
                        // This photoName names the output file, and onActivityResult must receive
                        // the same name to find it.
                        startCamera(activity, photoName);
                    }

                    @Override
                    public void onGallery() {
                        startGallery(activity);
                    }

                    @Override
                    public void onFullSize() {
                        PhotoFullscreenActivity.show(activity, photoUrl);
                    }
                });
        chooserDialog.show();
    }

    /**
     * Starts the camera only if some app handles ACTION_IMAGE_CAPTURE and the target folder exists
     * or can be created; otherwise it returns with no activity started and no error. The camera
     * app writes the image to the file URI given as EXTRA_OUTPUT, so onActivityResult looks for
     * that file rather than reading the result intent.
     */
    private static void startCamera(Activity activity, String photoName) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = getFileToTakePhoto(activity, photoName);
            // Continue only if the File was successfully created
            if (photoFile != null) {
                TLog.d(ImageChooserHelper.class, "start camera path " + photoFile.getAbsolutePath());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                activity.startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * The content URI this pick returns is resolved to a file path in onActivityResult.
     */
    private static void startGallery(Activity activity) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Ensure that there's a gallery activity to handle the intent
        if (galleryIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(galleryIntent, REQUEST_CODE_TAKE_GALLERY);
        }
    }

    /**
     * Opens a system chooser over apps that answer ACTION_GET_CONTENT for any image type; results
     * under REQUEST_CODE_IMAGE_CHOOSER yield a null path in onActivityResult.
     */
    private static void startImageChooser(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_IMAGE_CHOOSER);
        }
    }

    /**
     * Returns the target file, which need not exist yet; null means the folder was missing and
     * could not be created.
     */
    private static File getFileToTakePhoto(Activity activity, String photoName) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        // exists() is checked first because mkdirs also returns false for a folder that already
        // exists, which must not count as a failure.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        return new File(mediaStorageDir.getAbsolutePath() + "/" + photoName + FILE_EXTENSION);
    }

    /**
     * Rebuilds the camera output path without touching the file system, for checking after the
     * camera returns.
     */
    private static File getPhotoFile(Activity activity, String photoName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FOLDER_NAME + "/" + photoName + FILE_EXTENSION);
    }

    /**
     * Maps an activity result to an image path, or null. resultCode is only logged; the camera
     * branch decides by whether the output file exists, so a capture that wrote no file gives
     * null. In the gallery branch, any exception, including one from null data, is caught and
     * gives null.
     */
    public static String onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, String photoName) {
        String path = null;
        // получение изображения
        TLog.e(ImageChooserHelper.class, "resultCode = "+resultCode);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                File photoFile = getPhotoFile(activity, photoName);
                TLog.e(ImageChooserHelper.class, "photoFile = "+photoFile);
                if (photoFile.exists()) {
                    path = photoFile.getAbsolutePath();
                    updateGallery(activity, photoFile);
                }
                break;
            case REQUEST_CODE_TAKE_GALLERY:
                try {
                    Uri selectedImage = data.getData();
                    // The DATA column holds a MediaStore image's absolute path. When a provider
                    // leaves it out or null, getString or new File throws, and the catch leaves
                    // path null.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = activity.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                    if(cursor != null) {
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            path = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        updateGallery(activity, new File(path));
                    }
                } catch (Exception e){
                    TLog.e(ImageChooserHelper.class, "error get path from gallery "+e.getMessage());
                }
                break;
            case REQUEST_CODE_IMAGE_CHOOSER:
                break;
        }
        return path;
    }

    /**
     * Called for both camera and gallery results. sendBroadcast does not report back, so a failed
     * scan goes unnoticed here.
     */
    private static void updateGallery(Activity activity, File photoFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Make it available in the gallery
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photoFile);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        } else {
            // Older versions: rescan the whole external storage
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
}
