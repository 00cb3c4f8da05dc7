package com.bumptech.bumpapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.bumpapi.BumpAPI;
import com.bumptech.bumpapi.BumpConnection;
import com.lorberex.serversman.R;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * One phone under Robolectric with the calling app of the bump library on it: Caller starts
 * BumpAPI for a result; the phone's user is played here (bumping the phone through the sensor
 * shadow's accelerometer, answering the confirm screen, pressing Back), and says what the
 * screen shows and the result, a line each, as "[name] ...".
 */
public class BumpPhone {
	static final int REQUEST_BUMP = 1;

	/** Both users bump on the same whole multiple of this many milliseconds ("on three"). */
	static final long SLOT = 5000;

	/** The calling app: asks for a bump and keeps the result. */
	public static class Caller extends Activity {
		Integer resultCode;
		Intent result;

		void startBump(String apiKey, String userName) {
			Intent intent = new Intent(this, BumpAPI.class);
			intent.putExtra(BumpAPI.EXTRA_API_KEY, apiKey);
			intent.putExtra(BumpAPI.EXTRA_USER_NAME, userName);
			intent.putExtra(BumpAPI.EXTRA_ACTION_MSG, "Bump to swap names with another phone.");
			startActivityForResult(intent, REQUEST_BUMP);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REQUEST_BUMP) {
				this.resultCode = resultCode;
				this.result = data;
			}
		}

		/** The result in words: RESULT_OK with the other user, or RESULT_CANCELED with the reason. */
		public String outcome() {
			if (resultCode == null) {
				return "no result";
			}
			if (resultCode == RESULT_OK) {
				BumpConnection c = (BumpConnection) result.getSerializableExtra(BumpAPI.EXTRA_CONNECTION);
				return "RESULT_OK, connected with " + c.getOtherUserName();
			}
			return "RESULT_CANCELED, " + result.getSerializableExtra(BumpAPI.EXTRA_REASON);
		}
	}

	public final String name;
	public Caller caller;
	public BumpAPI bump;
	private ActivityController<BumpAPI> controller;
	private Intent bumpIntent;
	private final SensorManager sensors;
	private final Random random = new Random();

	/** The phone's hardware: an accelerometer, an IMEI of its own, a speaker for the blip. */
	public BumpPhone(String name) {
		this.name = name;
		Context context = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(String.format("35%013d", (random.nextLong() >>> 1) % 10000000000000L));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80, 0));
	}

	/** Opens the calling app and lets it start the bump screen. */
	public void start(String apiKey) {
		caller = Robolectric.buildActivity(Caller.class).setup().get();
		caller.startBump(apiKey, name);
		bumpIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(BumpAPI.class, bumpIntent).setup();
		bump = controller.get();
	}

	public void say(String line) {
		System.out.println("[" + name + "] " + line);
	}

	/** Runs the main looper until the condition holds; false once millis have passed. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	public static void pause(long millis) throws InterruptedException {
		waitFor(() -> false, millis);
	}

	public String text(int id) {
		View v = bump.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	public boolean isIdle() {
		return !bump.isFinishing() && bump.getString(R.string.bump_to_connect).equals(text(R.id.status));
	}

	public boolean isConfirming() {
		return !bump.isFinishing() && bump.findViewById(R.id.yes_button) != null;
	}

	/**
	 * Holds the phone still (enough readings for the detector to know the phone was still),
	 * then knocks it against the other phone at the next slot's start.
	 */
	public void bumpOnSlot() throws InterruptedException {
		long at = ((System.currentTimeMillis() + 1000) / SLOT + 1) * SLOT;
		pause(at - 300 - System.currentTimeMillis());
		float g = SensorManager.GRAVITY_EARTH;
		for (int i = 0; i < 40; i++) {
			accelerometer(jitter(), jitter(), -g + jitter());
		}
		while (System.currentTimeMillis() < at) {
			Thread.sleep(1);
		}
		accelerometer(1.5f * g, 0.3f * g, -g);
	}

	private float jitter() {
		return (random.nextFloat() - 0.5f) * 0.1f;
	}

	private void accelerometer(float x, float y, float z) {
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z })
						.setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Bumps on each slot until the server matches this phone with another; false if none came
	 * within millis.
	 */
	public boolean pairUp(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (waitFor(this::isIdle, end - System.currentTimeMillis())) {
			bumpOnSlot();
			waitFor(() -> !isIdle(), 2000);
			say(text(R.id.status));
			waitFor(() -> isConfirming() || isIdle() || bump.isFinishing(), 10000);
			if (!isIdle()) {
				return isConfirming();
			}
			say(text(R.id.notify));
		}
		return false;
	}

	/**
	 * Reads the confirm screen a moment, as a user does, then taps Yes or No (unless the other
	 * user left meanwhile).
	 */
	public void answer(boolean yes) throws InterruptedException {
		pause(1500);
		if (isConfirming()) {
			bump.findViewById(yes ? R.id.yes_button : R.id.no_button).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void back() {
		bump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the bump screen to finish and hands its result to the calling app. */
	public String result(long millis) throws InterruptedException {
		if (!waitFor(bump::isFinishing, millis)) {
			return "no result";
		}
		controller.pause().stop().destroy();
		shadowOf(caller).receiveResult(bumpIntent, shadowOf(bump).getResultCode(), shadowOf(bump).getResultIntent());
		return caller.outcome();
	}

	/**
	 * The whole run of the example: start, bump until matched, answer, and the result.
	 */
	public String play(String apiKey, boolean yes, long millis) throws InterruptedException {
		start(apiKey);
		if (waitFor(this::isIdle, 20000)) {
			say(text(R.id.status) + ": " + text(R.id.start_prompt) + " (" + text(R.id.start_user_name) + ")");
		}
		if (pairUp(millis)) {
			say(text(R.id.confirm_prompt) + (yes ? " Yes" : " No"));
			answer(yes);
			if (!yes) {
				say(text(R.id.notify));
				back();
			} else {
				say(text(R.id.waiting_prompt));
				waitFor(() -> bump.isFinishing() || isIdle(), 30000);
				if (!bump.isFinishing()) {
					say(text(R.id.notify));
					back();
				}
			}
		} else if (!bump.isFinishing()) {
			back();
		}
		String outcome = result(5000);
		say(outcome);
		return outcome;
	}
}
