package com.valtenor.sdk;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds visit counters by entry key for one named bucket with a key and a date.
 */
final class CacheBucket {
	
	String key;
	String name;
	Date date;
	
	/**
	 * A concurrent map, so entries can be read and merged from different threads.
	 */
	Map<String, VisitCounters> entries = new ConcurrentHashMap<String, VisitCounters>();
	
	public CacheBucket(String name, String key, Date date) {
		this.name = name;
		this.key = key;
		this.date = date;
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
