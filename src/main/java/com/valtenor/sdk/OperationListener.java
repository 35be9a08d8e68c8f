/*
 * Callback pair for an operation's outcome: an error, or a result Bundle.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationListener {
    void onError(BCError error);
    void onSuccess(Bundle result);
}
