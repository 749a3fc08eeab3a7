/*
 * Runs the lookup tasks the screens use against real assets and local HTTP servers. AssetInfoTask
 * and FileInfoTask read a track's artist, album and year tags, and LiveStreamInfoTask reads a
 * stream's status line. Every callback appends one string to results, so each test compares the
 * whole sequence in order. StubServer, started per test, serves the remote file and the live
 * stream; page() starts one-off servers with chosen status bodies; tearDown() stops both kinds.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Track info, looked up as the screens do: an asset's or a remote file's tags, and a live stream's status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds one entry per callback, in call order; a null info is recorded as null.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<HttpServer> pages = new ArrayList<>();
    private StubServer stub;

    private final TrackInfoCallback tags = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Missing fields print as "null", e.g. "null / null / null".
            results.add(info == null ? null : info.artist + " / " + info.album + " / " + info.year);
        }
    };

    private final LiveStreamInfoTask.ItemCallback status = new LiveStreamInfoTask.ItemCallback() {
        @Override
        public void onItemResult(TrackMetadata m) {
            // The empty check compares by reference with what empty() returns; any other result
            // prints its seven fields in status-line order.
            results.add(m == TrackMetadata.empty() ? "empty" : m.currentListeners + "," + m.status + "," + m.peakListeners + ","
                + m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + "," + m.getStreamTitle());
        }

        @Override
        public void onError(String url, int code) {
            // Records the URL and error code, e.g. "no url -2".
            results.add(url + " " + code);
        }
    };

    @Before
    public void setUp() {
        MediaHost.install();
    }

    @After
    public void tearDown() {
        // stub stays null in tests that never start it.
        if (stub != null) {
            stub.stop();
        }
        for (HttpServer page : pages) {
            page.stop(0);
        }
    }

    /** Waits for the lookup, then runs its callback on the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends, and the callback posted to the main looper
        // runs only once it is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTags() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String folder = "Audio548179/playlist_990661_869516_548179/";
        finish(new AssetInfoTask(tags).execute(assets.openFd(folder + "low_tone.wav")));
        finish(new AssetInfoTask(tags).execute(assets.openFd(folder + "door_bell.wav")));
        // low_tone.wav carries tags, while door_bell.wav has none and prints all nulls.
        assertEquals(Arrays.asList("Dravitix Placeholder / Audio 548179 / 2015", "null / null / null"), results);
    }

    @Test
    public void remoteTrackTags() throws Exception {
        stub = StubServer.start();
        String url = "http://127.0.0.1:8765/media/548179_remote.wav";
        MediaHost.register(url);
        finish(new FileInfoTask(tags).execute(url));
        assertEquals(Arrays.asList("Dravitix Placeholder / Audio 548179 / 2020"), results);
    }

    @Test
    public void liveStreamFiguresFollowItsListeners() throws Exception {
        stub = StubServer.start();
        String url = "http://127.0.0.1:8771/stream";
        // With no listener yet, the current, peak and unique counts read 0.
        finish(new LiveStreamInfoTask(status).execute(url));
        // Keeping this stream open during the second lookup makes the counts read 1; the status,
        // max, bitrate and title fields stay the same.
        InputStream listener = new URL(url).openStream();
        finish(new LiveStreamInfoTask(status).execute(url));
        listener.close();
        assertEquals(Arrays.asList("0,1,0,32,0,128,Sunrise Song", "1,1,1,32,1,128,Sunrise Song"), results);
    }

    /** A status page of the given bytes (none: the server answers 404) beside a stream's URL. */
    private String page(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no body, no context is created, so the status page answers 404.
        if (body != null) {
            server.createContext("/7.html", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        pages.add(server);
        // Returns the stream URL; the lookup is expected to fetch /7.html from the same host and
        // port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void statusPages() throws Exception {
        // The title keeps its commas, so everything after the sixth comma is read as the song
        // title.
        String good = page("<html><body>3,1,5,32,2,64,Song, with commas</body></html>".getBytes("UTF-8"));
        String wrongKind = page("<html><body>No such stream</body></html>".getBytes("UTF-8"));
        // The ISO-8859-1 bytes for é are not valid UTF-8, which the expected code -3 for this page
        // reflects.
        String wrongEncoding = page("<html><body>3,1,5,32,2,64,Caf\u00e9</body></html>".getBytes("ISO-8859-1"));
        String notFound = page(null);
        // Binding and then closing a socket yields a port with nothing listening on it.
        ServerSocket socket = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        for (String url : new String[] { good, wrongKind, wrongEncoding, notFound, unreachable, "no url" }) {
            finish(new LiveStreamInfoTask(status).execute(url));
        }
        // The good page gives a single result, while each failing URL gives an onError code
        // followed by an "empty" result: -1 for the wrong kind, -3 for the wrong encoding, and -2
        // for not found, unreachable and no URL.
        assertEquals(Arrays.asList("3,1,5,32,2,64,Song, with commas", wrongKind + " -1", "empty", wrongEncoding + " -3", "empty",
            notFound + " -2", "empty", unreachable + " -2", "empty", "no url -2", "empty"), results);
    }
}
