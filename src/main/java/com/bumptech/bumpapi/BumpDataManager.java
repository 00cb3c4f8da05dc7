package com.bumptech.bumpapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The records a phone shares with the Bump server, by name. Values set here go to the server
 * once their send status is 1 (createPostPayloadFromRecords); InternetComms stores the values
 * the server sends back and the records' listeners hear of them.
 */
class BumpDataManager {

	/** The multipart boundary of the payload; InternetComms names the same one for the request. */
	static final String POST_BOUNDARY = "B879ah3wiuh";

	/**
	 * Every record: name, type (see BumpDataRecord) and, for the bump detector's tuning, the value
	 * it starts with until the server sends another.
	 */
	private static final Object[][] RECORDS = {
		// the phone's, sent to the server
		{ "bumpid", 3 }, { "hello", 1 }, { "goodbye", 1 }, { "handsettime", 2 }, { "hardwareid", 3 },
		{ "bumpversion", 3 }, { "osid", 3 }, { "starttime", 2 }, { "myname", 3 }, { "apikey", 3 },
		{ "bumptimes", 3 }, { "confirm", 1 }, { "minoffset", 2 }, { "maxoffset", 2 }, { "gpsnew", 1 },
		{ "gpstime", 2 }, { "gpslong", 2 }, { "gpslat", 2 }, { "gpsaccuracy", 2 }, { "clienterror", 3 },
		// the look-up's and the server's
		{ "servername", 3 }, { "servertime", 2 }, { "serverretryactive", 2 }, { "serverretryidle", 2 },
		{ "otheruser", 3 }, { "otherconfirm", 1 }, { "nomatch", 1 }, { "apierror", 1 },
		// the bump detector's tuning
		{ "bumpsensitivity", 2 }, { "accelpretime", 2, 0.2 },
		{ "accelbumpthresh1", 2, 6.0 }, { "accelbumpthresh2", 2, 16.0 },
		{ "accelprethresh", 2, 2.0 },
	};

	private static BumpDataManager _instance;

	private final Vector records = new Vector();
	private final Hashtable byName = new Hashtable();
	private AndroidHardwareAdapter hardwareAdapter;

	private BumpDataManager() {
		for (int i = 0; i < RECORDS.length; i++) {
			BumpDataRecord rec = new BumpDataRecord((String) RECORDS[i][0], ((Integer) RECORDS[i][1]).intValue());
			if (RECORDS[i].length > 2) {
				rec.setNum(((Double) RECORDS[i][2]).doubleValue());
				rec.setHasdata(1);
			}
			records.addElement(rec);
			byName.put(rec.getRecName(), rec);
		}
	}

	public static synchronized BumpDataManager getInstance() {
		if (_instance == null) {
			_instance = new BumpDataManager();
		}
		return _instance;
	}

	/** A new store for a new session: values, send states and listeners start over. */
	public static synchronized BumpDataManager getFreshInstance() {
		_instance = new BumpDataManager();
		return _instance;
	}

	public BumpDataRecord getRecordForName(String name) {
		return (BumpDataRecord) byName.get(name);
	}

	public AndroidHardwareAdapter getHardwareAdapter() {
		return hardwareAdapter;
	}

	public void setHardwareAdapter(AndroidHardwareAdapter hardwareAdapter) {
		this.hardwareAdapter = hardwareAdapter;
	}

	public synchronized int getRecInt(String name) {
		return getRecordForName(name).getNumint();
	}

	public synchronized void setRecInt(String name, int value) {
		BumpDataRecord rec = getRecordForName(name);
		rec.setNumint(value);
		rec.setHasdata(1);
	}

	public synchronized double getRecDouble(String name) {
		return getRecordForName(name).getNum();
	}

	public synchronized void setRecDouble(String name, double value) {
		BumpDataRecord rec = getRecordForName(name);
		rec.setNum(value);
		rec.setHasdata(1);
	}

	public synchronized String getRecString(String name) {
		return getRecordForName(name).getString_data();
	}

	public synchronized void setRecString(String name, String value) {
		BumpDataRecord rec = getRecordForName(name);
		rec.setString_data(value);
		rec.setHasdata(1);
	}

	public synchronized int getRecHasData(String name) {
		return getRecordForName(name).getHasdata();
	}

	public synchronized void setRecHasData(String name, int hasdata) {
		getRecordForName(name).setHasdata(hasdata);
	}

	/** 1 puts the record into the next payload to the server. */
	public synchronized void setRecSendStatus(String name, int sendstatus) {
		getRecordForName(name).setSendstatus(sendstatus);
	}

	public synchronized void addRecListeners(String name, BumpDataManagerListener listener) {
		getRecordForName(name).addListener(listener);
	}

	/** Reports an error of this phone to the server with the next payload. */
	public synchronized void setClientError(String error) {
		setRecString("clienterror", error);
		setRecSendStatus("clienterror", 1);
	}

	/**
	 * The records waiting to be sent, as multipart form fields (boundary POST_BOUNDARY), and
	 * marks them sent. With identify the phone's bumpid goes in too, so the server knows whose
	 * records they are.
	 */
	public synchronized byte[] createPostPayloadFromRecords(boolean identify) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < records.size(); i++) {
				BumpDataRecord rec = (BumpDataRecord) records.elementAt(i);
				if (rec.getSendstatus() != 1 && !(identify && rec.getRecName().equals("bumpid"))) {
					continue;
				}
				byte[] value;
				switch (rec.getBType()) {
				case 1:
					value = Integer.toString(rec.getNumint()).getBytes("UTF-8");
					break;
				case 2:
					value = StringUtil.format(rec.getNum()).getBytes("UTF-8");
					break;
				case 4:
					value = rec.getBin_data();
					break;
				case 5:
					value = rec.image_data;
					break;
				default:
					value = rec.getString_data().getBytes("UTF-8");
				}
				out.write(("--" + POST_BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ rec.getRecName() + "\"\r\n\r\n").getBytes("UTF-8"));
				if (value != null) {
					out.write(value);
				}
				out.write("\r\n".getBytes("UTF-8"));
				rec.setSendstatus(0);
			}
			out.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
