/*
 * Each request runs on IntentService's worker thread: onHandleIntent unpacks the item, its asset
 * folder and a RingtoneManager type from the extras and calls setSound. setSound picks the target
 * folder and media store flag, copies the bytes, replaces the media store row for that path, and
 * only then changes the system default. Its result, or any IO or runtime exception, becomes one of
 * two local broadcasts.
 */
package com.belletix.musikrelaksasioffline;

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
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it to the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store and sets it as the
 * default of that type. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions share this prefix; since each result intent carries CATEGORY_DEFAULT, a
     * receiver's filter must list that category as well as the action.
     */
    private static final String PREFIX = "com.belletix.musikrelaksasioffline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra the type is a ringtone; setSound also treats any value other than
            // notification or alarm as a ringtone for its folder and flag.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null)
                done = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        // Exactly one broadcast goes out per intent, ERROR included when the item or its uri is
        // missing.
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {

        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        // The copy is named after the uri's last path segment, so tracks with the same file name
        // overwrite each other; a uri with no segment fails.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            return false;
        File file = new File(dir, name);

        // Copy the track out of the assets, the web or the file system
        InputStream in;
        // Asset uris are relative to the optional folder inside the app's assets, http and https
        // uris are downloaded, and anything else is opened as a local path.
        if (item.isAsset())
            in = getAssets().open((folder == null || "".equals(folder)) ? item.uri : folder + "/" + item.uri);
        else if (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(item.uri);
        // The nested finally blocks close both streams even when the copy throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Replace an earlier entry for the same file, then add this one
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by path first keeps repeated requests for the same file from adding duplicate
        // media store rows.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(flag, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri soundUri = getContentResolver().insert(table, values);
        // A failed insert returns before the default is touched, so the phone keeps its previous
        // sound.
        if (soundUri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
