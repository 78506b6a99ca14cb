/*
 * Static helpers that turn recorded PCM bytes into 16-bit samples, join queued sample chunks into
 * one array, pack bits into bytes most significant first, and render bytes and bits as text for
 * logs.
 */
package com.zallatia.unimag.util;

import java.util.BitSet;
import java.util.Queue;

/**
 * Conversions between recorded bytes, samples and bits, and their printing for logs.
 */
public class DataUtil {

    /**
     * Recorded PCM 16-bit little-endian bytes to samples. An odd last byte is dropped.
     */
    public static short[] covertByteArrayToShortArray(byte[] byteArray) {
        short[] shortArray = new short[byteArray.length / 2];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = shortFrom2Byte(byteArray[2 * i], byteArray[2 * i + 1]);
        }
        return shortArray;
    }

    /**
     * A sample from its low and its high byte.
     */
    public static short shortFrom2Byte(byte low, byte high) {
        // low is masked to 0..255 so its sign does not spread into the high half, while high keeps
        // its sign; e.g. low 0x34 and high 0xFE give 0xFE34, that is -460.
        return (short) ((low & 0xff) | (high << 8));
    }

    /**
     * Joins the arrays of the queue, in queue order, into one array. The queue is left as it is.
     */
    public static short[] convertShortArrayQueueToFlatArray(Queue<short[]> queue) {
        // Two passes: the first sums the lengths so the result is allocated once; an empty queue
        // gives an empty array.
        int total = 0;
        for (short[] part : queue) {
            total += part.length;
        }
        short[] flat = new short[total];
        int pos = 0;
        for (short[] part : queue) {
            System.arraycopy(part, 0, flat, pos, part.length);
            pos += part.length;
        }
        return flat;
    }

    /**
     * The first byteCount * 8 bits as bytes; bit 0 of the set is the most significant bit of the
     * first byte.
     */
    public static byte[] convertBitSetToByteArray(BitSet bits, int byteCount) {
        byte[] data = new byte[byteCount];
        for (int i = 0; i < byteCount * 8; i++) {
            if (bits.get(i)) {
                // Example: bit 9 sets 0x40 in byte 1. Bits from byteCount * 8 on are ignored, and
                // bits the set lacks stay 0.
                data[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return data;
    }

    /**
     * Hex dump, "06 02 41", bytesPerLine bytes on a line.
     */
    public static String printByte(byte[] data, int bytesPerLine) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
            // Every bytesPerLine-th byte is followed by a newline instead of a space, so a
            // non-empty dump ends in a separator; bytesPerLine 0 throws ArithmeticException from
            // the modulo.
            sb.append((i + 1) % bytesPerLine == 0 ? "\n" : " ");
        }
        return sb.toString();
    }

    /**
     * The bits up to the highest set one as 0/1, in groups of bitsPerGroup, groupsPerLine groups
     * on a line.
     */
    public static String printRawBits(BitSet bits, int bitsPerGroup, int groupsPerLine) {
        StringBuilder sb = new StringBuilder();
        // bits.length() is one past the highest set bit, so trailing zeros are not printed and an
        // empty set gives an empty string; e.g. bits 1, 3 and 4 in groups of 4 print "0101 1".
        for (int i = 0; i < bits.length(); i++) {
            sb.append(bits.get(i) ? '1' : '0');
            if ((i + 1) % (bitsPerGroup * groupsPerLine) == 0) {
                sb.append('\n');
            } else if ((i + 1) % bitsPerGroup == 0) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * The text without its spaces (for file names); null stays null.
     */
    public static String removeSpace(String text) {
        return text == null ? null : text.replace(" ", "");
    }
}
