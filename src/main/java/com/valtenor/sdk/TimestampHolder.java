/*
 * Final class with no fields; neither constructor stores anything.
 */
package com.valtenor.sdk;

import java.util.Date;

final class TimestampHolder {
    public TimestampHolder() {
    }

    public TimestampHolder(Date modelTimestamp, boolean flag) {
    }
}
