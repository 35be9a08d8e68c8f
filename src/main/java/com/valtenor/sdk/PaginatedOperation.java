package com.valtenor.sdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * The operation used when a fetch operation needs to traverse multiple pages to be completed.
 */
final class PaginatedOperation extends BCOperation {
    Map<String, String> parameters = new HashMap<String, String>();

    String bluetoothAddress;
    String ibeaconKey;

    String path;

    Location location;

    private Paginator paginator;

    /**
     * Starts off the Paginator to fetch all pages; once it returns, the handler receives
     * onSuccess or onError depending on the server response.
     * 
     * @param handler
     */
    public void executeAsync(OperationListener handler) {
        // The identifier is passed as the paginator's path; a blank identifier makes fetchPage
        // return without sending any request.
        paginator = new Paginator(this, getIdentifier(), parameters, handler);
        // Must be set before fetchPage(1) so that the first response goes on to request the
        // following pages.
        paginator.fetchAllPages = true;
        paginator.fetchPage(1);
    }
}
