/*
 * Holds a boxed status code and a message for an error, and joins them into one line of text for
 * display or logging.
 */
package com.valtenor.sdk;

/**
 * The error.
 */
public class BCError {
    private Integer statusCode;
    private String message;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BCError(Integer statusCode, String message) {
    	this.statusCode = statusCode;
    	this.message = message;
    }
    
    @Override
    public String toString() {
    	// A status code of 404 with message "Not Found" yields "404: Not Found"; a null message
    	// appends as "null".
    	StringBuilder strBuilder = new StringBuilder();
    	// The status code must be non-null here, since toString is called on it directly.
    	strBuilder.append(this.statusCode.toString());
    	strBuilder.append(": ");
    	strBuilder.append(this.message);
        
    	return strBuilder.toString();
    }

}
