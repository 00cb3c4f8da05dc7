package com.bumptech.bumpapi;

/**
 * The screens and notes of a Bump session. BumpAPIImpl calls these from any thread.
 */
public interface BumpUIListener {
	/** Not yet in touch with the server. */
	void setStatusWarming();

	/** Ready: the user may bump. */
	void setStatusIdle();

	/** A bump was felt and is being matched by the server. */
	void setStatusConnecting();

	/** Matched with name: the user confirms or rejects. */
	void setStatusConfirm(String name);

	/** Confirmed here; waiting for name to confirm. */
	void setStatusWaiting(String name);

	/** Both sides confirmed: connected with name. */
	void setStatusMailbox(String name);

	void showOtherUserCanceled(String name);

	void showToast(String toastString);

	/** Shows the string messageResource formatted with otherUserName. */
	void showToast(int messageResource, String otherUserName);
}
