/*
 * Opens a buffered writer over the file in the platform's default charset. Text still sitting in
 * the buffer is written out only on close, so a saver that is never closed can leave the file
 * short.
 */
package com.zallatia.unimag.util;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes text to a file, which is created or truncated on opening.
 */
public class TextFileSaver {

    private Writer writer;

    public TextFileSaver(String filename) throws InvalidParameterException, FileNotFoundException {
        // The name is checked before any file is touched; a missing directory shows up as
        // FileNotFoundException from the stream.
        if (filename == null || filename.length() == 0) {
            throw new InvalidParameterException("File name can not be empty.");
        }
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, false)));
    }

    public void write(String text) throws IOException {
        writer.write(text);
    }

    public void close() throws IOException {
        writer.close();
    }
}
