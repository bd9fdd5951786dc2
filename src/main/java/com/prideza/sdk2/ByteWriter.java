/*
 * Growable byte buffer: writes append at writePos, the array is enlarged whenever a write does not
 * fit, and toByteArray returns a copy holding only the bytes written.
 */
package com.prideza.sdk2;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteWriter {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public byte[] buffer;
    public int writePos = 0;
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    public ByteWriter(int initialBufferSize) {
        // A size of zero or less falls back to 1024 bytes.
        buffer = new byte[initialBufferSize > 0 ? initialBufferSize : 1024];
    }

    public final void ensureCapacity(int requiredSize) {
        int spaceLeft = buffer.length - writePos;

        if (requiredSize > spaceLeft) {
            // create a new buffer and copy wanted contents
            int newBufferSize = writePos + requiredSize + 1024;
            byte[] newBuffer = new byte[newBufferSize];
            System.arraycopy(buffer, 0, newBuffer, 0, writePos);
            buffer = newBuffer;
        }
    }

    public ByteWriter writeBytes(byte[] data) {
        if (data != null && data.length > 0) {
            ensureCapacity(data.length);

            System.arraycopy(data, 0, buffer, writePos, data.length);
            writePos += data.length;
        }
        return this;
    }


    public ByteWriter writeByte(byte value) {
        ensureCapacity(1);
        buffer[writePos++] = value;
        return this;
    }


    public byte[] toByteArray() {
        // Trimmed to writePos, so the unused tail is dropped and later writes do not change the
        // returned array.
        return Arrays.copyOf(buffer, writePos);
    }

    public enum ByteOrder {
        BIG_ENDIAN,
        LITTLE_ENDIAN
    }

}
