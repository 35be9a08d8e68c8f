package com.valtenor.sdk;

final class VisitCounters {
    int lastAverageRssi = 0;
    int averageRssi = 0;
    private int carriedAverageRssi = 0;
    int rssiTotal = 0;
    int readingCount = 0;
    int measuredPower = 0;

    /**
     * Only a negative average on the previous counters is carried over, into carriedAverageRssi,
     * lastAverageRssi and measuredPower. A null argument or an average of zero or more gives
     * all-zero counters.
     */
    public VisitCounters(VisitCounters lastCounters) {
        if (lastCounters != null) {
            if (lastCounters.averageRssi < 0) {
                this.carriedAverageRssi = lastCounters.averageRssi;
                this.lastAverageRssi = this.carriedAverageRssi;
                this.measuredPower = lastCounters.measuredPower;
            }
        }
    }

    public VisitCounters() {
    }
}
