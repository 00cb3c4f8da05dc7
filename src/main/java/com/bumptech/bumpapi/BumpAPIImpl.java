package com.bumptech.bumpapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Runs a Bump session for BumpAPI: the records shared with the server, the link to it
 * (InternetComms) and the accelerometer (AndroidAcceloService). Warming up until the server
 * answers, then idle until a bump, connecting until the server matches it with another
 * phone's, then both users confirm. What the user should see goes to the BumpUIListener; the
 * end, once, to the StateMachineFinishListener on the handler's thread.
 */
class BumpAPIImpl implements BumpAcceloListener, InternetCommsListener, BumpDataManagerListener {

	/** The server's records this session listens to. */
	private static final String[] SERVER_RECORDS = { "otheruser", "otherconfirm", "nomatch", "apierror" };

	private final Context context;
	private final StateMachineFinishListener finishListener;
	private final BumpUIListener uiListener;
	private final Handler handler;
	private final float sensitivity;

	private BumpDataManager dataManager;
	private InternetComms internetComms;
	private AndroidAcceloService acceloService;
	private AndroidHardwareAdapter hardwareAdapter;

	/** The user the server matched this phone with, while the two confirm. */
	private String otherUserName;
	private boolean confirmed;
	private boolean otherConfirmed;
	private BumpConnection bumpConnection;
	private boolean released;

	/**
	 * @param sensitivity
	 *            the bump detector's scale (AndroidAcceloService)
	 */
	public BumpAPIImpl(Context context, StateMachineFinishListener finishListener,
			BumpUIListener uiListener, Handler handler, int sensitivity) {
		this.context = context;
		this.finishListener = finishListener;
		this.uiListener = uiListener;
		this.handler = handler;
		this.sensitivity = sensitivity;
	}

	/**
	 * Sets up a new session; runs off the UI thread.
	 */
	public void init() {
		dataManager = BumpDataManager.getFreshInstance();
		hardwareAdapter = new AndroidHardwareAdapter(context);
		dataManager.setHardwareAdapter(hardwareAdapter);
		dataManager.setRecString("bumpid", hardwareAdapter.getDeviceUID());
		dataManager.setRecString("hardwareid", hardwareAdapter.getHardwareID());
		dataManager.setRecString("bumpversion", hardwareAdapter.getBuildVersion());
		dataManager.setRecString("osid", hardwareAdapter.getOSName() + " " + hardwareAdapter.getOSVersion());
		dataManager.setRecDouble("starttime", System.currentTimeMillis() / 1000.0);
		for (int i = 0; i < SERVER_RECORDS.length; i++) {
			dataManager.addRecListeners(SERVER_RECORDS[i], this);
		}

		acceloService = new AndroidAcceloService(context, sensitivity);
		acceloService.setBumpListener(this);

		internetComms = InternetComms.getFreshInstance();
		internetComms.setInternetCommsListener(this);
	}

	/**
	 * Goes online, or warns that the phone has no network.
	 */
	public void onResume() {
		hardwareAdapter.keepDeviceAwake();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			handler.obtainMessage(BumpAPI.MESSAGE_WARNING,
					context.getString(BumpResources.string.bump_no_network)).sendToTarget();
			return;
		}
		internetComms.networkOn();
	}

	public void onPause() {
		acceloService.stopListeningForBumps();
		internetComms.networkOff();
		hardwareAdapter.letDeviceSleep();
	}

	/**
	 * Ends the session: the server hears goodbye (so a matched user learns this one left).
	 */
	public synchronized void release() {
		released = true;
		acceloService.stopListeningForBumps();
		acceloService.cancelBump();
		internetComms.setInternetCommsListener(null);
		if (internetComms.getNetworkAvailable()) {
			internetComms.sayGoodBye();
			internetComms.networkFlush();
		}
		internetComms.networkOff();
		hardwareAdapter.letDeviceSleep();
	}

	/** Whether the server answers. */
	public boolean networkAvailable() {
		return internetComms.getNetworkAvailable();
	}

	public void fakeBump() {
		acceloService.fakeBumpOccured();
	}

	/** The pairing, once both users confirmed. */
	public BumpConnection getBumpConnection() {
		return bumpConnection;
	}

	public void setName(String name) {
		dataManager.setRecString("myname", name);
		dataManager.setRecSendStatus("myname", 1);
	}

	public void setAPIKey(String key) {
		dataManager.setRecString("apikey", key);
		dataManager.setRecSendStatus("apikey", 1);
	}

	public void startBumpDetection() {
		acceloService.startListeningForBumps();
	}

	public void stopBumpDetection() {
		acceloService.stopListeningForBumps();
	}

	/**
	 * The user accepts the matched user.
	 */
	public synchronized void confirm() {
		confirmed = true;
		dataManager.setRecInt("confirm", 1);
		dataManager.setRecSendStatus("confirm", 1);
		internetComms.networkFlush();
		if (otherConfirmed) {
			connected();
		} else {
			uiListener.setStatusWaiting(otherUserName);
		}
	}

	/**
	 * The user turns the matched user down and may bump again.
	 */
	public synchronized void reject() {
		dataManager.setRecInt("confirm", 0);
		dataManager.setRecSendStatus("confirm", 1);
		internetComms.networkFlush();
		backToIdle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpAcceloListener#acceloServiceBumpOccurred()
	 */
	public void acceloServiceBumpOccurred() {
		// the bump's time is in "bumptimes" already; send it now and poll often for the match
		uiListener.setStatusConnecting();
		internetComms.startActiveServerPoll();
		internetComms.networkFlush();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.InternetCommsListener#internetCommsNetworkAvailabilityChange(boolean)
	 */
	public void internetCommsNetworkAvailabilityChange(boolean networkAvailable) {
		if (networkAvailable) {
			uiListener.setStatusIdle();
		} else {
			uiListener.setStatusWarming();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpDataManagerListener#recordUpdated(java.lang.String)
	 */
	public synchronized boolean recordUpdated(String key) {
		if (released) {
			return true;
		}
		if (key.equals("apierror")) {
			// 1: the key is unknown, 2: this library is too old
			finish(dataManager.getRecInt("apierror") == 2 ? BumpConnectFailedReason.FAIL_OLD_VERSION
					: BumpConnectFailedReason.FAIL_INVALID_KEY);
		} else if (key.equals("nomatch")) {
			uiListener.showToast(context.getString(BumpResources.string.bump_no_match));
			backToIdle();
		} else if (key.equals("otheruser")) {
			otherUserName = dataManager.getRecString("otheruser");
			confirmed = false;
			otherConfirmed = false;
			uiListener.setStatusConfirm(otherUserName);
		} else if (key.equals("otherconfirm") && otherUserName != null) {
			if (dataManager.getRecInt("otherconfirm") == 1) {
				otherConfirmed = true;
				if (confirmed) {
					connected();
				}
			} else {
				// the other user rejected or left
				uiListener.showOtherUserCanceled(otherUserName);
				backToIdle();
			}
		}
		return true;
	}

	private void backToIdle() {
		otherUserName = null;
		confirmed = false;
		otherConfirmed = false;
		internetComms.stopActiveServerPoll();
		uiListener.setStatusIdle();
	}

	private void connected() {
		bumpConnection = new BumpConnection(otherUserName);
		uiListener.setStatusMailbox(otherUserName);
		finish(BumpConnectFailedReason.FAIL_NONE);
	}

	/** Ends the session with reason on the UI thread, unless it has ended already. */
	private void finish(final BumpConnectFailedReason reason) {
		handler.post(new Runnable() {
			public void run() {
				if (!released) {
					finishListener.stateMachineFinished(reason);
				}
			}
		});
	}
}
