package com.lorberex.serversman.beans;

import java.util.HashMap;

/**
 * A remote account and its devices. Each map is keyed by device type, except the node maps,
 * which are keyed by node name; all start empty.
 */
public class Account {
	public String username;
	public String password;
	public String currentDeviceType;
	public String currentNodename;
	public HashMap<String, String> deviceAndNodenameMaps = new HashMap<String, String>();
	public HashMap<String, String> nodeAndPasswordMaps = new HashMap<String, String>();
	public HashMap<String, String> nodeAndNodetypeMaps = new HashMap<String, String>();
	public HashMap<String, String> nodeAndDefaultFolderMaps = new HashMap<String, String>();
	public HashMap<String, String> nodeAndLockKeyMaps = new HashMap<String, String>();

	public Account(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
