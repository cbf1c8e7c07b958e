/*
 * Checked base error for reads that cannot be served for their input, so callers must catch or
 * declare it.
 */
package com.pb.gem.exceptions;

/**
 * Checked exception thrown when a read cannot be served for the given input.
 */
public class GemInputException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param message what was wrong with the input
     */
    public GemInputException(String message) {
        super(message);
    }
}
