package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that makes a track the default ringtone, notification or alarm sound:
 * the track is copied to the public folder for that type, added to the media store and set as
 * the default. The outcome is sent as a local broadcast, RINGTONE_SET or ERROR.
 * Live streams are refused by the screens before this service is started.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "id.pritafen.lagubugisoffline.SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    /**
     * The asset folder of the playlist, "" for the assets root.
     */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + ".ERROR";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            Uri uri = saveTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            broadcast = new Intent(ACTION_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // A receiver's filter must list CATEGORY_DEFAULT too, or the broadcast will not match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public Ringtones, Notifications or Alarms folder as a sound of
     * the given type in the media store, and returns its content uri. From Android 10 on the
     * media store makes the file (apps may not name its path); before, the file is written and
     * then entered, replacing an entry for the same path.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // An asset uri is a path inside the assets. A remote uri gives its last path segment,
        // without the query.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        // Lower-cased for the MimeTypeMap lookup: "Song.MP3" gives "mp3". With no dot, lastIndexOf
        // gives -1, so the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension gives a null MIME type, and that null is stored.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag that matches the type is true. A track set as alarm is not also marked as
        // ringtone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store picks the file from the name and the relative
            // folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Media store did not accept " + directory + "/" + name);
            }
            copyTrack(item, folder, resolver.openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked. A folder that cannot be made surfaces as the
        // FileOutputStream's FileNotFoundException.
        dir.mkdirs();
        // A file of the same name in that folder is overwritten.
        File file = new File(dir, name);
        copyTrack(item, folder, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Picks the internal or external audio table by where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Drops an older entry for this path first, so setting the same track again leaves one
        // entry.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Media store did not accept " + path);
        }
        return uri;
    }

    /**
     * Copies the track to out and closes it: an asset from the playlist folder, a remote file
     * from the app cache when it holds a copy, else from the web.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            // A cached copy is used so the track is not downloaded a second time.
            String cachedPath = AudioService.getCachedPath(item.uri);
            if (cachedPath != null) {
                in = new FileInputStream(cachedPath);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
        }
        // Both streams are closed here even when a read or write fails. The caller's output stream
        // is owned and closed by this method.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            // Disconnected only after the stream is closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
