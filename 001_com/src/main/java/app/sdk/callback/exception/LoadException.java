/*
 * Declares an unchecked exception whose only state is its message.
 */
package app.sdk.callback.exception;

/**
 * Unchecked. loadConfig throws it when init has not set both keys.
 */
public class LoadException extends RuntimeException {
    public LoadException(String errorMessage) {
        super(errorMessage);
    }
}
