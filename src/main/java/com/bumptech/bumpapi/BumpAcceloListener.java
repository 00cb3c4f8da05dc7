package com.bumptech.bumpapi;

/**
 * Told by AndroidAcceloService when the phone was bumped.
 */
public interface BumpAcceloListener {
	void acceloServiceBumpOccurred();
}
