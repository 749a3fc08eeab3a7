package com.dravitix.md;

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

/**
 * Sets a screen's sound as the ringtone, notification sound or alarm, one intent at a time off the
 * main thread: copies it to that kind's public folder on external storage, registers it in the
 * media store as that kind of sound and makes it the default of that kind. The screens have
 * already checked the storage, the permissions and the item.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dravitix.md.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String result = "ERROR";
        try {
            Uri uri = register(copy(item, folder, type), item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The public folder and the media store flag of a sound of the given kind. */
    private static String[] kind(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return new String[] { Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE };
            case RingtoneManager.TYPE_NOTIFICATION:
                return new String[] { Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION };
            case RingtoneManager.TYPE_ALARM:
                return new String[] { Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM };
            default:
                throw new IllegalArgumentException("Not a sound type: " + type);
        }
    }

    /** Copies the item's asset under the folder, or its file, into the kind's public folder. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(kind(type)[0]);
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Puts the copy in the media store as a sound of the kind. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(kind(type)[1], true);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
