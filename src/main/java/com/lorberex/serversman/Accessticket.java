/*
 * Lets the user either set up an upload account or build an access ticket, which is up to five
 * accounts sharing one password and written as crypt-hashed lines to a ".auth" file beside a
 * shared file. The "mode" extra picks which, and the "file", "user" and "pass" extras prefill the
 * form in onCreate. Save runs done(), which stores the upload account or appends the ticket lines,
 * and in ticket mode then offers mailSend() unless a mail was already sent. mailSend() opens a
 * mail app with every filled account in BCC, and its return calls done() again, which now finishes
 * because mail_sent is true.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.util.Crypt;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Accessticket extends Activity {
	/**
	 * Set to the current instance in onCreate and used as the context for the dialogs in done().
	 */
	static private Context mContext;

	/**
	 * onCreate adds exactly this many account fields, and the loops index them from 0 to
	 * ACCOUNT_MAX-1.
	 */
	static final int ACCOUNT_MAX = 5;
	protected static final int PICK_CONTACT_REQUEST = 0;
	protected static final int REQUEST_PICK_CONTACT = PICK_CONTACT_REQUEST;

	/**
	 * Kept distinct from the contact-pick code so onActivityResult can tell the two results apart.
	 */
	protected static final int REQUEST_MAIL_SEND = PICK_CONTACT_REQUEST+9;

	private Button save_button;
	private Button get_email;
	private Button send_mail;
	private ArrayList<EditText> ticket_accounts = new ArrayList<EditText>(ACCOUNT_MAX );
	private EditText ticket_password;
	private EditText ticket_account;
	private EditText ticket_account2;

	/**
	 * Root the shared files sit under; used to strip the prefix from the "file" extra and, once
	 * canonicalised, as the boundary that isUnderHome checks.
	 */
	private static final String HOME = ServersMan_Util.SDCARD + "/ServersMan/www/davroot";
	private static final String EXCHANGE = ServersMan_Util.appDirectory+"/www/davroot/public_html/exchange";
	
	/**
	 * Path of the shared file relative to public_html, used for the link in mailSend; filePath
	 * keeps the full local path, and its ".auth" sibling receives the ticket.
	 */
	private String file = null;
	private String filePath = null;
	
	/**
	 * Defaults to 0, which equals MODE_UPLOAD_ACCOUNT, so without a recognised "mode" extra done()
	 * and mailSend() follow the upload branch.
	 */
	private int settingMode = 0;

	static final String MODE_UPLOAD_ACCOUNT_EXTRA = "Upload account";
	static final String MODE_ACCESS_TICKET_EXTRA = "Access ticket";
	static final int MODE_UPLOAD_ACCOUNT = 0;
	static final int MODE_ACCESS_TICKET = 1;

	/**
	 * Static and reset in onCreate; mailSend sets it so that the next done() finishes instead of
	 * asking to send mail.
	 */
	private static boolean mail_sent;
	
    private static final String PUBLIC_HTML = "public_html/";

	/**
	 * Index of the account field that last gained focus; onActivityResult writes a picked
	 * contact's address into that field.
	 */
	static int currentEditAccountNo = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d("TTTT","start save");
        
        setContentView(R.layout.access_ticket);
        
    	Accessticket.mail_sent = false;
        
        mContext = this;
        save_button = (Button) findViewById(R.id.access_ticket_save);
        get_email = (Button) findViewById(R.id.adress_list_id);
        send_mail = (Button) findViewById(R.id.sendto_id);
        
        ticket_accounts.add((EditText) findViewById(R.id.access_account1));
        ticket_accounts.add((EditText) findViewById(R.id.access_account2));
        ticket_accounts.add((EditText) findViewById(R.id.access_account3));
        ticket_accounts.add((EditText) findViewById(R.id.access_account4));
        ticket_accounts.add((EditText) findViewById(R.id.access_account5));
       
        for(int i=0 ;i < ACCOUNT_MAX;i++){
        	EditText ea = ticket_accounts.get(i);
        	
            ea.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }
                public void afterTextChanged(Editable edit) {
                	LogUtil.d("seachScreen","onTextChanged");
                	
                }
                public void beforeTextChanged(CharSequence s,
                        int start, int count, int after) {
                }
            });
            
            // Copied into a final variable so each listener keeps its own field index.
            final int myNo = i;
            // On focus gain this field becomes the target for contact picking. On focus loss in
            // ticket mode, a filled field reveals the next one, and the myNo < ACCOUNT_MAX-1 check
            // stops the last field (index 4) from reaching past the list.
            ea.setOnFocusChangeListener(new OnFocusChangeListener() {
    			
    			@Override
    			public void onFocusChange(View v, boolean hasFocus) {
    				if(hasFocus){
    					currentEditAccountNo = myNo ;
    				}else{
    					// reveal the next account field once this one has been filled in
    					if(settingMode == MODE_ACCESS_TICKET
    							&& myNo < ACCOUNT_MAX-1 
    							&& !TextUtils.isEmpty(ticket_accounts.get(myNo).getText())){
    						ticket_accounts.get(myNo+1).setVisibility(View.VISIBLE);
    					}
    					
    				}
    			}
    		});
        	
        }
        ticket_password = (EditText) findViewById(R.id.access_password);
        

        
        Intent target = getIntent();
        LogUtil.d("TTTT","getAction:"     + target.getAction());
        LogUtil.d("TTTT","getDataString:" + target.getDataString());
        LogUtil.d("TTTT","getType:"       + target.getType());

        Bundle extra = target.getExtras();
        if (extra != null) {
            String setting_mode = extra.getString("mode");
            if(setting_mode != null){
            	if (setting_mode.equals(MODE_ACCESS_TICKET_EXTRA)) {
            		settingMode = MODE_ACCESS_TICKET;
            	}else if (setting_mode.equals(MODE_UPLOAD_ACCOUNT_EXTRA)){
            		settingMode = MODE_UPLOAD_ACCOUNT;
            	}
            }
            
            //ローカルのフルパス受け取り
            String setting_file = extra.getString("file");
            if(setting_file != null){
                filePath = setting_file;
            	file = setting_file;
            	// Example: with "file" = HOME + "/public_html/docs/a.pdf", the first cut removes
            	// HOME and the slash after it, leaving "public_html/docs/a.pdf", and the second
            	// removes the leading "public_html/", leaving "docs/a.pdf". A path without HOME is
            	// kept whole, and public_html is stripped only when it is at the very start.
            	int ri = file.indexOf(HOME);
            	if(ri != -1){
                	file = setting_file.substring(ri + 1 + HOME.length());
            	}
            	ri = file.indexOf(PUBLIC_HTML);
            	if(ri == 0){
                	file = file.substring(ri + PUBLIC_HTML.length());
            	}
            }
            
            // Upload mode hides the contact picker and the default-password note; these view
            // changes run only when extras are present.
            if(settingMode == MODE_UPLOAD_ACCOUNT) {
                get_email.setEnabled(false);
                get_email.setVisibility(View.GONE);
                TextView tv = (TextView) findViewById(R.id.default_passinf);
                tv.setVisibility(View.GONE);
                TextView tv2 = (TextView) findViewById(R.id.access_ticket_inf);
            	tv2.setText(R.string.ticket_account_info_upload);
            }
            if(settingMode == MODE_ACCESS_TICKET) {
                TextView tv = (TextView) findViewById(R.id.access_ticket_inf);
            	tv.setText(R.string.ticket_account_info);
            }
            
            
            String setting_user = extra.getString("user");
            if(setting_user != null){
            	ticket_accounts.get(0).setText(setting_user);
            }

            String setting_pass = extra.getString("pass");
            if(setting_pass != null){
            	ticket_password.setText(setting_pass);
            }else if (settingMode == MODE_ACCESS_TICKET) {
            	// Ticket mode without a "pass" extra prefills the literal "password", which the
            	// user can edit before saving.
            	setting_pass = "password";
            	ticket_password.setText(setting_pass);
            }
            
        }

		// The chosen contact comes back in onActivityResult under PICK_CONTACT_REQUEST.
		get_email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						People.CONTENT_URI);
				startActivityForResult(i, PICK_CONTACT_REQUEST);
			}
		});

        save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	done();
            }
        });

		send_mail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mailSend();
			}
		});
    }
    
    /**
     * Requires the first account field and the password to be non-empty after trimming; otherwise
     * it only shows a required-field alert and the form stays open.
     */
    private void done(){
    	String on = ticket_accounts.get(0).getText().toString().trim();
    	String pn = ticket_password.getText().toString().trim();
    	if (TextUtils.isEmpty(on)==false && TextUtils.isEmpty(pn)==false){
    		if(settingMode == MODE_UPLOAD_ACCOUNT){
        		Account u = new Account(on,pn);
        		Util.removeOneUploadAccount(u.username,Accessticket.this);
        		Util.saveUpAccount(u, Accessticket.this);

        		SharedPreferences config = this.getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
				String addr = config.getString("mail_addr", "");
				String pass = config.getString("password",  "");
				ServersManMain.encryptBASE64(this, addr, pass);
        		
                setResult(RESULT_OK);
        		finish();
		        
        	}else if(settingMode == MODE_ACCESS_TICKET && filePath != null && isUnderHome(filePath + ".auth")){
        			try {
        				
        				String password = ticket_password.getText().toString().trim();
        				
        				String path = filePath + ".auth";
        				
        				String auth_file = "";
        				// Each non-empty field becomes one "account:hash" line, all hashed with
        				// the same password and a salt made from that account name; empty fields
        				// are skipped.
        				for (Iterator it = ticket_accounts.iterator(); it.hasNext();) {
        					String account = ((EditText)it.next())
        					.getText().toString().trim();
        					
        					if(!account.equals("")){
        						// Called for each account before the block is appended, including
        						// on the second done() that follows the mail app's return.
        						ServersMan_Util.removeOneUserFromAuthFile(account, path);
        						
        						auth_file += account + ":" + Crypt.crypt(ServersMan_Util.makeSalt(account),password) +"\n";
        					}
        				}
                        // Opened with append set to true, so the built block goes after the file's
                        // existing content.
                        BufferedWriter writer = new BufferedWriter(new FileWriter(path,true));
                        writer.write(auth_file);
                        writer.flush();
                        writer.close();
                        
                        setResult(RESULT_OK);
        				
        			} catch (Exception e) {
        	            // On failure RESULT_OK is not set, but the flow still goes on to the mail
        	            // prompt below.
        	            e.printStackTrace();
        			}
        		
				// If no mail has been sent yet, the user is asked whether to send the ticket. Send
				// runs mailSend, whose return calls done() again and then finishes; No just
				// finishes.
				if(!mail_sent){
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.ticket_nomail_confirm_title)
					.setMessage(R.string.ticket_nomail_confirm_mes)
					.setPositiveButton(getString(R.string.ticket_nomail_confirm_send), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mailSend();
						}
					})
					.setNegativeButton(getString(R.string.ticket_nomail_confirm_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.show();
				}else{
					finish();
				}
		        
        	}
    	}else{
    		
        	new AlertDialog.Builder(mContext)
        	.setMessage(R.string.signup_indispensable)
        	.setPositiveButton(getString(R.string.ticket_nomail_confirm_send), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
        	}).show();
			
    	}
		
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The appended separator stops a sibling such as HOME + "2/x" from matching by prefix, and
     * HOME itself does not match. Any IOException counts as outside.
     */
    private static boolean isUnderHome(String path) {
    	try {
    		String base = new File(HOME).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		return target.startsWith(base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * The body is the mode's template string with %%path, %%account, %%name and %%pass replaced,
     * and recipients are given only through BCC.
     */
    private void mailSend(){
		SharedPreferences pref = Accessticket.this.getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
		String addr = pref. getString("mail_addr", "");
		String name = pref.getString("name", "");
		String pass = ticket_password.getText().toString().trim();
		
		String subject = "";
		String path = "";
		String text = "";
		String account = "";
		
		// Upload mode links to the node's upload folder and names the first account field; ticket
		// mode links to the shared file's relative path and uses a fixed "Mail Address" label.
		if(settingMode == MODE_UPLOAD_ACCOUNT) {
	    	subject = getString(R.string.upload_account_subject);
	    	path = "http://share.example/"+ServersMan_Util.snode+"/upload/";
			account = ticket_accounts.get(0).getText()
			.toString().trim();
			text = getString(R.string.upload_mailtext);
		}else if (settingMode == MODE_ACCESS_TICKET){
	    	text = getString(R.string.access_ticket_mailtext);
	    	subject = getString(R.string.access_ticket_subject);
	    	path = "http://share.example/"+ServersMan_Util.snode +"/"+ file;
	    	account = "Mail Address";
		}

		// An empty mailto: URI with ACTION_SENDTO targets mail apps and leaves the To field empty.
		Uri uri = Uri.parse("mailto:");
		
		text = text.replace("%%path", path);
		text = text.replace("%%account", account);
		text = text.replace("%%name", name);
		text = text.replace("%%pass", ticket_password.getText().toString().trim());
		
        LogUtil.d("TTTT","mailto:");

		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		ArrayList<String> bbca = new ArrayList<String>();
		int i = 0;
		// Collects the trimmed non-empty fields; for example, fields "a", "", "b", "", "" give i =
		// 2 and a BCC array of {"a", "b"}.
		for (Iterator it2 = ticket_accounts.iterator(); it2.hasNext();) {
			String a = ((EditText)it2.next())
			.getText().toString().trim();

			if(!a.equals("")){
				bbca.add(a);
				i++;
			}
		}
		String[] ba = new String [i];
		for(int j=0; j < i;j++){
			ba[j] = bbca.get(j);
		}

		it.putExtra(Intent.EXTRA_BCC, ba);
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT,   text);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //finish()を呼ばずメール送信完了後にfinish()を呼ぶ
        startActivityForResult(it, REQUEST_MAIL_SEND);
        // Set right after launching, so the done() triggered by the mail app's return finishes
        // instead of prompting again.
        mail_sent = true;
    }

	/**
	 * Dispatches on requestCode: a contact pick fills the focused account field, the mail app's
	 * return runs done() whatever its result code, and anything else is only logged.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri contactData = Uri.parse(intent.getDataString());
				Cursor cursor = managedQuery(contactData, null, null, null,
						null);
				cursor.moveToFirst();
				
                String address = "";
				// In the legacy Contacts API the person row holds only the id of its primary email
				// method, so a second query on the email methods by that id fetches the address
				// itself.
				String primaryEmailId = cursor.getString(cursor.getColumnIndex(People.PRIMARY_EMAIL_ID));
				// A contact without a primary email leaves the field's text unchanged and shows a
				// hint instead.
				if (primaryEmailId == null || primaryEmailId.length() == 0)  { 
					// No primary email configured
					LogUtil.d("TTTT","is NULL");
					ticket_accounts.get(currentEditAccountNo).setHint(R.string.no_email_addr);
				}else{
					LogUtil.d("TTTT","not NULL");
					String where = "contact_methods." + ContactMethods._ID + " = ?";
					String[] whereParameters = new String[1]; 
					whereParameters[0] = primaryEmailId; 
					cursor = managedQuery(ContactMethods.CONTENT_EMAIL_URI,
							null, where, whereParameters, null); 
					cursor.moveToFirst(); 
					address = cursor.getString(cursor.getColumnIndex(ContactMethods.DATA)); 

					ticket_accounts.get(currentEditAccountNo).setText(address);
				}
				
			}
		} else if (requestCode == (Accessticket.REQUEST_MAIL_SEND)) {
	        LogUtil.d("TTTT","----------------- finish()");
	        //ここでチケット保存処理( done() )を行う
	        done();
		} else {
	        LogUtil.d("TTTT","requestCode = " + requestCode);
		}
	}    

}
