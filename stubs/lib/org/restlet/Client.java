// Stand-in for Restlet's org.restlet.Client
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet;

import org.restlet.data.Protocol;

/**
 * The client connector set as a ClientResource's next; the stand-in's ClientResource connects by
 * itself.
 */
public class Client {
    /**
     * Ignores the protocol; Restlet's Client sets up a connector for it.
     */
    public Client(Protocol protocol) {
    }
}
