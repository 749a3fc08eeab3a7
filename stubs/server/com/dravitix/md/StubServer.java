package com.dravitix.md;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers that the app's data points at, which cannot be reached here: a
 * local HTTP server on 127.0.0.1, set up by stubs/server.properties. It serves the remote tracks
 * (GET /media/NAME from the media folder, optionally slowed down) and live streams, one per port
 * as a SHOUTcast server does: GET /stream loops a WAV file at its real rate for as long as the
 * listener stays, and GET /7.html is the stream's status line, computed from its real state:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Run it by hand with `java ... com.dravitix.md.StubServer`; the start command starts it itself.
 */
public final class StubServer {
    private final List<HttpServer> servers = new ArrayList<>();
    private volatile int bytesPerSecond;

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Starts the media server and every live stream of stubs/server.properties. */
    public static StubServer start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/server.properties")) {
            settings.load(in);
        }
        File media = new File(settings.getProperty("media.dir"));
        StubServer stub = new StubServer();
        stub.serve(Integer.parseInt(settings.getProperty("media.port")), "/media/", stub.new Media(media));
        for (String name : settings.stringPropertyNames()) {
            if (name.matches("live\\.\\d+")) {
                Live live = stub.new Live(new File(media, settings.getProperty(name)), Integer.parseInt(settings.getProperty("live.max_listeners")));
                HttpServer server = stub.serve(Integer.parseInt(name.substring(5)), "/stream", live);
                server.createContext("/7.html", live);
            }
        }
        return stub;
    }

    private HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return server;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Media is sent at this many bytes a second; 0 sends it at once. */
    public void setBytesPerSecond(int rate) {
        bytesPerSecond = rate;
    }

    private final class Media implements HttpHandler {
        private final File folder;

        Media(File folder) {
            this.folder = folder;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int chunk = 1024;
                for (int at = 0; at < bytes.length; at += chunk) {
                    out.write(bytes, at, Math.min(chunk, bytes.length - at));
                    out.flush();
                    int rate = bytesPerSecond;
                    if (rate > 0) {
                        Thread.sleep(chunk * 1000L / rate);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final class Live implements HttpHandler {
        private final byte[] bytes;
        private final WavFile wav;
        private final int maxListeners;
        private final List<String> listeners = new ArrayList<>();
        private int peakListeners;

        Live(File file, int maxListeners) throws IOException {
            bytes = Files.readAllBytes(file.toPath());
            try (InputStream in = new FileInputStream(file)) {
                wav = WavFile.read(in);
            }
            this.maxListeners = maxListeners;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                status(exchange);
            } else {
                stream(exchange);
            }
        }

        private void status(HttpExchange exchange) throws IOException {
            String line;
            synchronized (listeners) {
                String title = wav.tags.containsKey("INAM") ? wav.tags.get("INAM") : "";
                line = listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + new HashSet<>(listeners).size()
                    + "," + wav.byteRate * 8 / 1000 + "," + title;
            }
            byte[] page = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        }

        /** Sends the file's header with an unknown data size, then its sound data over and over. */
        private void stream(HttpExchange exchange) throws IOException {
            String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (listeners) {
                listeners.add(listener);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] header = java.util.Arrays.copyOf(bytes, (int) wav.dataOffset);
                ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt((int) wav.dataOffset - 4, -1);
                out.write(header);
                int end = (int) (wav.dataOffset + wav.dataSize);
                int chunk = (int) Math.max(2, wav.byteRate / 10);
                for (int at = (int) wav.dataOffset; ; at = at + chunk >= end ? (int) wav.dataOffset : at + chunk) {
                    out.write(bytes, at, Math.min(chunk, end - at));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The listener went away.
            } finally {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
                exchange.close();
            }
        }
    }
}
