// Stand-in for Restlet's org.restlet.data.Status
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.data;

/** The status of the last call: an HTTP code, or 1001 when no answer came (connector error). */
public final class Status {
    public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");

    private final int code;
    private final String description;

    public Status(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Status && ((Status) obj).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return description + " (" + code + ")";
    }
}
