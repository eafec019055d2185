/*
 * Checked exception for API call failures that can carry an ErrorType; errorType stays null when
 * built by the message-only or no-argument constructors.
 */
package com.prinevia.sdk;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message,ErrorType errorType) {
        super(message);
        this.errorType = errorType;
        this.message = message;
    }

    public ApiException() {
        super();
    }

    public ApiException(ErrorType errorType) {
        super();
        this.errorType = errorType;
    }

    public enum ErrorType {
        NO_NET,CONNECT_TIME_OUT,SERVER_ERROR;
    }

    public ErrorType errorType;
    /**
     * Set only by the two-argument constructor, so it is null otherwise even though getMessage()
     * holds text.
     */
    public String message;
}
