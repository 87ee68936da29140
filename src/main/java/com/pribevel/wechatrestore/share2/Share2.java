/*
 * Shares one file through Android's ACTION_SEND intent. A Builder collects the activity, MIME
 * type, file uri, chooser title and a flag that forces the system chooser. build() wraps them in a
 * Share2, and shareBySystem() turns them into an intent started from that activity.
 */
package com.pribevel.wechatrestore.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share2 {
    /**
     * The builder itself is kept, not copied, so setters called after build() still change what
     * shareBySystem sends.
     */
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        // The uri goes in EXTRA_STREAM. The read grant below lets the receiving app open it when
        // it is a content uri.
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With the flag set, createChooser wraps the intent, so a picker titled with title is
        // shown. Otherwise the send intent is started as is.
        if (builder.forcedUseSystemChooser) {
            intent = Intent.createChooser(intent, builder.title);
        }
        // When started without the chooser, startActivity throws ActivityNotFoundException if no
        // app accepts the intent.
        builder.activity.startActivity(intent);
    }

    /**
     * Only activity is required. Fields left unset stay null or false when shareBySystem reads
     * them.
     */
    public static class Builder {
        private final Activity activity;
        private String contentType;
        private Uri shareFileUri;
        private String title;
        private boolean forcedUseSystemChooser;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder forcedUseSystemChooser(boolean forcedUseSystemChooser) {
            this.forcedUseSystemChooser = forcedUseSystemChooser;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
