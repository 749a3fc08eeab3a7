package com.dravitix.md;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page, /7.html on the
 * stream's host and port, whose body is the line "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". A failed lookup reports the stream's URL with a
 * code, -1 when the page is not such a status page, -3 when it is not UTF-8 text, -2 when no page
 * came, and then the empty result.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    /** Hears the lookup's result on the main thread. */
    public interface ItemCallback {
        void onItemResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    public LiveStreamInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the status page to browsers only, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            page = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(read(connection.getInputStream()))).toString();
        } catch (CharacterCodingException e) {
            return fail(-3);
        } catch (IOException e) {
            return fail(-2);
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(-1);
        }
        TrackMetadata metadata = new TrackMetadata(fields[6]);
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(-1);
        }
        return metadata;
    }

    private TrackMetadata fail(int code) {
        errorCode = code;
        return TrackMetadata.empty();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onItemResult(metadata);
    }
}
