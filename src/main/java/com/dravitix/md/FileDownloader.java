package com.dravitix.md;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each download on a thread of its own, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's
 * extras. The action CANCEL stops the download of its FROM_URI. A response whose type is in
 * UNACCEPTABLE_MIME_TYPES, or an existing TO_PATH without OVERWRITE, ends with ERROR.
 */
public class FileDownloader extends Service {
    private static final String BROADCAST = "com.dravitix.md.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dravitix.md.extra.";

    /** The running downloads by their URI, each with its cancel flag. */
    private final Map<String, AtomicBoolean> running = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A CANCEL for a URI that is not downloading is answered with CANCELLED at once. */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (running) {
            if ("com.dravitix.md.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                if (running.containsKey(fromUri)) {
                    running.get(fromUri).set(true);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result(intent, "CANCELLED"));
                }
            } else if (!running.containsKey(fromUri)) {
                final AtomicBoolean cancelled = new AtomicBoolean();
                running.put(fromUri, cancelled);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(intent, cancelled);
                    }
                }).start();
            }
        }
        return START_NOT_STICKY;
    }

    private Intent result(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    /** Writes to TO_PATH.part while it runs, so TO_PATH only ever holds a whole file. */
    void download(Intent request, AtomicBoolean cancelled) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        broadcaster.sendBroadcast(result(request, "DOWNLOADING"));
        try {
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(target.getPath());
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled.get() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // One broadcast per whole percent at most, or per read when the length is unknown.
                    if (total <= 0 || (bytes + n) * 100 / total > bytes * 100 / total) {
                        broadcaster.sendBroadcast(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes + n)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                    bytes += n;
                }
            }
            if (cancelled.get()) {
                part.delete();
                broadcaster.sendBroadcast(result(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                broadcaster.sendBroadcast(result(request, "DOWNLOADED"));
            } else {
                throw new IOException(target.getPath());
            }
        } catch (IOException e) {
            part.delete();
            broadcaster.sendBroadcast(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_download, fromUri, e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (running) {
                running.remove(fromUri);
                if (running.isEmpty()) {
                    stopSelf();
                }
            }
        }
    }
}
