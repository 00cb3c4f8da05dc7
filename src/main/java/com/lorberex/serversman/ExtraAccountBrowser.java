/*
 * Keeps accounts, the list behind the rows, in step with the ticket's ".auth" file or the saved
 * upload accounts. refresh clears and refills it on create, after each delete and whenever
 * Accessticket returns. In ticket mode only user names are read back, so no password reaches the
 * editor. Deleting an upload account also rewrites the upload authorisation file through
 * ServersManMain.encryptBASE64.
 */
package com.lorberex.serversman;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The accounts of an access ticket (mode "Access ticket", extra "file") or the saved upload
 * accounts (mode "Upload account"). A row or the add button opens Accessticket to edit or add
 * one; the context menu edits or deletes.
 */
public class ExtraAccountBrowser extends ListActivity {
	private static final int MENU_EDIT = 0;
	private static final int MENU_DELETE = 1;
	/**
	 * Compared with Accessticket.MODE_ACCESS_TICKET_EXTRA to choose ticket accounts or upload
	 * accounts; it is passed on unchanged to Accessticket.
	 */
	private String mode;
	/** The ticket's file, a full path. */
	private String file;
	/**
	 * Indexed like the adapter's names, so a row position picks its account.
	 */
	private ArrayList<Account> accounts = new ArrayList<Account>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_item_icon_text_exac);
		mode = getIntent().getStringExtra("mode");
		file = getIntent().getStringExtra("file");
		// ExchangeFileBrowser passes the bare name of a file in the exchange folder.
		if (file != null && !file.startsWith("/")) {
			// A name such as "t1" becomes the path of t1 inside the exchange folder; a path
			// starting with '/' is kept as given.
			file = ServersMan_Util.EXCHANGE + "/" + file;
		}
		// In ticket mode the header shows only the file's last path part, e.g. "t1" for ".../t1".
		boolean ticket = Accessticket.MODE_ACCESS_TICKET_EXTRA.equals(mode);
		((TextView) findViewById(R.id.pathview)).setText(ticket
				? getString(R.string.access_ticket) + " : " + new File(file).getName()
				: getString(R.string.upaccount));
		findViewById(R.id.go_up).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null account makes edit send no user, so Accessticket adds a new one.
				edit(null);
			}
		});
		registerForContextMenu(getListView());
		refresh();
	}

	private void refresh() {
		accounts.clear();
		if (Accessticket.MODE_ACCESS_TICKET_EXTRA.equals(mode)) {
			try {
				String lines = ServersMan_Util.readStream(new FileInputStream(file + ".auth"));
				for (String line : lines.split("\n")) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						accounts.add(new Account(line.substring(0, colon), null));
					}
				}
			} catch (IOException e) {
				// no ticket yet
			}
		} else {
			// Upload accounts come with their passwords, which edit then passes on.
			accounts.addAll(Util.getUpAccounts(this));
		}
		// The names list is built in the same order as accounts, keeping positions aligned.
		ArrayList<String> names = new ArrayList<String>();
		for (Account a : accounts) {
			names.add(a.username);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void edit(Account account) {
		Intent intent = new Intent(this, Accessticket.class);
		// The mode and the ticket file go along so that Accessticket edits the same list.
		intent.putExtra("mode", mode);
		if (file != null) {
			intent.putExtra("file", file);
		}
		if (account != null) {
			intent.putExtra("user", account.username);
			// Ticket accounts are built with a null password, so for them no "pass" extra is sent.
			if (account.password != null) {
				intent.putExtra("pass", account.password);
			}
		}
		// The request code is not checked; onActivityResult refreshes on any return.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		edit(accounts.get(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.exac_menu);
		menu.add(0, MENU_EDIT, 0, R.string.exac_edit);
		menu.add(0, MENU_DELETE, 0, R.string.exac_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed position comes from the item's menu info. Edit works the same in both
		// modes; delete depends on the mode.
		Account account = accounts.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == MENU_EDIT) {
			edit(account);
		} else if (Accessticket.MODE_ACCESS_TICKET_EXTRA.equals(mode)) {
			// Removes this user's line from the ticket's ".auth" file, then rereads it.
			ServersMan_Util.removeOneUserFromAuthFile(account.username, file + ".auth");
			refresh();
		} else {
			Util.removeOneUploadAccount(account.username, this);
			// The upload auth file is rewritten from the stored owner address and password plus
			// the upload accounts still saved. An empty string is used when a key is absent.
			SharedPreferences prefs = getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE);
			ServersManMain.encryptBASE64(this, prefs.getString("mail_addr", ""), prefs.getString("password", ""));
			refresh();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rereads the list on any result, including a cancel.
		refresh();
	}
}
