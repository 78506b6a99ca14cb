/*
 * A checked exception holding only a message; AudioHelper and TextFileSaver throw it from their
 * constructors for a missing service or an empty file name.
 */
package com.zallatia.unimag.autoconfig;

/**
 * Thrown when a setting or an argument cannot be used (no audio service, a null helper, an audio device that rejects the format).
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 3181574066384923771L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
