/*
 * Factory methods create POST operations typed for beacon visits or markers, each with a fixed
 * identifier.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * An operation that posts a JSON body to the REST API.
 */
final class PostOperation extends BCOperation {
    /**
     * Both the body and the task below are left null by the factory methods.
     */
    JSONObject body;

    JsonPostTask task;


    public static PostOperation createBeaconVisitsOperation() {
        PostOperation postOperation = new PostOperation();
        postOperation.setType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        postOperation.setIdentifier("beaconvisits");

        return postOperation;
    }
    
    public static PostOperation createMarkersOperation() {
        PostOperation postOperation = new PostOperation();
        postOperation.setType(BCOperationType.BC_OPERATION_TYPE_POST_MARKERS);
        postOperation.setIdentifier("markers");

        return postOperation;
    }
}
