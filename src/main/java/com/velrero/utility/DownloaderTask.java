/*
 * Copies the bytes at a URL into a local file on a background thread and reports the outcome on
 * the UI thread. doInBackground returns the target path on success and null on any failure.
 * onPostExecute turns that into onSucess or onError.
 */
package com.velrero.utility;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a URL into a file; the listener gets the file's path, or onError.
 */
public class DownloaderTask extends AsyncTask<Void, Void, String> {

    public interface OnDownloadListener {
        void onSucess(String path);

        void onError();
    }

    private final String mTargetFile;
    private final String mUrl;
    private final OnDownloadListener mListener;

    public DownloaderTask(Context context, String targetFile, String url, OnDownloadListener listener) {
        mTargetFile = targetFile;
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Both streams are closed by try-with-resources, even on failure; an existing file at the
        // target is truncated and overwritten.
        try (InputStream in = new URL(mUrl).openStream(); OutputStream out = new FileOutputStream(mTargetFile)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return mTargetFile;
        } catch (Exception e) {
            TLog.e(this, "download error " + e.getMessage());
            // Any exception, including a malformed URL or an I/O error mid-copy, is logged and
            // mapped to null, which the listener sees as onError.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            mListener.onError();
        } else {
            mListener.onSucess(path);
        }
    }
}
