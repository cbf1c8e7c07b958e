/*
 * Checked error raised for reads on a data set whose expiration has passed; catching
 * GemInputException also catches it.
 */
package com.pb.gem.exceptions;

/**
 * Thrown when a read is made on a data set whose expiration date has passed.
 */
public final class GemExpiredDataSetException extends GemInputException {

    /**
     * Creates the exception with a message.
     *
     * @param message which data set is expired
     */
    public GemExpiredDataSetException(String message) {
        super(message);
    }
}
