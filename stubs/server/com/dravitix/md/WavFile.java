package com.dravitix.md;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stub server (stubs/): reads a WAV file's format, where its sound data lies, and its
 * INFO tags (INAM, IART, IPRD, ICRD, ...). A stream's data size is unknown (0 or 0xffffffff), and
 * reading then stops at its data.
 */
final class WavFile {
    long byteRate;
    long dataOffset;
    /** -1 for a stream. */
    long dataSize = -1;
    final Map<String, String> tags = new HashMap<>();

    static WavFile read(InputStream in) throws IOException {
        WavFile wav = new WavFile();
        ByteBuffer head = ByteBuffer.wrap(readFully(in, 12)).order(ByteOrder.LITTLE_ENDIAN);
        if (head.limit() < 12 || head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        long at = 12;
        while (true) {
            byte[] chunkHead = readFully(in, 8);
            if (chunkHead.length < 8) {
                return wav;
            }
            String id = new String(chunkHead, 0, 4, "US-ASCII");
            long size = ByteBuffer.wrap(chunkHead).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
            at += 8;
            if (id.equals("data")) {
                wav.dataOffset = at;
                if (size == 0 || size == 0xffffffffL) {
                    return wav;
                }
                wav.dataSize = size;
                for (long left = size + (size & 1); left > 0; left--) {
                    if (in.read() < 0) {
                        return wav;
                    }
                }
            } else {
                byte[] body = readFully(in, (int) (size + (size & 1)));
                ByteBuffer data = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (id.equals("fmt ")) {
                    wav.byteRate = data.getInt(8) & 0xffffffffL;
                } else if (id.equals("LIST") && new String(body, 0, 4, "US-ASCII").equals("INFO")) {
                    for (int tag = 4; tag + 8 <= size; ) {
                        int length = data.getInt(tag + 4);
                        wav.tags.put(new String(body, tag, 4, "US-ASCII"), new String(body, tag + 8, length, "UTF-8").replace("\0", ""));
                        tag += 8 + length + (length & 1);
                    }
                }
            }
            at += size + (size & 1);
        }
    }

    /** The length in milliseconds, or -1 for a stream. */
    long durationMillis() {
        return dataSize < 0 ? -1 : dataSize * 1000 / byteRate;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; out.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - out.size()))) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
