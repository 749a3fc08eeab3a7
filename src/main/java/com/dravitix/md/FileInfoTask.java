/*
 * Reads the tags of a single local file or http(s) stream off the main thread with
 * MediaMetadataRetriever, and hands a TrackInfo, or null on failure, to the callback on the main
 * thread.
 */
package com.dravitix.md;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the first file path or http(s) URL it is given and hands them to its callback. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // Network sources go through the overload that takes request headers, here an
                // empty map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any failure in reading becomes a null result for the callback.
            return null;
        } finally {
            // The retriever is released on every path, including failure.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
