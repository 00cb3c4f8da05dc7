package com.bumptech.bumpapi;

import java.io.Serializable;

/**
 * The pairing BumpAPI returns under EXTRA_CONNECTION: the user at the other phone.
 */
public class BumpConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String otherUserName;

	BumpConnection(String otherUserName) {
		this.otherUserName = otherUserName;
	}

	/** The name the other user bumped with. */
	public String getOtherUserName() {
		return otherUserName;
	}
}
