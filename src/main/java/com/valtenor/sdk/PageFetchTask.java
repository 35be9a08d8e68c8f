/*
 * Fetches one page of a paginated GET endpoint in the background and hands the raw JSON text to a
 * PaginatorCallback. The caller sets a URL template holding page=:currentPage and
 * perPage=:perPage, a BCPagination giving the page size, and the callback, then executes with the
 * page number as the first argument. The template is filled, zero values are stripped, the result
 * is appended to the API base URL, and the response status selects the success or error callback.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

final class PageFetchTask extends AsyncTask<Integer, Void, Void> {
    private ClientResource resource;
    private PaginatorCallback callback;
    private String urlTemplate;
    /**
     * Starts as a fresh BCPagination; Paginator replaces it with the pagination of the latest
     * response, so later pages use the page size the server reported.
     */
    private BCPagination pagination;

    public PageFetchTask() {
        ApiClient apiClient = ServiceLocator.InstanceHolder.instance.getApiClient();
        resource = apiClient.getClient();

        pagination = new BCPagination();
    }

	@Override
	protected final Void doInBackground(Integer... params) {
	    
	    return fetchPage(params);
	}

	private Void fetchPage(Integer... params) {
        if (resource != null) {
            // Only the first execute argument is used; executing with none throws before any
            // request is made.
            int page = params[0];
            String url = urlTemplate;

            if (!AccountTokenUtil.isBlank(url)) {
                // For example page 3 with a page size of 50 turns
                // "beacons?page=:currentPage&perPage=:perPage" into "beacons?page=3&perPage=50".
                url = url.replace("page=:currentPage", "page=" + page);
                url = url.replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
            }
            // A zero page drops the parameter instead of sending page=0; the three replacements
            // cover it in the middle, at the start or as the only parameter, so
            // "x?page=0&perPage=20" becomes "x?perPage=20". The match is case-sensitive, so
            // perPage is never touched here.
            if (page == 0) {
                url = url.replace("&page=" + page, "");
                url = url.replace("page=" + page + "&", "");
                url = url.replace("page=" + page, "");
            }

            // A zero page size is dropped the same way; if page and page size are both zero and
            // there are no other parameters, a bare trailing "?" is left.
            if (pagination.getPerPage() == 0) {
                url = url.replace("&perPage=" + pagination.getPerPage(), "");
                url = url.replace("perPage=" + pagination.getPerPage() + "&", "");
                url = url.replace("perPage=" + pagination.getPerPage(), "");
            }
            String endpoint = ServiceLocator.InstanceHolder.instance.getApiClient().getBaseUrl() + "/" + url;
            resource.setReference(endpoint);
            try {
                resource.get(MediaType.APPLICATION_JSON);
            } catch (Exception e) {
                BCError error = new BCError(resource.getStatus().getCode(), e.toString());
                callback.onError(error);
                return null;
            }

            if (resource.getStatus().isSuccess()) {
                JsonRepresentation jsonRepresentation;
                try {
                    jsonRepresentation = new JsonRepresentation(resource.getResponseEntity());
                    
                    try {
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

	public final void setPagination(BCPagination pagination) {
		this.pagination = pagination;
	}

	public final void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public final void setCallback(PaginatorCallback callback) {
		this.callback = callback;
	}
}
