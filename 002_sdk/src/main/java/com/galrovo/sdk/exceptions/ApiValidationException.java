package com.galrovo.sdk.exceptions;

/**
 * Unchecked, so callback code can throw it without declaring it.
 */
public class ApiValidationException extends RuntimeException {

    public ApiValidationException(String errorMessage) {
        super(errorMessage);
    }
}
