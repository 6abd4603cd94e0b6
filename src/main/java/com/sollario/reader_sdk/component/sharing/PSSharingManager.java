package com.sollario.reader_sdk.component.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Shares a title, a description and a link through the system chooser, with an optional image
 * given as a content URI (from the FileProvider with authority "&lt;package&gt;.shareProvider").
 */
public class PSSharingManager {

    /** Shares without an image */
    public void share(Context context, String title, String description, String link) {
        share(context, title, description, link, null);
    }

    /**
     * Opens the chooser. The text is the description and the link, one per line; a null image
     * shares text only.
     */
    public void share(Context context, String title, String description, String link, Uri image) {
        if (context == null) return;
        try {
            StringBuilder text = new StringBuilder();
            if (!TextUtils.isEmpty(description)) text.append(description);
            if (!TextUtils.isEmpty(link)) {
                if (text.length() > 0) text.append('\n');
                text.append(link);
            }

            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TITLE, title);
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (image != null) {
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, image);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }

            Intent chooser = Intent.createChooser(send, title);
            if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
