/*
 * Plain fields, filled from the JSON answer's keys of the same names.
 */
package app.sdk.callback.model;

/**
 * The server's answer to a report: whether it was accepted, and its message.
 */
public class ApiResponse {
    public boolean success;
    public String message;
}
