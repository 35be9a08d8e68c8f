// Stand-in for Restlet's org.restlet.ext.net.HttpClientHelper
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.ext.net;

import org.restlet.Client;

/** A client helper for a connector; registering one changes nothing in the stand-in. */
public class HttpClientHelper {
    public HttpClientHelper(Client client) {
    }
}
