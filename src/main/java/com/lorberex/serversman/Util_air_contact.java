/*
 * Exports the device's contacts as a web page. startQuery reads every contact from the Contacts
 * provider into the static list arrayCont, adding each contact's first email and saving each
 * contact's photo as a JPEG. setContactHtml then renders that list through two raw templates into
 * myaddress.html. refreshCont runs these steps in order and sets arrayCont to null afterwards, so
 * rendering only works while the list is filled.
 */
package com.lorberex.serversman;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Util_air_contact {

	/**
	 * startQuery fills id, name and number, and startEmailQuery fills email and emailtype. photoid
	 * is set only when the contact's photo has been saved.
	 */
	public static class ContactEntry{
		public String id;
		public String photoid;
		public String name;
		public String number;
		public String email;
		public String emailtype;
	}
	static final int MODE_GROUP = 5;
	static final int MODE_ALL_CONTACTS = 10;
	static final int DEFAULT_MODE = MODE_ALL_CONTACTS;

	static final String NAME_COLUMN = Contacts.People.DISPLAY_NAME;
	/**
	 * The numbered positions match the getString and getLong indexes in startQuery, so any reorder
	 * must change both together.
	 */
	static final String[] CONTACTS_PROJECTION = new String[] {
		Contacts.People._ID, 					// 0
		Contacts.People.DISPLAY_NAME, 			// 1
		Contacts.People.Phones.NUMBER, 			// 2
		Contacts.People.Phones.TYPE, 			// 3
		Contacts.People.Phones.LABEL, 			// 4
		Contacts.People.STARRED, 				// 5
		Contacts.People.PRIMARY_PHONE_ID, 		// 6
		Contacts.People.PRIMARY_EMAIL_ID 		// 7
	};
	static final String[] CONTACTS_PROJECTION_PHOTO = new String[] {
		Contacts.Photos._ID, 					// 0
		Contacts.PhotosColumns.DATA 			// 1
	};
	static final String[] CONTACTS_PROJECTION_EMAIL = new String[] {
		Contacts.ContactMethods.KIND, 			// 0
		Contacts.ContactMethods.DATA, 			// 1
		Contacts.ContactMethods.TYPE 			// 2
	};
	int mMode = DEFAULT_MODE;

	/**
	 * arrayCont is non-null only during refreshCont, and setContactHtml checks for null before
	 * rendering.
	 */
	private static ArrayList<ContactEntry> arrayCont = null;

	private static String BASE_ADDR = "http://service-host.example/";
	private static String BASE_ADDR_NODE = "";

	private static String LOCALIP = "";
	private static String WIFI_ENABLE = "";

	/**
	 * The path is computed once, when the class is initialized, from the value of appDirectory at
	 * that time.
	 */
	private static String CONTACT_DIR = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/Contact";
	private static String IMG_DIR = CONTACT_DIR + "/img";
	
	private static String FilePath = ""; 
	
	private static ArrayList<String> imgList = new ArrayList<String>();
	
	public static void refreshCont(Context con, String ip_status, String ip, String node) {
		
		arrayCont = new ArrayList<ContactEntry>();
		
		if (ip_status.equals("true") && !ip.equals("")) {

			BASE_ADDR = "http://" + ip;
			BASE_ADDR_NODE = BASE_ADDR + ":8081/"+node;

		}else{
			BASE_ADDR_NODE = BASE_ADDR + ":8081/"+node;
		}
		
		startQuery(con);
		
		setContactHtml(con);

		arrayCont = null;
	}

	public Util_air_contact() {
		
	}
	
	public static void startQuery(Context con) {
		ContentResolver resolver = con.getContentResolver();
		String[] conproject = CONTACTS_PROJECTION;

		// Rows come back sorted by display name with localized collation, and that order carries
		// through to the rendered page.
		Cursor cursor = resolver.query(Contacts.People.CONTENT_URI, conproject, null, null, Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		
		// an empty cursor has no first row to read
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// The numeric id is used both for the photo URI and as the photo file name.
				String id = Long.toString(cursor.getLong(0));
				String name = cursor.getString(1);
				String number = cursor.getString(2);
				String type = cursor.getString(3);
				String label = cursor.getString(4);
				String starred = cursor.getString(5);
				String phoneid = cursor.getString(6);
				String emailid = cursor.getString(7);
				ContactEntry en = new ContactEntry();
				en.id = id;
				en.name = name;
				en.number = number;
				
				Uri baseUri = Uri.withAppendedPath(
						Contacts.People.CONTENT_URI, id);

				Uri emailUri = Uri.withAppendedPath(baseUri,
						Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				
				Uri photoUri = Uri.withAppendedPath(
						Contacts.Photos.CONTENT_URI, id);
				
				//To get phone, refer Contacts.People.Phones.CONTENT_DIRECTORY;

				//Refer emailUri and get the same as phone
				en = startEmailQuery(con, emailUri, en);
				
				//To get photo, refer Contacts.Photos.CONTENT_URI;
				Bitmap b = Contacts.People.loadContactPhoto(
						con, baseUri, 0, null);
				
				// The photo is saved as IMG_DIR/<id>.jpg at JPEG quality 75. photoid is set only
				// after the write and close succeed, so if IMG_DIR is missing the entry simply has
				// no photo.
				if (b != null) {
					try {
						FileOutputStream fout = new FileOutputStream(IMG_DIR + "/" + id + ".jpg");
						b.compress(Bitmap.CompressFormat.JPEG, 75, fout);
						b.recycle();
						fout.close();
						en.photoid = id;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}

				// Each contact is added whether or not its email or photo was found.
				arrayCont.add(en);
				

			} while (cursor.moveToNext());

		System.gc();
			
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	

	/**
	 * Queries the contact's methods filtered to the email kind and reads the first row only. It
	 * changes and returns the same entry object, and email stays null when no row matches.
	 */
	public static ContactEntry startEmailQuery(Context con, Uri uri, final ContactEntry entry) {
		ContentResolver resolver = con.getContentResolver();
		String[] conproject = CONTACTS_PROJECTION_EMAIL;
		String where = Contacts.ContactMethods.KIND + "=?";
		String[] whereParameters = new String[] {
			Integer.toString(Contacts.KIND_EMAIL)
		};
		
		ContactEntry en = entry;
		
		Cursor cursor  = resolver.query(uri, conproject, where, whereParameters, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String kind = cursor.getString(0);
				String data = cursor.getString(1);
				String type = cursor.getString(2);
				
				en.email = data;
				en.emailtype = type;
			}
			cursor.close();
		}

		return en;
	}
	
	public static void setContactHtml(Context con) {
		
		if(arrayCont == null){
			return;
		}
		ContactHtml(con);
	}
	
	public static void ContactHtml(Context con) {

		FilePath = CONTACT_DIR + "/";	
		ServersMan_Util.checkFolder(FilePath);
		StringBuffer buf = new StringBuffer();
		Resources res = con.getResources();
		// Two stages are used. The myaddresslist template is expanded once per contact, and the
		// joined rows then replace @CONTACTLIST in the myaddress template, which is written as
		// myaddress.html in CONTACT_DIR.
		buf = setContactHtml( res.openRawResource(R.raw.myaddresslist) );
		
		InputStream instr = res.openRawResource(R.raw.myaddress);
		String data = setContactHtml2(buf, instr);
				
		//Writing Html
		ServersMan_Util.setFileWrite(FilePath, data, "myaddress.html");
		buf = new StringBuffer();
		
	}
	
	private static String setContactHtml2(StringBuffer buf, InputStream instream) {
		
		StringBuffer str = new StringBuffer();
		StringBuffer rep = new StringBuffer();
		String returndata="";
		String contactnm = buf.toString();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));
			String line;
			while ((line = br.readLine()) != null) {
				// Blank lines are dropped, and each kept line is ended with "\n".
				if (line != null && !line.equals("")) {
					str.append(line);
					str.append("\n");
				}
			}
			br.close();
			returndata = str.toString();
			// Replaces every literal @CONTACTLIST. If reading fails, the empty string is returned.
			returndata = returndata.replace("@CONTACTLIST", contactnm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returndata;
	}
	
	private static StringBuffer setContactHtml(InputStream instream) {
		
		StringBuffer str = new StringBuffer();
		StringBuffer rep = new StringBuffer();
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));
			String line;
			while ((line = br.readLine()) != null) {
				if (line != null && !line.equals("")) {
					str.append(line);
					str.append("\n");
				}
			}
			br.close();
			// If reading fails, an empty buffer is returned and the page gets no rows.
			rep = setFileDataContact(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rep;
	}

	private static StringBuffer setFileDataContact(StringBuffer buf) {
		
		StringBuffer str = new StringBuffer();
		
		String template = buf.toString();
		File f0 = new File(IMG_DIR);
		// listFiles returns null when the folder is missing, and the null check then skips
		// collecting names into imgList.
		File[] files = f0.listFiles();
		
		if(files != null){
			for(File f1 : files){
				if(!f1.isDirectory()){
					imgList.add(f1.getName());
				}
			}
		}

		for(int j=0;j<arrayCont.size();j++){

			String id = arrayCont.get(j).id;
			String name = arrayCont.get(j).name;
			String numb = arrayCont.get(j).number;
			String mail = arrayCont.get(j).email;
			String image = arrayCont.get(j).photoid;

			// each entry is filled in from the unchanged template
			String row;
			if(name != null){
				// The name is HTML-encoded before substitution, and the encoded name is reused in
				// the SMS link below.
				name = TextUtils.htmlEncode(name);
			row = template.replace("@NAME",name);
			}else{
				name = " ";
			row = template.replace("@NAME",name);
			}
			
			// replaceAll treats its arguments as a regex and replacement. That is harmless here
			// because the id comes from Long.toString, so the path holds no "$" or "\".
			if(image != null)
			row = row.replaceAll("@IMGSRC","./img/"+ image + ".jpg");
			else
			row = row.replaceAll("@IMGSRC","./img/noface.jpeg");
			
			if(numb != null){
				
				// For example, number "555-1234" and name "Ann" give <a
				// href="sms.html?num=555-1234&name=Ann">555-1234</a>.
				String tel = "<a href=\"sms.html?num=@num&name=@name\">@num</a>";
				
					tel = tel.replace("@num",TextUtils.htmlEncode(numb));
					tel = tel.replace("@name",name);				
					
					row = row.replace("@NUMBER",tel);
			}else{
			row = row.replace("@NUMBER"," ");
			}
			if(mail != null){

				// The HTML-encoded address serves as both the mailto target and the link text.
				String mail1 = "<a href=\"mailto:@mail\">@mail</a>";
					mail1 = mail1.replace("@mail",TextUtils.htmlEncode(mail));
					row = row.replace("@EMAIL",mail1);
				
				
			}else{
			row = row.replace("@EMAIL"," ");
			}			
			str.append(row);

		} 	

		return str;
		
	}
	
}
