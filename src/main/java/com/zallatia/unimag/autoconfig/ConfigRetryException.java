/*
 * A checked exception holding only a message; unlike ConfigMinorAdjustmentException it abandons
 * the current combination.
 */
package com.zallatia.unimag.autoconfig;

/**
 * Thrown when the current settings failed and the next combination should be tried.
 */
public class ConfigRetryException extends Exception {

    private static final long serialVersionUID = -2716430867441286127L;

    public ConfigRetryException(String message) {
        super(message);
    }
}
