package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            broadcast = new Intent(ACTION_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public Ringtones, Notifications or Alarms folder: an asset from
     * the playlist folder, a remote file from the app cache when it holds a copy, else from the
     * web.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        HttpURLConnection connection = null;
        InputStream in;
        String name;
        if (item.isAsset()) {
            name = new File(item.uri).getName();
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            name = Uri.parse(item.uri).getLastPathSegment();
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isCached(item.uri) && new File(cache.getLocalPath(item.uri)).exists()) {
                in = new FileInputStream(cache.getLocalPath(item.uri));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
        }
        File file = new File(dir, name);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Enters the file in the media store as a sound of the given type, replacing an entry for the
     * same path, and returns its content uri.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Media store did not accept " + path);
        }
        return uri;
    }
}
