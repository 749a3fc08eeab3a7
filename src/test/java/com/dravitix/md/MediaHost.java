package com.dravitix.md;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
                    String path = key(source);
                    try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                        return register(source, readWav(in));
                    }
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

    private static ShadowMediaPlayer.MediaInfo register(DataSource source, Map<Integer, String> wav) {
        for (Map.Entry<Integer, String> tag : wav.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(wav.get(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /**
     * Reads a WAV file's length (from its format and data chunk sizes; a stream whose data size is
     * unknown has the length -1) and its INFO tags, as MediaMetadataRetriever keys.
     */
    static Map<Integer, String> readWav(InputStream in) throws IOException {
        Map<Integer, String> wav = new HashMap<>();
        ByteBuffer head = ByteBuffer.wrap(readFully(in, 12)).order(ByteOrder.LITTLE_ENDIAN);
        if (head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        long byteRate = 0;
        while (true) {
            byte[] chunkHead = readFully(in, 8);
            if (chunkHead.length < 8) {
                return wav;
            }
            ByteBuffer chunk = ByteBuffer.wrap(chunkHead).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunkHead, 0, 4, "US-ASCII");
            long size = chunk.getInt(4) & 0xffffffffL;
            if (id.equals("data")) {
                long duration = size == 0xffffffffL || size == 0 ? -1 : size * 1000 / byteRate;
                wav.put(MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(duration));
                if (duration == -1) {
                    return wav;
                }
                skip(in, size + (size & 1));
                continue;
            }
            byte[] body = readFully(in, (int) (size + (size & 1)));
            ByteBuffer data = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            if (id.equals("fmt ")) {
                byteRate = data.getInt(8) & 0xffffffffL;
            } else if (id.equals("LIST") && new String(body, 0, 4, "US-ASCII").equals("INFO")) {
                for (int at = 4; at + 8 <= size; ) {
                    String tag = new String(body, at, 4, "US-ASCII");
                    int length = data.getInt(at + 4);
                    String value = new String(body, at + 8, length, "UTF-8").replace("\0", "");
                    Integer key = tag.equals("INAM") ? (Integer) MediaMetadataRetriever.METADATA_KEY_TITLE
                        : tag.equals("IART") ? (Integer) MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : tag.equals("IPRD") ? (Integer) MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : tag.equals("ICRD") ? (Integer) MediaMetadataRetriever.METADATA_KEY_YEAR : null;
                    if (key != null) {
                        wav.put(key, value);
                    }
                    at += 8 + length + (length & 1);
                }
            }
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.max(1, Math.min(length, 8192))];
        for (int n; out.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - out.size()))) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
