// Stand-in for Restlet's org.restlet.data.MediaType
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.data;

/** A media type such as "application/json" (Accept and Content-Type headers). */
public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json");

    private final String name;

    public MediaType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
