/*
 * Each intent is handled in turn on the worker thread. The response is checked for an HTTP error
 * or a rejected content type before any file is touched. The body is then streamed into a .part
 * file while PROGRESS broadcasts are throttled, and the cancelled flag and the final rename decide
 * the outcome. The connection is disconnected in finally on every path.
 */
package com.music.davidpsalms1;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through the local broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each broadcast carries the extras it
 * was started with (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). The file is written
 * beside TO_PATH and moved there once complete, so a failed or cancelled download leaves nothing.
 */
public class FileDownloader extends BroadcastingIntentService {

    private static final String BROADCAST_PREFIX =
            "com.music.davidpsalms1.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Copies all start extras, so each broadcast identifies its download.
     */
    private Intent newBroadcast(String name, Intent startIntent) {
        return newBroadcast(BROADCAST_PREFIX + name).putExtras(startIntent);
    }

    private void broadcastError(Intent startIntent, String errorMessage) {
        broadcastManager.sendBroadcast(newBroadcast("ERROR", startIntent)
                .putExtra("com.music.davidpsalms1.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.music.davidpsalms1.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.music.davidpsalms1.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.music.davidpsalms1.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.music.davidpsalms1.extra.UNACCEPTABLE_MIME_TYPES");
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Codes of 400 and above end the download before DOWNLOADING is sent, so receivers may
            // get ERROR with no earlier broadcast.
            if (responseCode >= 400) {
                broadcastError(intent, "HTTP " + responseCode + " "
                        + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped before the check, so audio/MPEG; charset=x becomes
            // audio/mpeg. A missing header gives the empty string, which the list may also name.
            String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on in TOTAL_BYTES as it
            // is.
            long totalBytes = connection.getContentLengthLong();
            broadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", intent));
            long progressBytes = 0;
            // Starting one interval in the past makes the first chunk send a PROGRESS at once;
            // after that, reads at 0, 100, 200 and 260 ms send it at 0 and 260.
            long lastProgressTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MILLISECS;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a stop is seen at the next chunk of up
                // to 8192 bytes.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(newBroadcast("PROGRESS", intent)
                                .putExtra("com.music.davidpsalms1.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.music.davidpsalms1.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The streams are closed by this point, so the part file can be deleted or renamed.
            if (cancelled) {
                partFile.delete();
                broadcastManager.sendBroadcast(newBroadcast("CANCELLED", intent));
            } else if (partFile.renameTo(new File(toPath))) {
                broadcastManager.sendBroadcast(newBroadcast("DOWNLOADED", intent));
            } else {
                // renameTo reports failure by returning false rather than by throwing, so that
                // failure becomes an ERROR here.
                partFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Covers a bad URL, connection failures and read or write errors. The part file is
            // removed whichever step failed, and deleting a file that was never created does
            // nothing.
            e.printStackTrace();
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
