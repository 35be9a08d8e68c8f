/*
 * Guava Function that maps each BCBeacon to the value of its getAccuracy, for use in transforms or
 * orderings.
 */
package com.valtenor.sdk;

import com.google.common.base.Function;

final class AccuracyFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        BCBeacon beacon = (BCBeacon) obj;
        return beacon.getAccuracy();
    }
}
