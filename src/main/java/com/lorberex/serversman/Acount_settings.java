/*
 * Fills the form from the intent when editing. On save it validates the fields and asks
 * ServersMan_Util.chkEgid for the account's node of the chosen device type. It then records that
 * node's password, type, folder and lock in the Account, and stores it through Util. The device
 * spinner and the suffixes array are matched by position, so the two arrays must list devices in
 * the same order.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Adds a device of a remote account by hand, or edits one (extras user, pass, device, node, type,
 * folder, lock from DevicesManageActivity): mail address, password, device type, default folder
 * and lock number. The account server must accept the mail address and password and know the
 * account's device of that type, whose node name is saved; the result is then
 * Globals.DEVICE_RESULT_ADD_ACCOUNT_OK.
 */
public class Acount_settings extends Activity {
	private EditText mailEdit, passEdit, folderEdit, lockEdit;
	private Spinner deviceSpinner;
	/**
	 * Device suffixes from R.array.suffixes, in the same order as R.array.devices shown in the
	 * spinner.
	 */
	private List<String> suffixes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acount_seting);
		mailEdit = (EditText) findViewById(R.id.mail_addr_edit);
		passEdit = (EditText) findViewById(R.id.password_edit);
		folderEdit = (EditText) findViewById(R.id.folder_name);
		lockEdit = (EditText) findViewById(R.id.easylock_key);
		deviceSpinner = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> devices = ArrayAdapter.createFromResource(this, R.array.devices,
				android.R.layout.simple_spinner_item);
		devices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceSpinner.setAdapter(devices);
		suffixes = Arrays.asList(getResources().getStringArray(R.array.suffixes));

		Intent intent = getIntent();
		if (intent.hasExtra("user")) {
			mailEdit.setText(intent.getStringExtra("user"));
			passEdit.setText(intent.getStringExtra("pass"));
			folderEdit.setText(intent.getStringExtra("folder"));
			lockEdit.setText(intent.getStringExtra("lock"));
			// A device extra missing from suffixes gives -1, and the spinner keeps its default
			// selection.
			int at = suffixes.indexOf(intent.getStringExtra("device"));
			if (at >= 0) {
				deviceSpinner.setSelection(at);
			}
		}
		((Button) findViewById(R.id.saveaccount)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.savecancle)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel sets no result, so the caller gets the Activity default, RESULT_CANCELED.
				finish();
			}
		});
	}

	private void save() {
		String mail = mailEdit.getText().toString().trim();
		String pass = passEdit.getText().toString().trim();
		// Both fields are checked after trimming, so input made only of spaces counts as empty.
		if (mail.equals("") || pass.equals("")) {
			alert(R.string.signup_indispensable);
			return;
		}
		String device = suffixes.get(deviceSpinner.getSelectedItemPosition());
		// Returns the node name for this device type, or null when the mail, password or device is
		// not accepted.
		String node = ServersMan_Util.chkEgid(this, mail, pass, device, true);
		if (node == null) {
			alert(R.string.account_nullorpassworderror);
			return;
		}
		Intent intent = getIntent();
		String oldUser = intent.getStringExtra("user");
		String oldNode = intent.getStringExtra("node");
		// When an edit changes the mail or the node, the old entry is removed first. For example,
		// an old user a with node n1 re-saved as a with node n2 drops n1, while re-saving as a
		// with n1 keeps it. A new entry carries no user or node extras and removes nothing.
		if (oldUser != null && oldNode != null && !(oldUser.equals(mail) && oldNode.equals(node))) {
			Util.removeOneRemoteNode(oldUser, oldNode, this);
		}
		// An account that already has this mail gains or updates the device's node, and only an
		// unknown mail creates a new Account. isNew is passed to saveAccountMessageToLocal.
		Account ac = Util.getRemoteAccount(this, mail);
		boolean isNew = ac == null;
		if (isNew) {
			ac = new Account(mail, pass);
		}
		String type = intent.getStringExtra("type");
		String folder = folderEdit.getText().toString().trim();
		ac.deviceAndNodenameMaps.put(device, node);
		ac.nodeAndPasswordMaps.put(node, pass);
		// The type extra comes only from an edit, so new devices default to "normal".
		ac.nodeAndNodetypeMaps.put(node, type == null ? "normal" : type);
		// An empty folder means the root, "/"; the lock key is stored as typed after trimming and
		// may be empty.
		ac.nodeAndDefaultFolderMaps.put(node, folder.equals("") ? "/" : folder);
		ac.nodeAndLockKeyMaps.put(node, lockEdit.getText().toString().trim());
		Util.saveAccountMessageToLocal(ac, this, isNew);
		// The result is set before finish so the caller can tell an added or changed account from
		// a cancel.
		setResult(Globals.DEVICE_RESULT_ADD_ACCOUNT_OK);
		finish();
	}

	private void alert(int message) {
		new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert)
				.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
