// Stand-in for Restlet's org.restlet.data.Protocol
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.data;

public final class Protocol {
    public static final Protocol HTTPS = new Protocol();

    private Protocol() {
    }
}
