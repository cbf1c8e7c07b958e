/*
 * Unchecked error for data sets that cannot be read or are not laid out as expected; one
 * constructor carries a message, the other wraps the causing exception.
 */
package com.pb.gem.exceptions;

/**
 * Unchecked exception thrown when a Gem data set cannot be read or is not
 * structured as Gem expects.
 */
public final class GemException extends RuntimeException {

    /**
     * Creates the exception with a message.
     *
     * @param message what went wrong
     */
    public GemException(String message) {
        super(message);
    }

    /**
     * Creates the exception from the cause that made a data set unreadable.
     *
     * @param cause the underlying error
     */
    public GemException(Throwable cause) {
        // Throwable sets the message to the cause's toString when the cause is not null.
        super(cause);
    }
}
