/*
 * Fills a shared text-page layout with a title and a body taken from two overridable resource
 * getters, so a subclass such as the privacy policy screen only supplies different string ids. The
 * back button behaves like the system back.
 */
package com.velrero.ui.activities;

import android.os.Bundle;

import com.velrero.R;
import com.velrero.ui.twidgets.TTextView;

/**
 * Shows the terms and conditions under a title bar with a back button.
 */
public class TermAndConditionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        ((TTextView) findViewById(R.id.titleText)).setText(getTitleResId());
        ((TTextView) findViewById(R.id.text)).setText(getTextResId());
    }

    protected int getTitleResId() {
        return R.string.terms_and_conditions;
    }

    protected int getTextResId() {
        return R.string.terms_and_conditions_text;
    }
}
