/*
 * Shows the preference screen defined in the setting_public resource and gives its caller
 * RESULT_OK as soon as it is created.
 */
package com.lorberex.serversman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingIndex extends PreferenceActivity {

	SharedPreferences settings = null;

	@Override
	public void onResume() {
		super.onResume();
		// Reopens, on every resume, the preferences file that SettingAccountDialog writes.
		settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setResult(RESULT_OK);

		addPreferencesFromResource(R.layout.setting_public);
		this.getPreferenceScreen();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// When a child started with request code 0 returns RESULT_OK, this screen closes too.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

}
