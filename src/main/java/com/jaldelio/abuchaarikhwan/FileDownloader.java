/*
 * Handles one download request at a time on the IntentService worker thread, while onStartCommand
 * runs on the main thread and can flag the running download as cancelled. The two threads share
 * currentUri and cancelled. onHandleIntent checks for an existing file, connects, checks status
 * and content type, broadcasts DOWNLOADING, copies the body while polling cancelled, then
 * broadcasts exactly one outcome.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports by broadcast:
 * DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or ERROR. A partly
 * written file is removed.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the download in progress, or null between downloads; written by the worker and read
     * on the main thread, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Set on the main thread and polled by the copy loop before each read.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent would only see it after the running download.
        if (intent != null && "com.jaldelio.abuchaarikhwan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
            // A cancel for a URI that is not running is ignored; a queued request for that URI
            // still runs later.
            if (uri != null && uri.equals(currentUri))
                cancelled = true;
        }
        // The cancel intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents with no action are download requests.
        if (intent == null || intent.getAction() != null)
            return;
        String uri = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
        String path = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.extra.OVERWRITE", false);
        String accept = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaldelio.abuchaarikhwan.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(path);
        // Without OVERWRITE, a file already at TO_PATH is kept as the download.
        if (!overwrite && file.exists()) {
            // Example: without OVERWRITE and with the file present, DOWNLOADED is sent and no
            // request is made.
            sendDownloaded(uri, path, autoplay);
            return;
        }
        // Clears a flag left by an earlier cancelled download before this one becomes cancellable.
        cancelled = false;
        currentUri = uri;
        HttpURLConnection connection = null;
        boolean written = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, such as 204 or 206, is reported as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(uri, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Example: "audio/mpeg; charset=x" becomes "audio/mpeg", compared
                // case-insensitively with each refused type.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        sendError(uri, "Unacceptable type " + mimeType + " for " + uri);
                        return;
                    }
                }
            }
            // Sent only after the status and type checks pass, so receivers see it only for bodies
            // that will be written.
            Intent downloading = broadcast("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADING", uri);
            downloading.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", path);
            sendBroadcast(downloading);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Set once the output stream has opened and truncated any existing file. A failure
            // before this leaves a file at TO_PATH untouched; a failure after it deletes the
            // partial file.
            written = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel takes effect after the current read of up to 8192 bytes returns.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.CANCELLED", uri));
            } else {
                sendDownloaded(uri, path, autoplay);
            }
        } catch (IOException e) {
            if (written)
                file.delete();
            sendError(uri, e.toString());
        } finally {
            // Cleared so a cancel arriving after this download ends matches nothing.
            currentUri = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * setPackage limits delivery to this app's receivers. Every broadcast carries FROM_URI, so a
     * receiver can match it to its request.
     */
    private Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Echoes TO_PATH and AUTOPLAY back from the request.
     */
    private void sendDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = broadcast("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADED", uri);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", path);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * The message is "HTTP <code> for <uri>", "Unacceptable type …", or the exception's
     * toString().
     */
    private void sendError(String uri, String message) {
        Intent intent = broadcast("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.ERROR", uri);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
