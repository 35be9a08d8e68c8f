/*
 * Delayed step-down posted by BLEScanner.changeState: if the scanner is still FOREGROUNDED when it
 * runs, it takes the queued next state and applies it through changeState; otherwise it does
 * nothing.
 */
package com.valtenor.sdk;

import android.content.Context;

final class ScanStartTask implements Runnable {

    private final Context context;
    private BLEScanner scanner;

    ScanStartTask(BLEScanner scanner, Context context) {
        this.scanner = scanner;
        this.context = context;
    }

    @Override
    public final void run() {
        if (this.scanner.getState() == ValteNorSDK.BC_SCAN_STATE_APP_FOREGROUNDED) {
            Integer poll = this.scanner.stateQueue.poll();
            if (poll != null) {
                this.scanner.changeState(this.context, poll);
            }
        }

    }
}
