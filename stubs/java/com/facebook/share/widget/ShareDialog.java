// Stand-in for Facebook's ShareDialog: no Facebook app or server is here; show() starts a plain
// text/plain ACTION_SEND with the title as subject and title, description and link as text.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        for (Object part : new Object[]{content.contentTitle, content.contentDescription, content.contentUrl}) {
            if (part != null) text.append(text.length() > 0 ? "\n" : "").append(part);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.contentTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(intent);
    }
}
