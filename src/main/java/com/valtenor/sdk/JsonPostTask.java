/*
 * Sends one JSON object as a POST to the API base URL joined with a path, off the main thread, and
 * reports the outcome to an OperationListener. The caller sets the path, body and callback, then
 * calls execute; doInBackground ignores its arguments and reads only those fields. The HTTP client
 * is taken from the shared ApiClient when the task is built, while the base URL is read again when
 * the request is sent.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

final class JsonPostTask extends AsyncTask<Object, Void, Void> {
    private ClientResource resource;
    private OperationListener callback;
    private JSONObject body;
    private String path;
    
    public JsonPostTask() {
        ApiClient apiClient = ServiceLocator.InstanceHolder.instance.getApiClient();
        resource = apiClient.getClient();
    }

	@Override
	protected final Void doInBackground(Object... params) {
	    
	    return sendPost();
	}

	private Void sendPost() {
        // With no client the task returns without calling the listener at all.
        if (resource != null) {

            String reference = ServiceLocator.InstanceHolder.instance.getApiClient().getBaseUrl() + "/" + path;
            resource.setReference(reference);

            try {
                JsonRepresentation sendingRepresentation = new JsonRepresentation(body);
                resource.post(sendingRepresentation, MediaType.APPLICATION_JSON);
            } catch (Exception e) {
                // A thrown exception is reported with whatever status code the client holds at
                // that moment, and the method returns so none of the status branches below run.
                BCError error = new BCError(resource.getStatus().getCode(), e.toString());
                callback.onError(error);

                return null;
            }

            if (resource.getStatus().isSuccess()) {
                // The response body is not read; success is reported with an empty bundle.
                if (!isCancelled()) {
                    // Cancellation suppresses only this success report; the error reports below
                    // are sent even when the task was cancelled.
                    callback.onSuccess(new Bundle());
                }
            } else if (resource.getStatus().equals(org.restlet.data.Status.CLIENT_ERROR_UNAUTHORIZED)) {
                BCError error = new BCError(resource.getStatus().getCode(), "Access unauthorized by the server, check your credentials");
                callback.onError(error);
            } else if (resource.getStatus().equals(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND)) {
                BCError error = new BCError(resource.getStatus().getCode(), "Remote object not found");
                callback.onError(error);
            } else {
                BCError error = new BCError(resource.getStatus().getCode(), "An unexpected status was returned: " + resource.getStatus());
                callback.onError(error);
            }
        }

        return null;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setCallback(OperationListener callback) {
		this.callback = callback;
	}

	public final void setBody(JSONObject body) {
		this.body = body;
	}

}
