// Stand-in for Restlet's org.restlet.resource.ResourceException
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.resource;

import org.restlet.data.Status;

/** Thrown by ClientResource when a call ends in an error status (unchecked). */
public class ResourceException extends RuntimeException {
    private final Status status;

    public ResourceException(Status status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
