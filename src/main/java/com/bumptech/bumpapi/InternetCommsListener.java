package com.bumptech.bumpapi;

/**
 * Told by InternetComms when the server becomes reachable or is lost.
 */
interface InternetCommsListener {
	void internetCommsNetworkAvailabilityChange(boolean networkAvailable);
}
