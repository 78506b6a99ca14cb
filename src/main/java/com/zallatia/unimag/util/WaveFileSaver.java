/*
 * Writes the 44-byte header with zero sizes first, appends raw sample bytes as they arrive, and on
 * close seeks back to fill in both size fields, so a file that is never closed keeps zero sizes.
 * RandomAccessFile writes big-endian, hence reverseBytes on every number the WAV format stores
 * little-endian.
 */
package com.zallatia.unimag.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes recorded PCM 16-bit mono audio as a WAV file at the given sample rate. The file is
 * created or truncated; the sizes in the header are set when it is closed.
 */
public class WaveFileSaver {

    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private int dataSize = 0;

    public WaveFileSaver(String filename, int sampleRate) throws IOException {
        file = new RandomAccessFile(filename, "rw");
        file.setLength(0);
        file.writeBytes("RIFF");
        file.writeInt(0);                           // RIFF size, set on close
        file.writeBytes("WAVE");
        file.writeBytes("fmt ");
        file.writeInt(Integer.reverseBytes(16));    // fmt chunk size
        file.writeShort(Short.reverseBytes((short) 1));     // PCM
        file.writeShort(Short.reverseBytes((short) 1));     // mono
        file.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate is the sample rate times 2 bytes per mono 16-bit frame; e.g. 48000 gives
        // 96000.
        file.writeInt(Integer.reverseBytes(sampleRate * 2)); // bytes per second
        file.writeShort(Short.reverseBytes((short) 2));     // bytes per frame
        file.writeShort(Short.reverseBytes((short) 16));    // bits per sample
        file.writeBytes("data");
        file.writeInt(0);                           // data size, set on close
    }

    /**
     * Appends recorded bytes (little-endian samples, as read).
     */
    public void write(byte[] byteArray) throws IOException {
        file.write(byteArray);
        dataSize += byteArray.length;
    }

    public void close() throws IOException {
        file.seek(4);
        // The RIFF size leaves out its own first 8 bytes: 1000 data bytes give 44 - 8 + 1000 =
        // 1036.
        file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
        // Offset 40 is the data size field, right after the "data" tag at 36.
        file.seek(40);
        file.writeInt(Integer.reverseBytes(dataSize));
        file.close();
    }
}
