/*
 * Delayed step-down posted by BLEScanner.changeState: if the scanner is still
 * FOREGROUND_NOT_IN_SITE when it runs, it takes the queued next state and applies it through
 * changeState; otherwise it does nothing.
 */
package com.valtenor.sdk;

import android.content.Context;

final class ScanStopTask implements Runnable {

    private final Context context;
    private BLEScanner scanner;

    ScanStopTask(BLEScanner scanner, Context context) {
        this.scanner = scanner;
        this.context = context;
    }

    @Override
    public final void run() {
        if (this.scanner.getState() == ValteNorSDK.BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE) {
            Integer poll = this.scanner.stateQueue.poll();
            if (poll != null) {
                this.scanner.changeState(this.context, poll);
            }
        }

    }
}
