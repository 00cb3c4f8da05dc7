package com.lorberex.serversman;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's event log: one timestamped line a call, appended to ellog.txt in the app directory.
 */
public class ElLog {
	public static final String LOGFILE = "ellog.txt";

	public static synchronized void put(String msg) {
		ServersMan_Util.checkFolder(ServersMan_Util.appDirectory);
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		try {
			FileWriter fw = new FileWriter(ServersMan_Util.appDirectory + "/" + LOGFILE, true);
			fw.write(time + " " + msg + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
