package com.quaroren;

/**
 * Generic exception that might be thrown during the usage of RoadView.
 */
public class RoadException extends RuntimeException {
    /**
     * Creates an exception with a given message.
     *
     * @param message the message.
     */
    public RoadException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a given message.
     *
     * @param message a formatted message
     * @param args    arguments for the formatted message
     */
    public RoadException(String message, String... args) {
        // Args are Strings, so placeholders should be %s; a mismatched pattern makes String.format
        // throw here.
        super(String.format(message, args));
    }

}
