package com.valtenor.sdk;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the RSSI counters by beacon UUID for one scan, linked to the scan before it.
 */
final class CacheBucket {
	
	String previousScanId;
	String scanId;
	Date startTime;
	
	/**
	 * A concurrent map, so entries can be read and merged from different threads.
	 */
	Map<String, VisitCounters> entries = new ConcurrentHashMap<String, VisitCounters>();
	
	public CacheBucket(String scanId, String previousScanId, Date startTime) {
		this.scanId = scanId;
		this.previousScanId = previousScanId;
		this.startTime = startTime;
	}
	
	// Copies every entry of the given bucket into this one.
	public final void mergeFrom(CacheBucket cacheBucket) {
		if(cacheBucket == null) {
			return;
		}
		
    	Map<String, VisitCounters> entries = cacheBucket.entries;
        
    	Iterator<String> it = entries.keySet().iterator();
    	while(it.hasNext()) {
    		String keyString = it.next();
    		
    		// Each counter is copied into a new VisitCounters object rather than sharing the
    		// instance.
    		this.entries.put(keyString, new VisitCounters(entries.get(keyString)));
    	}
	}
}
