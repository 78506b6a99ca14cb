/*
 * Hands out count arrays in rotation under a lock; they are reused without clearing, so with count
 * 3 the fourth get returns the first array again, still holding its old bytes.
 */
package com.zallatia.unimag.util;

/**
 * A fixed ring of equally sized byte arrays, handed out in turn, so that a read loop does not
 * allocate a buffer per read. An array comes back round after count calls of get().
 */
public class ByteArrayPool {

    private byte[][] arrays;
    private int next = 0;

    public ByteArrayPool(int count, int size) {
        arrays = new byte[count][size];
    }

    public synchronized byte[] get() {
        byte[] array = arrays[next];
        next = (next + 1) % arrays.length;
        return array;
    }
}
