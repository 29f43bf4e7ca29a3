/*
 * Synchronized byte buffer that keeps at most the latest 240,000 bytes appended; getSnapshot
 * returns a copy of them.
 */
package com.elvevik.plugins.auth.ai;

import java.io.ByteArrayOutputStream;

public class AudioBuffer {
	
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private static final int MAX_BUFFER_SIZE = 240000;

    public synchronized void append(byte[] data) {
        buffer.write(data, 0, data.length);
        // Keep only the most recent data to maintain a sliding window
        if (buffer.size() > MAX_BUFFER_SIZE) {
            // Example: 239,000 bytes held plus 2,000 appended makes 241,000, so the contents are
            // copied out and only the last 240,000 are written back, dropping the oldest 1,000.
            byte[] current = buffer.toByteArray();
            buffer.reset();
            buffer.write(current, current.length - MAX_BUFFER_SIZE, MAX_BUFFER_SIZE);
        }
    }

    public synchronized byte[] getSnapshot() {
        return buffer.toByteArray();
    }
}
