/*
 * Callbacks for account results: a person logged in, a log-off, or an error.
 */
package com.valtenor.sdk;

public interface IBCAccountManagerCallback {
    void onDidFailWithError(BCError error);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();
}
