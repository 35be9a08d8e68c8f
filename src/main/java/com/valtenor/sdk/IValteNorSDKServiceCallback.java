/*
 * Package-private callbacks from the service: site and app-state changes, service start, errors,
 * and raw scan start, stop and result events.
 */
package com.valtenor.sdk;

interface IValteNorSDKServiceCallback {
    void onDidEnterASite();

    void onDidEnterBackground();

    void onDidEnterForeground();

    void onDidExitAllSites();

    void onDidStartService();

    void onError(String message);

    void onScanResult(String result);

    void onScanStart(String key, long time);

    void onScanStop(String key, long time);
}
