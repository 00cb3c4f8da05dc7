/*
 * Shows a preferences screen where the user picks where photos and movies are saved, and from
 * which the gallery and capture screens are opened. onCreate inflates the preference XML and looks
 * up the two storage list preferences. It fills their summaries from the stored values, then
 * attaches listeners that rewrite each summary when the choice changes. Clicks on the gallery and
 * camera entries first check the SD card; the camera entry opens a chooser dialog whose three
 * items start the photo, video and sound capture screens.
 */
package com.lorberex.serversman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class CameraAndImage extends PreferenceActivity {
	private static final int PHOTO_PICKED_WITH_DATA = 3021;

	private Preference mShowGallery;

	private Preference mCamerastart;

	private ListPreference mPhoto;
	private ListPreference mMov;

	SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is set to RESULT_OK before anything else, so a caller that started this
		// screen for a result gets OK however the user leaves it.
		setResult(RESULT_OK);
		// Must run first: the findPreference lookups below need the preference screen that this
		// call inflates.
		onCreatePreferences();

		// 選択機能用
		mPhoto = (ListPreference) getPreferenceScreen().findPreference(
				"photosave");
		mMov = (ListPreference) getPreferenceScreen().findPreference(
				"movsave");

		// Shows the choices already stored when the screen opens; the listeners below only react
		// to later changes.
		setSummary();

		mPhoto
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						photoChange((String) newValue); // newValueは選択されたリスト項目のValue
						// Returning true lets the list store the new value; returning false would
						// reject it after the summary had already been changed.
						return true;
					}
				});

		mMov.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				movChange((String) newValue); // newValueは選択されたリスト項目のValue
				return true;
			}
		});

	}

	/**
	 * Maps the three known values to summary text, e.g. "public" shows R.string.photo_public; null
	 * or any other value leaves the summary as it was.
	 */
	private void photoChange(String newValue) {
		if (newValue != null) {
			if (newValue.equals("mystorage")) {
				mPhoto.setSummary(getString(R.string.photo_mystorage));
			} else if (newValue.equals("public")) {
				mPhoto.setSummary(getString(R.string.photo_public));
			} else if (newValue.equals("fix")) {
				mPhoto.setSummary(getString(R.string.fixphoto_title));
			}
		}
	}

	private void movChange(String newValue) {
		if (newValue != null) {
			if (newValue.equals("mystorage")) {
				mMov.setSummary(getString(R.string.mov_mystorage));
			} else if (newValue.equals("public")) {
				mMov.setSummary(getString(R.string.mov_public));
			} else if (newValue.equals("fix")) {
				mMov.setSummary(getString(R.string.fixmov_title));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Uses the same mapping as photoChange and movChange, but reads the values already saved; a
	 * missing preference or an unset value is skipped.
	 */
	private void setSummary() {
		if (mPhoto != null) {
			if (mPhoto.getValue() != null) {
				if (mPhoto.getValue().equals("mystorage")) {
					mPhoto.setSummary(getString(R.string.photo_mystorage));
				} else if (mPhoto.getValue().equals("public")) {
					mPhoto.setSummary(getString(R.string.photo_public));
				} else if (mPhoto.getValue().equals("fix")) {
					mPhoto.setSummary(getString(R.string.fixphoto_title));
				}
			}
		}
		if (mMov != null) {
			if (mMov.getValue() != null) {
				if (mMov.getValue().equals("mystorage")) {
					mMov.setSummary(getString(R.string.mov_mystorage));
				} else if (mMov.getValue().equals("public")) {
					mMov.setSummary(getString(R.string.mov_public));
				} else if (mMov.getValue().equals("fix")) {
					mMov.setSummary(getString(R.string.fixmov_title));
				}
			}
		}
	}

	/**
	 * Creates the main view of this Activity.
	 */
	private void onCreatePreferences() {
		addPreferencesFromResource(R.layout.camera_image);
		PreferenceScreen preferencescreen = getPreferenceScreen();
		mShowGallery = preferencescreen
				.findPreference("selectphoto");
		mCamerastart = preferencescreen
				.findPreference("camerastart");
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// Preferences are matched by reference to the objects looked up in onCreatePreferences.
		if (preference == mShowGallery) {
			// Without a usable SD card a toast is shown and nothing is started.
			if(!ServersMan_Util.checkSdcard()){
				Toast.makeText(this, R.string.sdcard_error,
				Toast.LENGTH_LONG).show();
				return false;
			}
			Intent intent = new Intent();
			intent.setClass(this, thumbviewer.class);
            startActivity(intent);

		} else if (preference == mCamerastart) {
			if(!ServersMan_Util.checkSdcard()){
				Toast.makeText(this, R.string.sdcard_error,
				Toast.LENGTH_LONG).show();
				return false;
			}
			// onCreateDialog ignores the id and always builds the capture chooser.
			showDialog(1);
		}

		// Every path returns false, so the click also gets the default handling.
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return new AlertDialog.Builder(CameraAndImage.this).setTitle(
				R.string.tack_photo_video).setItems(R.array.take,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						if (which == 0) {

							startActivity(new Intent(CameraAndImage.this,
									aPics.class));

						} else if (which == 1) {
							startActivity(new Intent(CameraAndImage.this,
									VideoCapture.class));

						} else if (which == 2) {
							startActivity(new Intent(CameraAndImage.this,
									SoundRecorder.class));
						}
					}
				}).create();

	}

}
