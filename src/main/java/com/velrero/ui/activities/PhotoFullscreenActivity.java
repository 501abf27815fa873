package com.velrero.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrero.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows a single image from a URL or file path extra, without a title bar, status bar or navigation bar.
 */
public class PhotoFullscreenActivity extends AppCompatActivity {

    public static final String PHOTO_URL = "PHOTO_URL";

    /**
     * Passes the URL as the PHOTO_URL extra that onCreate reads back.
     */
    public static void show(Context context, String photoUrl) {
        Intent intent = new Intent(context, PhotoFullscreenActivity.class);
        intent.putExtra(PHOTO_URL, photoUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The system clears the hidden navigation flag on the first touch, so the bars can come
        // back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_fullscreen);
        findViewById(R.id.ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button behaves the same as pressing back.
                onBackPressed();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.iv_photo);
        // A photo picked in this session or saved offline comes as a plain file path, which Picasso
        // cannot load as a URL.
        String photo = getIntent().getStringExtra(PHOTO_URL);
        (photo.startsWith("/") ? Picasso.with(this).load(new File(photo)) : Picasso.with(this).load(photo)).into(imageView);
    }
}
