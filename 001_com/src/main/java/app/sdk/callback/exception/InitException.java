/*
 * Declares an unchecked exception that holds only a message, with no cause.
 */
package app.sdk.callback.exception;

/**
 * Unchecked, so callback code can throw it without declaring it.
 */
public class InitException extends RuntimeException {

    public InitException(String errorMessage) {
        super(errorMessage);
    }
}
