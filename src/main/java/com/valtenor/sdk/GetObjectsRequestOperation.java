package com.valtenor.sdk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs a single GET for its identifier path and hands the parsed result to the OperationListener
 * passed to start().
 */
final class GetObjectsRequestOperation extends BCOperation {

    /**
     * Query parameters appended to the request path.
     */
    Map<String, String> queryParams;

    String siteId;

    OperationListener listener;

    /**
     * Only the read lock is taken, and read locks are shared, so two threads can both see null and
     * each build a Gson; the one assigned last is kept.
     */
    private final ReentrantReadWriteLock gsonLock = new ReentrantReadWriteLock();
    private final Lock gsonReadLock = gsonLock.readLock();

    private Gson gson;

    private ResourceGetTask task;
    private ResponseCallback responseCallback = new ResponseCallback(this);


    /**
     * Lazily creates the Gson instance with the date adapters registered.
     *
     * @return the gson
     */
    Gson getGson() {
        gsonReadLock.lock();
        try {
            if (gson == null) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, DateAdapters.SERIALIZER)
                        .registerTypeAdapter(Date.class, DateAdapters.DESERIALIZER)
                        .create();
            }
            return gson;
        } finally {
            gsonReadLock.unlock();
        }

    }

    public GetObjectsRequestOperation() {

    }

    /**
     * Starts the request.
     *
     * @param resultCallback notified when the operation is complete.
     */
    public final void start(OperationListener resultCallback) {
        // The listener must be set before execute(), because ResponseCallback reads it when the
        // task finishes.
        listener = resultCallback;
        task = new ResourceGetTask();
        task.setResourcePath(buildUrl());
        task.setCallback(responseCallback);
        task.execute();
    }


    /**
     * Appends each query parameter to the identifier, "?" before the first and "&" before the
     * rest. Example: {a=1} gives "path?a=1". HashMap order is not fixed, so parameter order can
     * vary. Keys and values are form-encoded as UTF-8, so "a b&c" is sent as "a+b%26c".
     */
    private String buildUrl() {
        String url = this.getIdentifier();

        if (queryParams != null) {
            String queryString = "";
            Set<String> keys = queryParams.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    queryString = queryString + (AccountTokenUtil.isBlank(queryString) ? "?" : "&");
                    String keyEncoded = URLEncoder.encode(key, "UTF-8");
                    String valEncoded = URLEncoder.encode(queryParams.get(key), "UTF-8");
                    queryString = queryString + keyEncoded + "=" + valEncoded;
                } catch (UnsupportedEncodingException exception) {
                    Log.e("BCGetObjectsRequestOperation", exception.toString());
                }
            }
            url += queryString;
        }

        return url;
    }
}
