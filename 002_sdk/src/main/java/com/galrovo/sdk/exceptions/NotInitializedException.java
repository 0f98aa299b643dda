package com.galrovo.sdk.exceptions;

/**
 * Unchecked. loadConfig throws it when init has not set both keys.
 */
public class NotInitializedException extends RuntimeException {
    public NotInitializedException(String errorMessage) {
        super(errorMessage);
    }
}
