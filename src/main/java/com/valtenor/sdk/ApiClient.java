/*
 * Builds and holds one Restlet ClientResource, shared by all instances, that carries an
 * Authorization header for API calls. authorize and authorizeWithCredentials pass a credential
 * string to applyAuthHeader, which creates the client from the current base URL on first use and
 * sets the header. getClient gives callers a new ClientResource built from the shared one. The
 * base URL and the client state are guarded by separate read-write locks.
 */
package com.valtenor.sdk;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.net.HttpClientHelper;
import org.restlet.resource.ClientResource;
import org.restlet.util.Series;

class ApiClient {
    /**
     * Static, so every ApiClient sees the same client; it stays null until the first
     * applyAuthHeader call.
     */
    private static ClientResource client;
    private String baseUrl;
    private final ReentrantReadWriteLock stateLock;
    private final Lock stateReadLock;
    private final Lock stateWriteLock;
    private final ReentrantReadWriteLock clientLock;
    private final Lock clientWriteLock;
    /**
     * Guards only baseUrl; the client and its headers are guarded by stateLock.
     */
    private final ReentrantReadWriteLock authLock;
    private final Lock authReadLock;
    private final Lock authWriteLock;

    ApiClient() {
        this.stateLock = new ReentrantReadWriteLock();
        this.stateReadLock = this.stateLock.readLock();
        this.stateWriteLock = this.stateLock.writeLock();
        this.clientLock = new ReentrantReadWriteLock();
        this.clientWriteLock = this.clientLock.writeLock();
        this.authLock = new ReentrantReadWriteLock();
        this.authReadLock = this.authLock.readLock();
        this.authWriteLock = this.authLock.writeLock();
    }

    public final ClientResource getClient() {
        this.stateReadLock.lock();

        try {
            // Before any authorize call there is no client, so callers get null.
            if (client == null) {
                return null;
            }

            return new ClientResource(client);
        } finally {
            this.stateReadLock.unlock();
        }
    }

    private void syncClient(String value) {
        this.clientWriteLock.lock();
        this.clientWriteLock.unlock();
    }

    public final String getBaseUrl() {
        this.authReadLock.lock();

        try {
            return this.baseUrl;
        } finally {
            this.authReadLock.unlock();
        }
    }

    public final void setBaseUrl(String value) {
        this.authWriteLock.lock();

        try {
            this.baseUrl = value;
        } finally {
            this.authWriteLock.unlock();
        }
    }

    /**
     * The value itself, not a composite string, is what gets Base64-encoded into the header.
     */
    public final void authorize(String value) {
        this.syncClient(value);
        this.applyAuthHeader(value);
    }

    /**
     * The header value is "token:accountId:secret" before Base64 encoding. For example, "t:a:s"
     * becomes "ValteNor dDphOnM=".
     */
    public final void authorizeWithCredentials(String appToken, String accountId, String accountSecret) {
        String credentialString = appToken + ':' + accountId + ':' + accountSecret;
        this.syncClient(appToken);
        this.applyAuthHeader(credentialString);
    }

    public final void clearHeaders() {
        this.stateWriteLock.lock();

        try {
            Series<Header> headers = (Series) client.getRequestAttributes().get("org.restlet.http.headers");
            if (headers != null) {
                headers.clear();
                client.getRequestAttributes().put("org.restlet.http.headers", headers);
            }
        } finally {
            this.stateWriteLock.unlock();
        }

    }

    /**
     * The client is built only while still null, so setBaseUrl must come before the first
     * authorize; a later base URL change leaves the existing client on the old URL.
     */
    private void applyAuthHeader(String value) {
        this.stateWriteLock.lock();

        try {
            if (client == null) {
                // Inserting at index 0 places this HTTP connector ahead of those already
                // registered with the Restlet engine.
                Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));
                client = new ClientResource(this.baseUrl);
                client.setNext(new Client(Protocol.HTTPS));
            }

            Series<Header> headers = (Series) client.getRequestAttributes().get("org.restlet.http.headers");
            // The header series is created once and stored in the request attributes, so later
            // calls update the same series.
            if (headers == null) {
                headers = new Series<>(Header.class);
                client.getRequestAttributes().put("org.restlet.http.headers", headers);
            }

            StringBuilder authValue = new StringBuilder("ValteNor ");
            // value.getBytes() uses the platform default charset; the header value is the prefix
            // followed by the Base64 text.
            authValue.append(Base64.encode(value.getBytes(), false));
            headers.set("Authorization", authValue.toString());
        } finally {
            this.stateWriteLock.unlock();
        }

    }
}
