package com.valtenor.sdk;

import android.provider.Settings;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * IdentityProvider is used to generate a unique identifier if the ID for Advertisers isn't provided.
 */
class IdentityProvider {
	private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	private final Lock stateWriteLock = stateLock.writeLock();
	
	private String identifier;
	
	private final ReentrantReadWriteLock identityLock = new ReentrantReadWriteLock();
    private final Lock identityReadLock = identityLock.readLock();
    private final Lock identityWriteLock = identityLock.writeLock();
    
    private String identityValue;
	
    /**
     * Returns the same identifier when called from the same instance of IdentityProvider,
     * generating a random "bc:" prefixed one on first use.
     */
	public final String getIdentifier() {
		stateWriteLock.lock();
    	try {
    		if (AccountTokenUtil.isBlank(identifier)) {
    			identifier = UUID.randomUUID().toString();
    			identifier = "bc:"+identifier;
    		}
    		
    		return identifier;
    	} finally {
    		stateWriteLock.unlock();
    	}
	}
	
	/**
	 * Returns the identity value last stored by setIdentityValue.
	 */
	public final String getIdentityValue() {
		identityReadLock.lock();
    	try {
    		return identityValue;
    	} finally {
    		identityReadLock.unlock();
    	}
	}
	
	/**
	 * Sets a value that uniquely identifies a user.
	 * <p>
	 * If the value is blank, the ANDROID_ID of the device is used instead; if that is
	 * unavailable too, a random "bc:" prefixed identifier is generated.
	 * @param value that identifies the unique user to the service.
	 */
	public final void setIdentityValue(String value) {
		identityWriteLock.lock();
    	try {
    		// The caller's value is stored first and then replaced if blank, so the result always
    		// ends up with a "bc:" or "aid:" prefix.
    		identityValue = value;
    		if (AccountTokenUtil.isBlank(identityValue)) {
    			try {
	    		    // Without a service context the ANDROID_ID lookup is skipped and the code
	    		    // falls through to a random identifier.
	    		    if (ValteNorSDKService.getServiceContext() != null) {
    			        String androidID = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    			        identityValue = androidID;
	    		    }
    			} catch (Exception e) {
    				Log.e("BCIdentityProvider", e.toString());
    			}
    		}
    		
    		if (AccountTokenUtil.isBlank(identityValue)) {
    			identityValue = UUID.randomUUID().toString();
    			identityValue = "bc:"+identityValue;
    		} else {
    			// A value passed in by the caller also gets the "aid:" prefix, not just the
    			// ANDROID_ID.
    			identityValue = "aid:"+identityValue;
    		}
    	} finally {
    		identityWriteLock.unlock();
    	}
	}

	/**
	 * Requests an advertising identifier in the background when no identity value is set.
	 */
	public IdentityProvider() {
		// On a new instance identityValue is still null, so this check is always true and the task
		// always runs.
		String vendorID = getIdentityValue();
	    if (AccountTokenUtil.isBlank(vendorID)) {
	        new AdvertisingIdTask().execute();
	    }
	}
}
