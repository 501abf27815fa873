// Stand-in for Twitter Kit's TweetComposer: no Twitter app or server is here; the Builder's intent
// is a plain text/plain ACTION_SEND carrying the tweet text.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public final class TweetComposer {
    public static final class Builder {
        private String text;

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
    }
}
