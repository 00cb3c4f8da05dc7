package com.bumptech.bumpapi;

/**
 * Told once when a Bump session ends, with FAIL_NONE when it ended connected.
 */
public interface StateMachineFinishListener {
	void stateMachineFinished(BumpConnectFailedReason reason);
}
