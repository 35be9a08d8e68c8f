/*
 * Drives a multi-page GET: fetchPage builds a URL template from the operation path and query
 * parameters and starts a PageFetchTask, whose PaginatorCallback parses each response into the
 * typed lists here. The callback updates pagination, clears inProgress and, when fetchAllPages is
 * set and pages remain, calls fetchPage for the next page; otherwise it delivers the collected
 * list to resultCallback. One request runs at a time, tracked by the volatile inProgress flag.
 */
package com.valtenor.sdk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The paginator is used when there are multiple pages returned when the request is fetched.
 * <p>
 * The paginator collects each page's results; once all pages have been collected, it
 * calls "resultCallback.onSuccess".
 */
final class Paginator {

    /**
     * Replaced by the pagination object of each response; the next PageFetchTask reads its page
     * size from here.
     */
    BCPagination pagination = new BCPagination();

    String baseUrl;
    Map<String, String> params;
    private PageFetchTask fetchTask;
    BCOperation operation;
    volatile boolean inProgress;
    boolean fetchAllPages;
    OperationListener resultCallback;
    private PaginatorCallback callback;
    
    /**
     * Results from all pages accumulate in arrival order; each list is synchronized because the
     * callback appends to it from the task's background thread.
     */
    List<BCBeacon> beacons;
    List<BCSite> sites;
    List<BCCategory> categories;
    List<BCBeaconRegion> beaconRegions;
    List<BCTeam> teams;
    List<BCApp> apps;
    List<BCPerson> teammates;
    List<BCTeamInvite> teamInvites;
    
    private Gson gson;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    
    public Paginator(BCOperation operation, String operationPath, Map<String, String> params, OperationListener handler) {
        this.operation = operation;
        this.baseUrl = operationPath;
        this.params = params;
        this.resultCallback = handler;
        
        this.callback = new PaginatorCallback(this);
        
        inProgress = false;
        fetchAllPages = false;

        beacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        sites = Collections.synchronizedList(new ArrayList<BCSite>());
        categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        apps = Collections.synchronizedList(new ArrayList<BCApp>());
        teammates = Collections.synchronizedList(new ArrayList<BCPerson>());
        teamInvites = Collections.synchronizedList(new ArrayList<BCTeamInvite>());
    }

    /**
     * Built on first use with the Date adapters and then reused for the parsing of every page.
     */
    Gson getGson() {
        readLock.lock();

        try {
            if (gson == null) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, DateAdapters.SERIALIZER)
                        .registerTypeAdapter(Date.class, DateAdapters.DESERIALIZER)
                        .create();
            }

            return gson;
        } finally {
            readLock.unlock();
        }
    }

    void fetchPage(int page) {
        if (AccountTokenUtil.isBlank(baseUrl)) {
            return;
        }
        // A call made while a page is still outstanding is dropped, not queued.
        if (inProgress) {
            return;
        }

        fetchTask = new PageFetchTask();
        fetchTask.setPagination(pagination);
        fetchTask.setUrlTemplate(buildUrl());
        fetchTask.setCallback(callback);

        // Set before the task starts, so its callback's clearing of the flag cannot come first.
        inProgress = true;
        fetchTask.execute(page);
    }

    private String buildUrl() {
        // Placeholders stay unresolved here and are filled by PageFetchTask; with base "beacons"
        // and one parameter site=12 the template is
        // "beacons?page=:currentPage&perPage=:perPage&site=12". Parameters follow the map's
        // iteration order.
        String url = baseUrl + "?page=:currentPage&perPage=:perPage";

        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    // Keys and values are form-encoded as UTF-8, so "a b&c" goes as "a+b%26c".
                    String encodedKey = URLEncoder.encode(key, "UTF-8");
                    String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");

                    url += "&" + encodedKey + "=" + encodedValue;
                } catch (UnsupportedEncodingException e) {
                    // A pair that cannot be encoded is logged and left out of the URL.
                    Log.e("BCPaginator", e.toString());
                }
            }
        }

        return url;
    }
}
