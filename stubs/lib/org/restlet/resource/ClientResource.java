// Stand-in for Restlet's org.restlet.resource.ClientResource
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Client;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * Performs blocking HTTP(S) calls to its reference with java.net.HttpURLConnection. Extra
 * request headers are the Series kept under the "org.restlet.http.headers" request attribute.
 * After a call it keeps the status and the response entity; an error status (or no answer at
 * all: status 1001) throws ResourceException.
 */
public class ClientResource {
    private static final String HEADERS = "org.restlet.http.headers";

    private final Map<String, Object> requestAttributes = new ConcurrentHashMap<>();
    private String reference;
    private Client next;
    private Status status;
    private Representation responseEntity;

    public ClientResource(String uri) {
        this.reference = uri;
    }

    /** A copy sharing the original's attribute values (so its header Series) and next client. */
    public ClientResource(ClientResource original) {
        this.reference = original.reference;
        this.requestAttributes.putAll(original.requestAttributes);
        this.next = original.next;
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    public void setNext(Client next) {
        this.next = next;
    }

    public void setReference(String uri) {
        this.reference = uri;
    }

    public Status getStatus() {
        return status;
    }

    public Representation getResponseEntity() {
        return responseEntity;
    }

    public Representation get(MediaType accepted) {
        return handle("GET", null, accepted);
    }

    public Representation post(Representation entity, MediaType accepted) {
        return handle("POST", entity, accepted);
    }

    private Representation handle(String method, Representation entity, MediaType accepted) {
        status = null;
        responseEntity = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(reference).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", accepted.getName());
            Object headers = requestAttributes.get(HEADERS);
            if (headers instanceof Series) {
                synchronized (headers) {
                    for (Object header : (Series<?>) headers) {
                        connection.addRequestProperty(((Header) header).getName(), ((Header) header).getValue());
                    }
                }
            }
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(entity.getText().getBytes(StandardCharsets.UTF_8));
                }
            }
            status = new Status(connection.getResponseCode(), connection.getResponseMessage());
            InputStream in = status.getCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                String contentType = connection.getContentType();
                responseEntity = new Representation(read(in),
                        contentType == null ? null : new MediaType(contentType.split(";")[0].trim()));
            }
        } catch (IOException e) {
            status = new Status(1001, "Communication error");
            throw new ResourceException(status, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any code outside 200 to 299 throws here, so a 3xx that HttpURLConnection does not
        // follow, such as a redirect from https to http, fails; Restlet's ClientResource throws
        // only for error statuses.
        if (!status.isSuccess()) {
            throw new ResourceException(status, null);
        }
        return responseEntity;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
