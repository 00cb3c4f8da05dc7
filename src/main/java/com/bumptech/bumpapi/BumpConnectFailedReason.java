package com.bumptech.bumpapi;

/**
 * How a Bump session ended; BumpAPI returns it under EXTRA_REASON unless it is FAIL_NONE.
 */
public enum BumpConnectFailedReason {
	/** Connected. */
	FAIL_NONE,
	/** The user closed the Bump screen. */
	FAIL_USER_CANCELED,
	/** The user closed the Bump screen while the server could not be reached. */
	FAIL_NETWORK_UNAVAILABLE,
	/** The server does not know the API key. */
	FAIL_INVALID_KEY,
	/** The server no longer serves this version of the library. */
	FAIL_OLD_VERSION
}
