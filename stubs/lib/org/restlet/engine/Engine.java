// Stand-in for Restlet's org.restlet.engine.Engine
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.ext.net.HttpClientHelper;

/** Keeps the registered client helpers; the stand-in's ClientResource does not consult them. */
public final class Engine {
    private static final Engine INSTANCE = new Engine();

    private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<>();

    public static Engine getInstance() {
        return INSTANCE;
    }

    public List<HttpClientHelper> getRegisteredClients() {
        return registeredClients;
    }
}
