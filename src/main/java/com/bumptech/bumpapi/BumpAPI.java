package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Activity that creates and runs the Bump UI. Takes the responsibility of
 * displaying Bump messages and transitions over from BumpAPIImpl.
 */
public class BumpAPI extends Activity implements StateMachineFinishListener, BumpUIListener {

	/**
	 * Extra passed to the Bump Activity that contains the User's name.
	 */
	public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";

	/**
	 * Extra passed to the Bump Activity with the Bump API key.
	 */
	public static final String EXTRA_API_KEY = "EXTRA_API_KEY";

	/**
	 * Extra passed to the Bump Activity that contains an optional description
	 * for the Bump Action. E.g. "Bump to exchange contacts".
	 */
	public static final String EXTRA_ACTION_MSG = "EXTRA_ACTION_MSG";

	/**
	 * Extra passed back with the Bump BumpConnection.
	 */
	public static final String EXTRA_CONNECTION = "EXTRA_CONNECTION";

	/**
	 * Extra passed back with the fail reason.
	 */
	public static final String EXTRA_REASON = "EXTRA_REASON";

	/*
	 * Handler message types that are used to fulfill the BumpUIListener
	 * interface.
	 */
	public static final int MESSAGE_WARMING = 1;
	public static final int MESSAGE_IDLE = 2;
	public static final int MESSAGE_WAITING = 3;
	public static final int MESSAGE_CONNECTING = 4;
	public static final int MESSAGE_CONFIRM = 5;
	public static final int MESSAGE_MAILBOX = 6;
	public static final int MESSAGE_TOAST = 7;
	public static final int MESSAGE_WARNING = 8;
	public static final int MESSAGE_HIDE_TOAST = 9;

	/**
	 * The request code for editing the user's name.
	 */
	private static final int REQUEST_EDIT_USER = 1;

	/**
	 * The animated Bump hands.
	 */
	private ImageView bumpRightHand, bumpLeftHand;

	/**
	 * Text above the Bump logo.
	 */
	private TextView statusText;

	/**
	 * The spinner that indicates progress.
	 */
	private ProgressBar progressSpinner;

	/**
	 * The name of the user.
	 */
	private String mUserName;

	/**
	 * The key for the API.
	 */
	private String mAPIKey;

	/**
	 * The "Bump to exchange contacts or images" text box.
	 */
	private TextView startPrompt;

	/**
	 * The name of the user.
	 */
	private TextView startUserName;

	/**
	 * The layout that is shown when it is safe to Bump.
	 */
	private View startView;

	/**
	 * The layout that is shown when the user has to confirm the connection.
	 */
	private View confirmView;

	/**
	 * The container of the Bump Logo.
	 */
	private View bumpIcon;

	/**
	 * The container of the Bump Signal animation.
	 */
	private View bumpSignalIcon;

	/**
	 * The dynamic layout group. This changes as the state of the application
	 * changes. States are: Idle (Bump to Connect), Confirm (Confirm to
	 * connect), etc.
	 */
	private ViewGroup contentLayout;

	/**
	 * The Bump Implementation object does most of the work for us.
	 */
	private BumpAPIImpl APIImpl;

	/**
	 * A thread that initializes the API.
	 */
	private Thread initThread;

	/**
	 * Is the status notification displayed?
	 */
	private boolean isToastVisible;

    /**
     * Warning label shown below the content layout.
     */
    private TextView lblWarning;

	/**
	 * Resources for getting the Bump UI strings.
	 */
	public Resources resources;

	/**
	 * The Bump UI thread handler. The setStatus functions are all wrappers
	 * that send messages to this Handler.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Wait until initThread completes to ensure that APIImpl is
			// initialized.
			try {
				// Every UI update runs through this handler and may touch APIImpl, so it blocks
				// the UI thread until init() has returned. Messages posted by APIImpl while init()
				// is still running are held here until then. An interrupt is swallowed and the
				// message is handled anyway.
				initThread.join();
			} catch (InterruptedException e) {
			}

			// Codes outside the listed constants are ignored. The String casts assume the senders
			// below put a String (or null) in msg.obj.
			switch (msg.what) {
			case MESSAGE_WARMING:
				onStatusWarming();
				break;
			case MESSAGE_IDLE:
				onStatusIdle();
				break;
			case MESSAGE_CONNECTING:
				onStatusConnecting();
				break;
			case MESSAGE_WARNING:
				onShowWarning((String)msg.obj);
				break;
			case MESSAGE_WAITING:
				onStatusWaiting((String) msg.obj);
				break;
			case MESSAGE_CONFIRM:
				onStatusConfirm((String) msg.obj);
				break;
			case MESSAGE_MAILBOX:
				onStatusMailbox((String) msg.obj);
				break;
			case MESSAGE_TOAST:
				onShowToast((String) msg.obj);
				break;
			case MESSAGE_HIDE_TOAST:
				onHideToast();
				break;
			}
		}
	};

	/**
	 * Handles all the view clicks.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == BumpResources.id.bump_logo) {
				onBumpButton(v);
			} else if (v.getId() == BumpResources.id.close_window) {
				onCloseButton(v);
			} else if (v.getId() == BumpResources.id.start_edit_name) {
				onEditButton(v);
			} else if (v.getId() == BumpResources.id.no_button) {
				onRejectBump(v);
			} else if (v.getId() == BumpResources.id.yes_button) {
				onConfirmBump(v);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(APIImpl == null)
		{
			// APIImpl is created at most once per instance. The same handler is passed in, so
			// status callbacks from APIImpl come back to this Activity's UI thread.
			APIImpl = new BumpAPIImpl(this, this, this, handler, 8);
			// Start a thread to init the APIImpl
			initThread = new Thread() {
				public void run() {
					APIImpl.init();
				};
			};
			// init() runs off the UI thread. Callers that need APIImpl ready must join initThread
			// first, as handleMessage, onCreate and releaseResources do.
			initThread.start();
		}
		setContentView(BumpResources.layout.bump_api_popup);

		// Set up the Bump Logo to be clickable.
		findViewById(BumpResources.id.bump_logo).setOnClickListener(onClickListener);
		findViewById(BumpResources.id.close_window).setOnClickListener(onClickListener);

		// Reset on each create because a new layout starts with the notify bar in its
		// layout-defined state.
		isToastVisible = false;

		statusText = (TextView) findViewById(BumpResources.id.status);
		progressSpinner = (ProgressBar) findViewById(BumpResources.id.progress);
		bumpRightHand = (ImageView) findViewById(BumpResources.id.bump_hand_right);
		bumpLeftHand = (ImageView) findViewById(BumpResources.id.bump_hand_left);
		bumpSignalIcon = findViewById(BumpResources.id.bump_signal);
		bumpIcon = findViewById(BumpResources.id.bump_icon);
		contentLayout = (ViewGroup) findViewById(BumpResources.id.content_layout);

		// Standard Bump messages for each stage.
		LayoutInflater inflater = getLayoutInflater();
		// startView and confirmView are inflated once and reused across state changes. The waiting
		// views are inflated fresh each time.
		startView = inflater.inflate(BumpResources.layout.bump_start_view, null);

		startView.findViewById(BumpResources.id.start_edit_name).setOnClickListener(
				onClickListener);
		startPrompt = (TextView) startView.findViewById(BumpResources.id.start_prompt);
		startUserName = (TextView) startView.findViewById(BumpResources.id.start_user_name);

		confirmView = inflater.inflate(BumpResources.layout.bump_confirm_view, null);
		confirmView.findViewById(BumpResources.id.yes_button).setOnClickListener(
				onClickListener);
		confirmView.findViewById(BumpResources.id.no_button).setOnClickListener(
				onClickListener);
		
		resources = getResources();

		final Intent intent = getIntent();
		try {
			// setUserName and setAPIKey below forward to APIImpl, so this waits for init() to
			// return before passing the Intent extras on.
			initThread.join();
		} catch (InterruptedException e) {
		}
		setUserName(intent.getStringExtra(EXTRA_USER_NAME));
		setAPIKey(intent.getStringExtra(EXTRA_API_KEY));
		setActionMessage(intent.getStringExtra(EXTRA_ACTION_MSG));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		APIImpl.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// APIImpl is paused before the Activity's own onPause. In onResume it is resumed after
		// super.onResume.
		APIImpl.onPause();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Also when the Activity goes without the close path (rotation, the system); a second
		// release after stateMachineFinished does no harm.
		releaseResources();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is routed through the close path so a result is set and resources are released.
		// Returning true stops the default Back handling.
		case KeyEvent.KEYCODE_BACK:
			onCloseButton(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    public void onShowWarning(String warning)
    {
        // The label is created and attached only on the first warning. Later warnings reuse it and
        // only replace its text.
        if(lblWarning == null)
        {
            lblWarning = new TextView(this);
            lblWarning.setTextColor(ColorStateList.valueOf(Color.RED));
            lblWarning.setTypeface(Typeface.DEFAULT_BOLD);
            lblWarning.setGravity(Gravity.CENTER_HORIZONTAL);

            RelativeLayout layout = (RelativeLayout) findViewById(BumpResources.id.api_popup);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Placed under content_layout inside the api_popup RelativeLayout.
            params.addRule(RelativeLayout.BELOW, BumpResources.id.content_layout);
            layout.addView(lblWarning, params);
        }

        lblWarning.setText(warning);
    }

	/**
	 * Called when the activity is terminated.
	 */
	public void releaseResources() {
		// Wait until initThread completes.
		try {
			initThread.join();
		} catch (InterruptedException e) {
		}
		APIImpl.release();
	}

	/**
	 * When the X is clicked, call stateMachineFinished.
	 * 
	 * @see stateMachineFinished
	 */
	private void onCloseButton(View button) {
		// The reason reported for a user close depends on network state at that moment. Without a
		// network it is reported as FAIL_NETWORK_UNAVAILABLE rather than a cancel.
		if(APIImpl.networkAvailable())
		{
			stateMachineFinished(BumpConnectFailedReason.FAIL_USER_CANCELED); // user canceled
		}
		else
		{
			stateMachineFinished(BumpConnectFailedReason.FAIL_NETWORK_UNAVAILABLE); // no network
		}
	}

	/**
	 * When the edit button is clicked, bring up a dialog to edit the user's
	 * name.
	 */
	private void onEditButton(View editButton) {
		Intent editIntent = new Intent(this, EditTextActivity.class);
		// These extra keys must match the ones EditTextActivity reads. Its result comes back under
		// "EXTRA_RESULT" in onActivityResult.
		editIntent.putExtra("EXTRA_DEFAULT", mUserName);
		editIntent.putExtra("EXTRA_PROMPT", resources
				.getString(BumpResources.string.bump_edit_name));
		startActivityForResult(editIntent, REQUEST_EDIT_USER);
	}

	/**
	 * When the bump logo is clicked, simulate a Bump.
	 */
	private void onBumpButton(View bumpButton) {

		// This tests if the application is being run on an emulated device.
		if (Settings.System.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID) == null) {
			// A simulated bump happens only when ANDROID_ID is null, which this code treats as
			// running on an emulator. On other devices tapping the logo does nothing.
			APIImpl.fakeBump();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bumptech.bumpapi.StateMachineFinishListener#stateMachineFinished
	 * (com.bumptech.bumpapi.BumpConnectFailedReason)
	 */
	public void stateMachineFinished(BumpConnectFailedReason reason) {

		// If the result is OK, extract the Bump BumpConnection, otherwise
		// set the fail reason.
		Intent resultIntent = new Intent();

		// Only FAIL_NONE returns a connection, with RESULT_OK. Every other reason is returned
		// under EXTRA_REASON with RESULT_CANCELED.
		switch (reason) {
		case FAIL_NONE:
			resultIntent.putExtra(BumpAPI.EXTRA_CONNECTION, APIImpl
					.getBumpConnection());
			setResult(RESULT_OK, resultIntent);
			break;

		default:
			resultIntent.putExtra(BumpAPI.EXTRA_REASON, reason);
			setResult(RESULT_CANCELED, resultIntent);
		}

		// releaseResources waits for init() to finish and then releases APIImpl before the
		// Activity finishes. Back and close go through here; onDestroy releases on other exits.
		releaseResources();
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled edit or any other request code leaves the name unchanged.
		if (requestCode == REQUEST_EDIT_USER && resultCode == Activity.RESULT_OK) {
			setUserName(data.getStringExtra("EXTRA_RESULT"));
		}
	}

	/**
	 * Sets the user's name for use in Bump UI and provied to BumpAPIImpl.
	 * 
	 * @param userName
	 *            The user's name.
	 */
	private void setUserName(String userName) {
		// A null name is ignored, so the previous name stays on screen and in APIImpl. This
		// applies both to a missing extra and to a null edit result.
		if (userName == null)
			return;
		mUserName = userName;
		startUserName.setText(userName);
		APIImpl.setName(mUserName);
	}

	/**
	 * Sets the API key for use in BumpAPIImpl.
	 */
	private void setAPIKey(String appKey) {
		// A missing key leaves APIImpl without a key from this Activity.
		if (appKey == null)
			return;
		mAPIKey = appKey;
		APIImpl.setAPIKey(mAPIKey);
	}

	/**
	 * Sets the Default "Bump to Exchange Contacts" string shown to the user.
	 */
	private void setActionMessage(String actionMessage) {

		// Without the extra, the built-in default action text is shown.
		if (actionMessage == null) {
			actionMessage = resources.getString(BumpResources.string.bump_default_action);
		}
		startPrompt.setText(actionMessage);
	}

	/**
	 * User hit Confirm dialog.
	 */
	private void onConfirmBump(View okButton) {
		APIImpl.confirm();	
	}

	/**
	 * User hit Rejected dialog.
	 */
	private void onRejectBump(View cancelButton) {
		APIImpl.reject();
		// The local cancel toast is shown directly because this method already runs on the UI
		// thread from a click.
		onShowToast(resources.getText(BumpResources.string.bump_you_canceled));
	}

	/**
	 * Show Warming UI.
	 */
	private void onStatusWarming() {
		statusText.setText(resources.getString(BumpResources.string.bump_warming_up));
		progressSpinner.setVisibility(View.VISIBLE);
		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.INVISIBLE);
		bumpIcon.setBackgroundDrawable(null);

		// Clearing first lets a reused view such as startView be added again. A view that still
		// has a parent cannot be added to another.
		contentLayout.removeAllViews();
		contentLayout.addView(startView);

		// Bump detection is off during warm-up. Only the Idle state turns it on.
		APIImpl.stopBumpDetection();
	}
	
	/**
	 * Show Idle UI.
	 */
	private void onStatusIdle() {
		AnimationSet rightHandSet = (AnimationSet) AnimationUtils
				.loadAnimation(this, BumpResources.anim.bump_right_hand);
		AnimationSet leftHandSet = (AnimationSet) AnimationUtils
				.loadAnimation(this, BumpResources.anim.bump_left_hand);
		AnimationLooper looper = new AnimationLooper(bumpLeftHand,
				leftHandSet, bumpRightHand, rightHandSet);
		looper.start();

		statusText.setText(resources.getString(BumpResources.string.bump_to_connect));
		progressSpinner.setVisibility(View.GONE);
		bumpSignalIcon.setVisibility(View.INVISIBLE);
		bumpIcon.setBackgroundDrawable(null);

		contentLayout.removeAllViews();
		contentLayout.addView(startView);

		// Detection starts after the idle UI is in place.
		APIImpl.startBumpDetection();
	}

	/**
	 * Show Connecting UI.
	 */
	private void onStatusConnecting() {
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);
		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.INVISIBLE);
		// The anim resource is expected to be an AnimationDrawable. The cast on the next line
		// fails if the resource is changed to another drawable type.
		bumpIcon.setBackgroundResource(BumpResources.anim.bump_signal);
		AnimationDrawable animation = (AnimationDrawable) bumpIcon
				.getBackground();
		// An AnimationDrawable background shows only its first frame until start() is called.
		animation.start();

		/* Show meter while we connect. */
		LayoutInflater inflater = getLayoutInflater();
		View connectingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);

		TextView prompt = (TextView) connectingView
				.findViewById(BumpResources.id.waiting_prompt);
		prompt.setText(resources.getString(BumpResources.string.bump_please_wait));

		contentLayout.removeAllViews();
		contentLayout.addView(connectingView);
	}

	/**
	 * Show Bump confirmation UI.
	 * 
	 * @param name
	 *            The name of the other user.
	 * 
	 */
	private void onStatusConfirm(String name) {
		statusText.setText(BumpResources.string.bump_connecting);
		progressSpinner.setVisibility(View.GONE);
		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		bumpIcon.setBackgroundDrawable(null);

		TextView prompt = (TextView) confirmView
				.findViewById(BumpResources.id.confirm_prompt);
		prompt.setText(resources.getString(
				BumpResources.string.bump_confirm_connect, name));

		contentLayout.removeAllViews();
		contentLayout.addView(confirmView);
	}
	
	/**
	 * Show waiting other device UI.
	 * 
	 * @param name
	 *            The name of the other user.
	 */
	private void onStatusWaiting(String name) {
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);
		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		bumpIcon.setBackgroundDrawable(null);

		LayoutInflater inflater = getLayoutInflater();
		View waitingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);

		TextView prompt = (TextView) waitingView
				.findViewById(BumpResources.id.waiting_prompt);
		prompt.setText(resources.getString(BumpResources.string.bump_waiting_for, name));

		contentLayout.removeAllViews();
		contentLayout.addView(waitingView);
	}

	/**
	 * Show the device has finished the connection process UI.
	 * @param name
	 *            The name of the other user.
	 */
	private void onStatusMailbox(String name) {
		statusText.setText(resources.getString(BumpResources.string.bump_connecting));
		progressSpinner.setVisibility(View.GONE);
		bumpRightHand.setAnimation(null);
		bumpLeftHand.setAnimation(null);
		bumpSignalIcon.setVisibility(View.VISIBLE);
		bumpIcon.setBackgroundDrawable(null);

		LayoutInflater inflater = getLayoutInflater();
		View waitingView = inflater.inflate(BumpResources.layout.bump_waiting_view, null);

		TextView prompt = (TextView) waitingView
				.findViewById(BumpResources.id.waiting_prompt);
		prompt.setText(resources.getString(BumpResources.string.bump_connected, name));

		contentLayout.removeAllViews();
		contentLayout.addView(waitingView);
	}

	/**
	 * Shows a temporary note to the user.
	 * 
	 * @param text
	 *            The message to display.
	 */
	private void onShowToast(CharSequence text) {
		// Set before the delayed hide is posted so that onHideToast acts on it. Each new toast
		// restarts the three-second window.
		isToastVisible = true;

		// Ensure that no message will hide the toast before 3 seconds.
		handler.removeMessages(MESSAGE_HIDE_TOAST);

		// Show the notification bar
		AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(
				this, BumpResources.anim.bump_slide_down);

		((TextView) findViewById(BumpResources.id.notify)).setText(text);
		ViewGroup notifyBar = (ViewGroup) findViewById(BumpResources.id.notify_bar);
		notifyBar.setVisibility(View.VISIBLE);
		notifyBar.startAnimation(animation);

		// Hide the note three seconds later
		handler.sendEmptyMessageDelayed(MESSAGE_HIDE_TOAST, 3000);
	}

	/**
	 * Hides the note to the user.
	 */
	private void onHideToast() {
		// A hide with no visible toast does nothing. This covers the delayed hide and the one sent
		// by setStatusConnecting.
		if (!isToastVisible) {
			return;
		}

		isToastVisible = false;
		// Clears any hide that is still queued so the slide-up animation does not run twice. The
		// isToastVisible check above already makes a second hide a no-op.
		handler.removeMessages(MESSAGE_HIDE_TOAST);

		AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(
				this, BumpResources.anim.bump_slide_up);
		((ViewGroup) findViewById(BumpResources.id.notify_bar)).startAnimation(animation);
	}

	/*
	 * ------------------------------------------------------- Set Status
	 * Functions: Wrappers for sending things to the UI thread handler.
	 * -------------------------------------------------------
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#setStatusConfirm(java.lang.String)
	 */
	public void setStatusConfirm(String name) {
		// The name travels in msg.obj and is shown on the UI thread. These setters may be called
		// from any thread.
		Message msg = handler.obtainMessage(MESSAGE_CONFIRM, name);
		handler.sendMessage(msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bumptech.bumpapi.BumpUIListener#setStatusConnecting()
	 */
	public void setStatusConnecting() {
		// Both messages go to the same queue in order, so any visible toast is hidden before the
		// Connecting screen is drawn.
		handler.sendEmptyMessage(MESSAGE_HIDE_TOAST);
		handler.sendEmptyMessage(MESSAGE_CONNECTING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#setStatusIdle()
	 */
	public void setStatusIdle() {
		handler.sendEmptyMessage(MESSAGE_IDLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#setStatusMailbox(java.lang.String)
	 */
	public void setStatusMailbox(String name) {
		Message msg = handler.obtainMessage(MESSAGE_MAILBOX, name);
		handler.sendMessage(msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#setStatusWaiting(java.lang.String)
	 */
	public void setStatusWaiting(String name) {
		Message msg = handler.obtainMessage(MESSAGE_WAITING, name);
		handler.sendMessage(msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bumptech.bumpapi.BumpUIListener#setStatusWarming()
	 */
	public void setStatusWarming() {
		handler.sendEmptyMessage(MESSAGE_WARMING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bumptech.bumpapi.BumpUIListener#showOtherUserCanceled(java.lang.
	 * String)
	 */
	public void showOtherUserCanceled(String name) {
		showToast(BumpResources.string.bump_other_canceled, name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#showToast(java.lang.String)
	 */
	public void showToast(String toastString) {
		Message msg = handler.obtainMessage(MESSAGE_TOAST, toastString);
		handler.sendMessage(msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bumptech.bumpapi.BumpUIListener#showToast(int,
	 * java.lang.String)
	 */
	public void showToast(int messageResource, String otherUserName) {
		// The message is formatted on the caller's thread, then only the finished string is
		// posted.
		String message = resources.getString(messageResource, otherUserName);
		Message msg = handler.obtainMessage(MESSAGE_TOAST, message);
		handler.sendMessage(msg);
	}

	/**
	 * A loop that continuously displays two animations in subsequent orders.
	 * 
	 * Two view/anim pairs are passed to the Looper. Then, whenever the second
	 * animation is over, the Looper waits for a second, and shows the first
	 * animation then the second one again.
	 */
	static class AnimationLooper implements Animation.AnimationListener {

		View animViewA, animViewB;
		AnimationSet animSetA, animSetB;

		public AnimationLooper(View animViewA, AnimationSet animSetA,
				View animViewB, AnimationSet animSetB) {
			this.animViewA = animViewA;
			this.animSetA = animSetA;
			this.animViewB = animViewB;
			this.animSetB = animSetB;

			// Only animation B reports its end, so one loop cycle is timed by B alone. A is
			// restarted together with B and is assumed to finish no later than B.
			this.animSetB.setAnimationListener(this);
		}

		public void start() {
			animViewA.startAnimation(animSetA);
			animViewB.startAnimation(animSetB);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeandroid.view.animation.Animation.AnimationListener
		 * #onAnimationEnd(android.view.animation.Animation)
		 */
		public void onAnimationEnd(Animation animation) {

			// The loop continues only while B's view still holds animSetB. The status screens call
			// setAnimation(null) on the hands, which makes this check fail and stops the loop.
			View currentAnimView = animViewB.getAnimation() == animSetB ? animViewB
					: null;
			if (currentAnimView != null) {
				// Repeat animations after a wait
				animViewB.postDelayed(new Runnable() {
					public void run() {
						animViewA.startAnimation(animSetA);
						animViewB.startAnimation(animSetB);
					}
				}, 1000);
			} else {
				// Once stopped, the listener is detached so a later end event cannot restart this
				// looper. A new looper is built on every Idle state.
				animSetB.setAnimationListener(null);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeandroid.view.animation.Animation.AnimationListener
		 * #onAnimationRepeat(android.view.animation.Animation)
		 */
		public void onAnimationRepeat(Animation animation) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeandroid.view.animation.Animation.AnimationListener
		 * #onAnimationStart(android.view.animation.Animation)
		 */
		public void onAnimationStart(Animation animation) {
		}
	}
}
