/*
 * A checked exception holding only a message that tells why the audio could not be read.
 */
package com.zallatia.unimag.autoconfig;

/**
 * Thrown when recorded audio does not hold readable data.
 */
public class InvalidDataException extends Exception {

    private static final long serialVersionUID = -6052245716925307652L;

    public InvalidDataException(String message) {
        super(message);
    }
}
