/*
 * Runs SetRingtoneService with the extras a screen sends and checks what it leaves behind. On
 * success that is a RINGTONE_SET broadcast, a byte-for-byte copy of the sound in the public folder
 * for its kind, one inserted media row pointing at that copy, and the system default for the kind
 * set to the row. On failure it is an ERROR broadcast with no copy, no row and no default. Sounds
 * come from an asset folder, from an asset path with no folder, or from a local file.
 */
package com.dravitix.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a sound as ringtone, notification sound or alarm, started as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both the extra keys and the broadcast actions start with this; run() strips it, so results
     * read "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.dravitix.md.SetRingtoneService.";
    private static final String FOLDER = "Audio548179/playlist_990661_869516_548179";

    /**
     * Records only the action names, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's fake media provider follows scoped storage and refuses a _data path; this
        // app targets 28, whose legacy storage takes one, so here its inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Only the two outcome actions are listened for.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with a screen's extras and waits for its one broadcast. */
    private String run(AudioItem item, String folder, int type) throws InterruptedException {
        // The item itself travels as an extra, with the folder it lives in and a RingtoneManager
        // type constant.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Each call builds a new service and starts it with startId 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to about 5 s, idling the main looper so the broadcast is delivered.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one outcome broadcast is expected per run.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).substring(PREFIX.length());
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        // These are the inserts the shadow resolver recorded; assertSet expects exactly one.
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    /** The copy in the kind's folder holds the source's bytes; its row and the default point at it. */
    private void assertSet(byte[] source, String dir, String name, String title, String flag, int type) throws Exception {
        // The copy is expected under the public directory for its kind, keeping the source's file
        // name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        assertArrayEquals(source, Files.readAllBytes(copy.toPath()));
        assertEquals(1, inserts().size());
        ContentValues row = inserts().get(0).getContentValues();
        // The row's _data is the copy's absolute path, and _size below must equal the source's
        // length.
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(title, row.getAsString("title"));
        assertEquals("audio/x-wav", row.getAsString("mime_type"));
        assertEquals(source.length, (long) row.getAsLong("_size"));
        // For example, the flag "is_ringtone" must be true for a ringtone.
        assertTrue(row.getAsBoolean(flag));
        // The expected default is the insert's URI plus "/1", taken as the id of the first and
        // only row.
        assertEquals(inserts().get(0).getUri() + "/1", RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
    }

    private byte[] asset(String name) throws Exception {
        // Test sounds are read from the same asset folder the service is given.
        try (InputStream in = app.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("door_bell.wav", "Door Bell", "", AudioItem.TrackType.ASSET);
        assertEquals("RINGTONE_SET", run(item, FOLDER, RingtoneManager.TYPE_RINGTONE));
        assertSet(asset("door_bell.wav"), Environment.DIRECTORY_RINGTONES, "door_bell.wav", "Door Bell", "is_ringtone", RingtoneManager.TYPE_RINGTONE);
        // Only the ringtone default changes; the notification default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void anAssetWithoutFolderBecomesTheNotificationSound() throws Exception {
        // The URI already holds the folder and the folder extra is empty, yet the copy is still
        // named soft_chime.wav.
        AudioItem item = new AudioItem(FOLDER + "/soft_chime.wav", "Soft Chime", "", AudioItem.TrackType.ASSET);
        assertEquals("RINGTONE_SET", run(item, "", RingtoneManager.TYPE_NOTIFICATION));
        assertSet(asset("soft_chime.wav"), Environment.DIRECTORY_NOTIFICATIONS, "soft_chime.wav", "Soft Chime", "is_notification", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void aLocalFileBecomesTheAlarm() throws Exception {
        // The path is resolved against the working directory; the REMOTE track here is a local
        // file, whose bytes the copy must match.
        File file = new File("stubs/media/548179_remote.wav").getAbsoluteFile();
        AudioItem item = new AudioItem(file.getPath(), "Remote Tone", "", AudioItem.TrackType.REMOTE);
        assertEquals("RINGTONE_SET", run(item, FOLDER, RingtoneManager.TYPE_ALARM));
        assertSet(Files.readAllBytes(file.toPath()), Environment.DIRECTORY_ALARMS, "548179_remote.wav", "Remote Tone", "is_alarm", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aMissingSoundEndsInErrorWithNothingSet() throws Exception {
        // There is no asset named gone.wav in the folder, so the run ends in ERROR.
        AudioItem item = new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals("ERROR", run(item, FOLDER, RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "gone.wav").exists());
        assertTrue(inserts().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
