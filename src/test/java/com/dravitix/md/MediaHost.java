package com.dravitix.md;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's side of playback under Robolectric, whose MediaPlayer and MediaMetadataRetriever
 * play and read nothing: each data source's length and tags are read from the real WAV file (an
 * asset, a file or a URL) and handed to Robolectric.
 */
final class MediaHost {
    private MediaHost() {
    }

    static void install() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
                try {
                    FileChannel channel = new FileInputStream(fd).getChannel();
                    channel.position(offset);
                    register(DataSource.toDataSource(key), readWav(java.nio.channels.Channels.newInputStream(channel)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return key;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    return register(key(source));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static String key(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a file path's or URL's WAV file; MediaMetadataRetriever asks no provider, so a test tells it this way. */
    static ShadowMediaPlayer.MediaInfo register(String path) throws IOException {
        try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
            return register(DataSource.toDataSource(path), readWav(in));
        }
    }

    private static ShadowMediaPlayer.MediaInfo register(DataSource source, Map<Integer, String> wav) {
        for (Map.Entry<Integer, String> tag : wav.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(wav.get(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0);
        if (info.duration < 0) {
            // A stream has no length and plays until it is stopped, where Robolectric would end it
            // at once: its only event is a plain info that never comes.
            info.events.clear();
            info.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        }
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /** A WAV file's length and its tags, as MediaMetadataRetriever keys. */
    static Map<Integer, String> readWav(InputStream in) throws IOException {
        WavFile file = WavFile.read(in);
        Map<Integer, String> wav = new HashMap<>();
        wav.put(MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(file.durationMillis()));
        String[] tags = { "INAM", "IART", "IPRD", "ICRD" };
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < tags.length; i++) {
            if (file.tags.containsKey(tags[i])) {
                wav.put(keys[i], file.tags.get(tags[i]));
            }
        }
        return wav;
    }
}
