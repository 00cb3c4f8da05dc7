package com.bumptech.bumpapi;

/**
 * Listens to a record of the BumpDataManager: recordUpdated(key) is called when a new value for
 * the record key came from the server. Returning true marks the value read.
 */
public interface BumpDataManagerListener {
	boolean recordUpdated(String key);
}
