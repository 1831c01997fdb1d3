/*
 * Base of every API response body: a numeric status plus message and error text. Only classes in
 * com.peldavo.entity can set these, through the package-private setters.
 */
package com.peldavo.entity;

/**
 * Abstract class of a API response
 *
 */
public abstract class ApiResponse {

    /**
     * Application status values carried in statusCode, not HTTP status codes; 200 here means
     * ERROR.
     */
    public final static int OK = 100;
    public final static int ERROR = 200;
    public final static int PORT_NUMBER_ERROR = 201;

    private int statusCode;
    private String message;
    private String errorMessage;

    ApiResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(final String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
