package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH and replies on the local broadcaster: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying the request's extras. The CANCEL action stops the download of its FROM_URI at once,
 * or skips it while it waits in the queue.
 */
public class FileDownloader extends IntentService {

    // Uris to stop: marked by CANCEL on the main thread, read by the download on the worker thread.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL marks its uri here, before the queue, so a download in progress sees it at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("id.pritafen.lagubugisoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI"));
        // The cancel still goes into the queue, where onHandleIntent clears the mark once earlier
        // requests are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
        if ("id.pritafen.lagubugisoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Still marked here, the download finished before the cancel came: nothing to cancel.
            cancelledUris.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra("id.pritafen.lagubugisoffline.extra.TO_PATH"));
        try {
            // A uri cancelled while it waited in the queue gets no DOWNLOADING, only CANCELLED.
            if (!cancelledUris.contains(uri)) {
                // Sent even when an existing file is kept and no bytes are fetched.
                broadcast(reply(intent, "id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADING"));
                // Without OVERWRITE a file already at the path stands as the download.
                if (intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.OVERWRITE", false) ||
                        !file.exists())
                    download(intent, uri, file);
            }
            // Checked again, so a cancel that came during the copy ends in CANCELLED and the file
            // at the path is deleted.
            if (cancelledUris.contains(uri)) {
                file.delete();
                broadcast(reply(intent, "id.pritafen.lagubugisoffline.FileDownloader.broadcast.CANCELLED"));
            } else {
                broadcast(reply(intent, "id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Deleted so that a partial file is not taken as a finished download by a later
            // request without OVERWRITE.
            file.delete();
            broadcast(reply(intent, "id.pritafen.lagubugisoffline.FileDownloader.broadcast.ERROR")
                    .putExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE", e.toString()));
        }
        // The cancel, if any, is spent on this download.
        cancelledUris.remove(uri);
    }

    /**
     * Copies the uri's content to file, sending the Accept header and refusing the unacceptable
     * mime types. Returns early when the uri is cancelled.
     */
    private void download(Intent intent, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Must come before getContentType, which connects; request properties cannot be set
            // after connecting.
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("id.pritafen.lagubugisoffline.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "id.pritafen.lagubugisoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the type before any parameters is compared, lowercased: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg". The list must hold lowercase types.
            if ((type != null) && (refused != null) &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type: " + type);
            // -1 when the server sends no length; receivers get that value as it is.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Set so that the first chunk is reported.
            long reportedAt = SystemClock.uptimeMillis() - 500;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int count;
                // Cancel is checked before each read, so a cancelled download stops within one 8
                // KB chunk.
                while (!cancelledUris.contains(uri) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress goes out at most twice a second.
                    long now = SystemClock.uptimeMillis();
                    if (now - reportedAt >= 500) {
                        reportedAt = now;
                        broadcast(reply(intent, "id.pritafen.lagubugisoffline.FileDownloader.broadcast.PROGRESS")
                                .putExtra("id.pritafen.lagubugisoffline.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("id.pritafen.lagubugisoffline.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
        } finally {
            // Runs also when the copy throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private Intent reply(Intent request, String action) {
        // Every reply carries all of the request's extras, so a receiver can match it to its
        // request.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
