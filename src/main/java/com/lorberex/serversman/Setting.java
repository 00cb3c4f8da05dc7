/*
 * Provides the app's settings screen. It inflates the preference layout, looks up the location,
 * web access, GPS, cache and IPv6 entries, and gives each a change listener that pushes the new
 * value through ServersMan_Util helpers before the framework stores it. The location title follows
 * the chosen country code. The IPv6 switch saves the IPv4 location so it can be restored later.
 * Five navigation entries open other activities when clicked, and onResume reloads the preferences
 * object that the listeners read.
 */
package com.lorberex.serversman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

public class Setting extends PreferenceActivity {

	SharedPreferences settings = null;
	private ListPreference mLocation;
	private CheckBoxPreference mCache;
	private CheckBoxPreference mGps;
	private CheckBoxPreference mPublic;
	private CheckBoxPreference mIpv6;

	/**
	 * These are dialog ids for showDialog, mapped to dialogs in onCreateDialog.
	 */
	private static final int CHANGE_ACCESSIBLE = 1;
	private static final int CHANGE_GPS_ON = 2;

	@Override
	public void onResume() {
		super.onResume();
		// This name is the package's default preferences file, so these reads see the values this
		// screen saves. It is loaded here, and onResume runs before any listener can fire.
		settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
		setLocation();
	}

	public void setLocation() {
		ServersMan_Util.setLocation(this, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is set up front, so the caller receives RESULT_OK whenever this screen
		// closes.
		setResult(RESULT_OK);
		// This must run before the findPreference calls below, because it inflates the entries
		// they look up.
		onCreatePreferences();
		mLocation = (ListPreference) this.getPreferenceScreen().findPreference(
				"location");
		mPublic = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference("webaccess");

		mGps = (CheckBoxPreference) this.getPreferenceScreen().findPreference(
				"gps");
		mCache = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference("cache");

		mIpv6 = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference("enable_ipv6");
		// With IPv6 on the location is pinned to "V6", so the picker stays disabled.
		if (mIpv6.isChecked()) {
			mLocation.setEnabled(false);
		}

		// Only JP, US, CN and UK change the title; any other value, such as "V6", keeps the title
		// from the layout.
		if (mLocation != null && mLocation.getValue() != null) {
			if (mLocation.getValue().equals("JP")) {
				mLocation.setTitle(R.string.japan);
			} else if (mLocation.getValue().equals(
					"US")) {
				mLocation.setTitle(R.string.united_state);
			} else if (mLocation.getValue().equals(
					"CN")) {
				mLocation.setTitle(R.string.peopleof_china);
			} else if (mLocation.getValue().equals(
					"UK")) {
				mLocation.setTitle(R.string.united_kingdom);
			}
		}

		mGps
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning false rejects the change, so the box stays unchecked when the
						// system reports no location provider. Unchecking it stops GPS.
						if (((Boolean) newValue)
								.booleanValue()) {
							String provider = Settings.Secure.getString(
									getContentResolver(),
									Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

							if (provider == null || provider.equals("")) {
								// no location provider enabled
								Toast
										.makeText(Setting.this,
												R.string.gps_setting_msg,
												Toast.LENGTH_LONG).show();

								return false;
							} else {
								setLocation();
							}
						}else{
							ServersMan_Util.stopGPS();
						}
						return true;
					}
				});

		mPublic
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// For CN a warning comes first, and its OK button then shows the
						// account-reset notice. Either way, the server config and upload page are
						// rewritten at once with the new flag and the current IP.
						if (mLocation.getValue().equals(
								"CN")
								&& ((Boolean) newValue).booleanValue()) {
							new AlertDialog.Builder(Setting.this).setIcon(
									R.drawable.alert_dialog_icon).setTitle(
									R.string.alert_cn).setMessage(
									R.string.alert_cn1).setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											showDialog(CHANGE_ACCESSIBLE);
										}
									}).show();
						} else {
							showDialog(CHANGE_ACCESSIBLE);
						}
						// set new web public value
						String snhost = settings
								.getString("snhost", "");
						String ipAddr = Util.getIpAddr();
						ServersMan_Util.setLighttpdConf(Setting.this, snhost,
								(Boolean) newValue, ipAddr);
						ServersMan_Util
								.setUploadHtml(Setting.this, snhost, ipAddr);

						return true;
					}
				});

		mLocation
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The title is updated first, and then the location change is sent out.
						locationChange((String) newValue);
						// change location
						ServersMan_Util.chloc(Setting.this, (String) newValue);
						return true;
					}
				});

		mCache
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
				Object newValue) {
					//cache mode
					String saveStatus;
					// The checkbox maps to "on" or "off" and is sent with the stored mail address
					// and password, which default to "" if missing.
					if(((Boolean)newValue).booleanValue() ){
						saveStatus = "on";
					}else{
						saveStatus = "off";
					}
					String mail_addr = settings.getString("mail_addr", "");
					String passwd = settings.getString("password", "");
					ServersMan_Util.changeCacheMode(Setting.this, mail_addr, passwd, saveStatus);
					return true;
				}
			});
	
		mIpv6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//change ipv6
				if( ((Boolean)newValue).booleanValue() ){
					//store v4 value
					SharedPreferences.Editor editor = settings.edit();
					// The current IPv4 location is stored under "locationv4" before switching to
					// "V6", so turning IPv6 off can restore it.
					String location4 = mLocation.getValue();
					editor.putString("locationv4", location4);
					location4.equals("V6");
					editor.commit();
					
					ServersMan_Util.chloc(Setting.this, "V6");
					mLocation.setEnabled(false);
					new AlertDialog.Builder(Setting.this).setIcon(
								R.drawable.alert_dialog_icon).setTitle(
								R.string.account_title).setMessage(
								R.string.select_ipv6_alert).setNegativeButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {}
								}).show();
					
				}else{
					//change origin value
					mLocation.setEnabled(true);
					// On restore, a saved "US" goes back to US, while a missing value or a saved
					// "V6" falls back to JP.
					String country = settings.getString("locationv4" , "JP");
					if(country.equals("V6"))
						country = "JP";
					ServersMan_Util.chloc(Setting.this, country);
				}
				return true;
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case builds the dialog for its id, and any other id gives null. The GPS dialog's OK
		// button opens the system security settings.
		switch (id) {
		case (CHANGE_ACCESSIBLE):
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					R.string.account_title).setMessage(R.string.account_reset)
					.setNegativeButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		case (CHANGE_GPS_ON): {
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					R.string.gps_setting).setMessage(R.string.gps_setting_msg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent
											.setAction(Settings.ACTION_SECURITY_SETTINGS);
									startActivity(intent);
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}

		default:
			return null;
		}
	}

	/**
	 * Inflates the layout and keeps the five navigation entries that onPreferenceTreeClick
	 * compares against.
	 */
	private void onCreatePreferences() {
		this.addPreferencesFromResource(R.layout.setting);
		PreferenceScreen screen = getPreferenceScreen();
		mShowAccount = screen.findPreference("account_show");
		mSettingIndex = screen.findPreference("setting_index_html");
		mShowInfo = screen.findPreference("info_show");
		mUpAccounts = screen.findPreference("upaccount_show");
		mServersManDot = screen.findPreference("serversman_dot_show");
	}

	private void locationChange(String value) {
		if (value != null) {
			if (value.equals("JP")) {
				mLocation.setTitle(R.string.japan);
			} else if (value.equals("US")) {
				mLocation.setTitle(R.string.united_state);
			} else if (value.equals("CN")) {
				mLocation.setTitle(R.string.peopleof_china);
			} else if (value.equals("UK")) {
				mLocation.setTitle(R.string.united_kingdom);
			}
		}
	}

	private Preference mShowAccount;
	private Preference mSettingIndex;
	private Preference mShowInfo;
	private Preference mUpAccounts;
	private Preference mServersManDot;

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		// Entries are matched by identity against the references kept in onCreatePreferences. The
		// method always returns false after launching the matching activity.
		if (preference == mShowAccount) {
			Intent showAccounts = new Intent();
			showAccounts.setClass(Setting.this, SettingAccountDialog.class);
			startActivity(showAccounts);
		} else if (preference == mShowInfo) {
			Intent showInfo = new Intent();
			showInfo.setClass(Setting.this, Information.class);
			startActivity(showInfo);
		} else if (preference == mUpAccounts) {
			Intent upAccounts = new Intent();
			upAccounts.setClass(Setting.this, ExtraAccountBrowser.class);

			// notify extra account browser to view UploadAccount setting
			upAccounts.putExtra("mode", "Upload account");
			startActivity(upAccounts);
		} else if (preference == mServersManDot) {
			Intent serversman_dot_show = new Intent();
			serversman_dot_show.setClass(Setting.this, ServersManDotCom.class);
			startActivity(serversman_dot_show);
		} else if (preference == mSettingIndex) {
			Intent setting = new Intent();
			setting.setClass(Setting.this, SettingIndex.class);
			startActivity(setting);
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen only when a request with code 0 comes back with RESULT_OK.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}
}
