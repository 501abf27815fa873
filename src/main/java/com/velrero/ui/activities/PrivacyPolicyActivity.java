package com.velrero.ui.activities;

import com.velrero.R;

/**
 * Shows the privacy policy under a title bar with a back button.
 */
public class PrivacyPolicyActivity extends TermAndConditionsActivity {

    @Override
    protected int getTitleResId() {
        return R.string.privacy_policy;
    }

    @Override
    protected int getTextResId() {
        return R.string.privacy_policy_text;
    }
}
