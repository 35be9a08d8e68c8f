/*
 * Issues one GET for a JSON resource at the API base URL joined with a path, in the background,
 * and passes the response text or an error to a ResponseCallback. The caller sets the path and
 * callback before execute; the execute arguments are ignored. The client is obtained from
 * ApiClient when the task is built, and the base URL is read when the request runs.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

final class ResourceGetTask extends AsyncTask<Object, Void, Void> {
    private ClientResource resource;
    private ResponseCallback callback;
    private String resourcePath;
    
    public ResourceGetTask() {
        ApiClient apiClient = ServiceLocator.InstanceHolder.instance.getApiClient();
        resource = apiClient.getClient();
    }

	@Override
	protected Void doInBackground(Object... params) {
	    
	    // Without a client nothing is requested and the callback is never called.
	    if (resource != null) {
            // A base URL B and path "sites/7" give "B/sites/7"; the path is appended as given,
            // with no encoding.
            String endpoint = ServiceLocator.InstanceHolder.instance.getApiClient().getBaseUrl() + "/" + resourcePath;
            resource.setReference(endpoint);
            try {
                resource.get(MediaType.APPLICATION_JSON);
            } catch (Exception e) {
                // A thrown request reports the client's current status code with the exception
                // text and skips the status checks.
                BCError error = new BCError(resource.getStatus().getCode(), e.toString());
                callback.onError(error);
                return null;
            }

            if (resource.getStatus().isSuccess()) {
                JsonRepresentation jsonRepresentation;
                try {
                    // The body must be a JSON object; an unreadable entity, or one that is not an
                    // object, is reported as an error carrying the success status code.
                    jsonRepresentation = new JsonRepresentation(resource.getResponseEntity());
                    
                    try {
                        // Cancellation only stops the success report; the error paths still call
                        // the callback.
                        if (!isCancelled()) {
                            JSONObject object = jsonRepresentation.getJsonObject();
                            String json = object.toString();
                            callback.onSuccess(json);
                        }
                    } catch (JSONException e) {
                        BCError error = new BCError(resource.getStatus().getCode(), e.toString());
                        callback.onError(error);
                    }
                } catch (IOException e) {
                    BCError error = new BCError(resource.getStatus().getCode(), e.toString());
                    callback.onError(error);
                }
            } else if (resource.getStatus().equals(org.restlet.data.Status.CLIENT_ERROR_UNAUTHORIZED)) {
                BCError error = new BCError(resource.getStatus().getCode(), "Access unauthorized by the server, check your credentials");
                callback.onError(error);
            } else if(resource.getStatus().equals(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND)) {
                BCError error = new BCError(resource.getStatus().getCode(), "Remote object not found");
                callback.onError(error);
            } else {
                BCError error = new BCError(resource.getStatus().getCode(), "An unexpected status was returned: " + resource.getStatus());
                callback.onError(error);
            }
        }
	    
	    return null;
	}

	public final void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public final void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}
}
