// Stand-in for Share2 (gdut.bsx.share2.Share2), which is not served by any registry. Its Builder
// gathers a content type, a file's Uri and a title; shareBySystem hands the file to the system
// share sheet (ACTION_SEND in a chooser) from the builder's activity.
package gdut.bsx.share2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class Share2 {

    private final Activity activity;
    private final String contentType;
    private final Uri shareFileUri;
    private final String title;

    private Share2(Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.shareFileUri = builder.shareFileUri;
        this.title = builder.title;
    }

    /** Starts the chooser; without a file Uri (FileUtil found no file) there is nothing to share. */
    public void shareBySystem() {
        if (shareFileUri == null) {
            Log.w("Share2", "no file to share");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(contentType != null ? contentType : "*/*");
        send.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, title);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w("Share2", "no activity can share " + contentType, e);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String contentType;
        private Uri shareFileUri;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** A MIME type such as "image/*" or "video/*". */
        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri uri) {
            this.shareFileUri = uri;
            return this;
        }

        /** The chooser's title. */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
