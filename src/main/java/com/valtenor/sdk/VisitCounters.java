package com.valtenor.sdk;

final class VisitCounters {
    int lastCount = 0;
    int count = 0;
    private int pendingCount = 0;
    int total = 0;
    int offset = 0;
    int maxCount = 0;

    /**
     * Only a negative count on the previous counters is carried over, into pendingCount, lastCount
     * and maxCount. A null argument or a count of zero or more gives all-zero counters.
     */
    public VisitCounters(VisitCounters lastCounters) {
        if (lastCounters != null) {
            if (lastCounters.count < 0) {
                this.pendingCount = lastCounters.count;
                this.lastCount = this.pendingCount;
                this.maxCount = lastCounters.maxCount;
            }
        }
    }

    public VisitCounters() {
    }
}
