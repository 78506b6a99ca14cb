/*
 * A checked exception holding only a message; it differs from ConfigRetryException, which moves on
 * to the next combination.
 */
package com.zallatia.unimag.autoconfig;

/**
 * Thrown when the current settings almost work and need only a small adjustment (e.g. a buffer size or a malformed bit pair).
 */
public class ConfigMinorAdjustmentException extends Exception {

    private static final long serialVersionUID = 4510373219006845233L;

    public ConfigMinorAdjustmentException(String message) {
        super(message);
    }
}
