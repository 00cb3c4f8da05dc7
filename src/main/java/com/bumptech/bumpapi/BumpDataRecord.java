package com.bumptech.bumpapi;

import java.util.Vector;

/**
 * One named value a phone shares with the Bump server. bType says which field holds it:
 * 1 numint, 2 num, 3 string_data, 4 bin_data, 5 image_data. hasdata is 1 once a value is set,
 * sendstatus 1 while it waits to go to the server, getstatus 1 while a value received from the
 * server waits to be read.
 */
class BumpDataRecord {
	private final String recName;
	int bType;
	private int numint;
	private double num;
	private String string_data = "";
	private byte[] bin_data;
	byte[] image_data;
	private int hasdata;
	private int sendstatus;
	private int getstatus;
	private final Vector listeners = new Vector();

	BumpDataRecord(String recName, int bType) {
		this.recName = recName;
		this.bType = bType;
	}

	public String getRecName() {
		return recName;
	}

	public int getBType() {
		return bType;
	}

	public int getNumint() {
		return numint;
	}

	public void setNumint(int numint) {
		this.numint = numint;
	}

	public double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public String getString_data() {
		return string_data;
	}

	public void setString_data(String string_data) {
		this.string_data = string_data;
	}

	public byte[] getBin_data() {
		return bin_data;
	}

	public void setBin_data(byte[] bin_data) {
		this.bin_data = bin_data;
	}

	public int getHasdata() {
		return hasdata;
	}

	public void setHasdata(int hasdata) {
		this.hasdata = hasdata;
	}

	public int getSendstatus() {
		return sendstatus;
	}

	public void setSendstatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}

	/**
	 * Setting 1 (a value came from the server) tells the record's listeners; one that returns
	 * true marks the value read (0).
	 */
	public void setGetstatus(int getstatus) {
		this.getstatus = getstatus;
		if (getstatus == 1) {
			for (int i = 0; i < listeners.size(); i++) {
				if (((BumpDataManagerListener) listeners.elementAt(i)).recordUpdated(recName)) {
					this.getstatus = 0;
				}
			}
		}
	}

	public int getGetstatus() {
		return getstatus;
	}

	void addListener(BumpDataManagerListener listener) {
		listeners.addElement(listener);
	}
}
