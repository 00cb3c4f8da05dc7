/*
 * Keeps one shared object that swaps the records held by BumpDataManager with a server over HTTP.
 * networkOn starts a Timer that calls sendBumpDataToServer every IP_HEARTBEAT ms while no transfer
 * is running. With no server name stored, that call first asks a lookup endpoint for one; after
 * that it posts record payloads to the named server, spaced by currentServerRetryTime. Replies
 * return through asyncSuccessForUrl or asyncFailureForUrl, which fill records, narrow the
 * clock-offset bounds in computeLatency and clear transferInProgress so the next heartbeat can
 * send. The timer thread and the callback threads share transferInProgress, timeToQueryServerAgain
 * and the record store, and only reply handling is serialized on downloadLock.
 */
package com.bumptech.bumpapi;

import com.bumptech.bumpapi.http.AndroidHttpImpl;
import com.bumptech.bumpapi.http.AsyncHttpJob;
import com.bumptech.bumpapi.http.AsyncHttpQueue;
import com.bumptech.bumpapi.http.HttpJob;
import com.bumptech.bumpapi.http.HttpJobCallback;
import com.bumptech.bumpapi.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements HttpJobCallback so that each AsyncHttpJob submitted with this object reports its
 * outcome back to asyncSuccessForUrl or asyncFailureForUrl.
 */
class InternetComms implements HttpJobCallback 
{

	/**
	 * Heartbeat period in milliseconds; networkOn casts it to long, so 500 gives one tick every
	 * 500 ms.
	 */
	protected static float IP_HEARTBEAT = 500;
	protected static float SERVER_ACTIVE_RETRY_TIME = 800; 
	/**
	 * Counts constructor calls, including each one made by getFreshInstance.
	 */
	static int ipCommsCount = 0;

	/**
	 * Requests whose body is at least this many bytes are left out of latency sampling, so only
	 * short requests narrow the offset bounds.
	 */
	private static final int SMALL_PAYLOAD = 900;

	/**
	 * Caps both the chunk array and the initial buffer capacity in readNextFieldFromReader,
	 * whatever length the server announces.
	 */
	private static final int READ_CHUNK = 4096;

	private static InternetComms _instance;
	private Timer ipHeartbeatTimer;
	private BumpDataManager dataManager;

	private final String serverAddressQueryURL = "https://www.lookup.example/servernameA1";

	private int receivedBytes;
	private int sentBytes;

	// 0 = no transfer
	// 1 = transfer
	
	boolean didFlush;
	
	/**
	 * Set to 1 just before an async job is queued and back to 0 by every callback path; while it
	 * is 1 the heartbeat skips its tick and sendBumpDataToServer returns early.
	 */
	private int transferInProgress;
	/**
	 * Epoch milliseconds before which no post is sent; setting it to now minus 1 makes the next
	 * call send at once.
	 */
	private double timeToQueryServerAgain;
	private double currentServerRetryTime;

	/**
	 * Number of latency samples taken; a value of 1 inside computeLatency makes it overwrite both
	 * bounds, so resetting to 0 restarts the measurement.
	 */
	private int successful_server_queries;

	/**
	 * Once true, sendBumpDataToServer does nothing until resetForFirstConnection clears it.
	 */
	private boolean saidGoodbye;

	private boolean networkAvailable = false;

	/**
	 * Consecutive replies that lacked the marker; the third one in a row drops the server name.
	 */
	private int badServerHeader;
	
	private InternetCommsListener ipCommsListener;
	static int threadsInAsyncSuccess;
	
	public Object downloadLock;
	
	/**
	 * dataManager has to be assigned before resetForFirstConnection, because the reset writes the
	 * goodbye record.
	 */
	private InternetComms()
	{
		ipCommsCount++;
		networkAvailable = false;
		dataManager = BumpDataManager.getInstance();
		resetForFirstConnection();
		
		downloadLock = new Object();
	}

	/**
	 * Puts the object back in its pre-connection state; the listener hears about the availability
	 * change only if the network had been marked available.
	 */
	public void resetForFirstConnection()
	{
		dataManager.setRecInt("goodbye", 0);
		this.receivedBytes = 0;
		this.sentBytes = 0;

		transferInProgress = 0;

		setNetworkAvailable(false);
		this.timeToQueryServerAgain = 0;
		currentServerRetryTime = 1200;
		this.saidGoodbye = false;
		successful_server_queries = 0;
	}

	public static InternetComms getInstance()
	{
		if (_instance == null)
		{
			_instance = new InternetComms();
		}
		return _instance;
	}

	/**
	 * Replaces the shared instance so that later getInstance calls return the new object; nothing
	 * in this method stops the old object's timer.
	 */
	public static InternetComms getFreshInstance()
	{
		_instance = new InternetComms();
		return _instance;
	}

	/**
	 * Uses the active retry gap: 800 ms by default, or the server's serverretryactive value in
	 * seconds times 1000, so 0.5 gives 500 ms. The next post is pushed out by that gap.
	 */
	public void startActiveServerPoll()
	{
		// server retry (in case we got a barrage of errors)
		currentServerRetryTime = 800;
		// Values of 0.2 s or less, or a record with no data, keep the default.
		if (dataManager.getRecHasData("serverretryactive") != 0 && dataManager.getRecDouble("serverretryactive") > .2)
		{
			// override with server value
			currentServerRetryTime = dataManager.getRecDouble("serverretryactive") * 1000;
		}

		timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;
	}

	/**
	 * Idle counterpart of startActiveServerPoll, with a default of 1200 ms and an override from
	 * serverretryidle.
	 */
	public void stopActiveServerPoll()
	{
		currentServerRetryTime = 1200;
		if (dataManager.getRecHasData("serverretryidle") != 0 && dataManager.getRecDouble("serverretryidle") > .2)
		{
			// override with server value
			currentServerRetryTime = dataManager.getRecDouble("serverretryidle") * 1000;
		}

		timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;
	}

	public void sendBumpDataToServer(boolean async)
	{
		// handsettime is stamped in seconds on every call, even when the call returns early below.
		dataManager.setRecDouble("handsettime", (double) System.currentTimeMillis() / 1000.0);

		if (saidGoodbye)
		{
			return;
		}

		// A goodbye set by sayGoodBye makes the post due now and, through the check below, lets it
		// go out even while a transfer is running; every later call then returns at the top.
		if (dataManager.getRecInt("goodbye") == 1)
		{
			saidGoodbye = true;
			timeToQueryServerAgain = System.currentTimeMillis() - 1;
		}

		dataManager.getRecInt("hello");

		if (transferInProgress != 0 && !saidGoodbye)
		{
			return;
		}
	
		// startup params -- need to get server name
		if (dataManager.getRecHasData("servername") == 0)
		{
			// A new server means new offsets, so the sample count starts again.
			successful_server_queries = 0;

			// Set before the submit so the next heartbeat does not issue a second lookup.
			transferInProgress = 1;
			String serverNameQuery = this.serverAddressQueryURL + "?hello=1";
			serverNameQuery += "&time=1";
			serverNameQuery += "&bumpid=" + dataManager.getRecString("bumpid");
			serverNameQuery += "&bumpversion=" + dataManager.getHardwareAdapter().getBuildVersion();
			serverNameQuery += "&locale=" + dataManager.getHardwareAdapter().getLocale();
			// The GPS fields are sent only when gpsnew holds data, each formatted by
			// StringUtil.format to three decimals.
			serverNameQuery += (dataManager.getRecHasData("gpsnew") != 0) ? "&gpslong="
					+ StringUtil.format(dataManager.getRecDouble("gpslong")) : "";
			serverNameQuery += (dataManager.getRecHasData("gpsnew") != 0) ? "&gpslat="
					+ StringUtil.format(dataManager.getRecDouble("gpslat")) : "";
			serverNameQuery += (dataManager.getRecHasData("gpsnew") != 0) ? "&gpsaccuracy="
					+ StringUtil.format(dataManager.getRecDouble("gpsaccuracy")) : "";
			serverNameQuery += "&timezone=" + dataManager.getHardwareAdapter().getTimeZone();

			
			// The lookup uses a 6 s timeout, while posts below get 60 s.
			int timeout = 6000;
			// asyncs go on the listen queue
			AsyncHttpJob httpJob = new AsyncHttpJob(serverNameQuery, timeout, false, this);
			httpJob.setJobTag("server_name_request_job");
			AsyncHttpQueue.getInstance().submitJob(httpJob);
		}

		else
		{
			// Throttle: posts are sent at least currentServerRetryTime apart.
			if (timeToQueryServerAgain > System.currentTimeMillis())
			{
				return;
				// sends a minimum of currentServerRetryTime milliseconds apart
			}
			
			byte[] payload = dataManager.createPostPayloadFromRecords(true);

			// The next send time is set before the request goes out, so the gap is measured from
			// the start of the request.
			timeToQueryServerAgain = System.currentTimeMillis() + currentServerRetryTime;

			int timeout = 60 * 1000;
			AsyncHttpJob httpJob = new AsyncHttpJob(dataManager.getRecString("servername"), timeout, false, this);
			httpJob.setJobTag("server_comms_job");
			httpJob.setRequestBody(payload);
			httpJob.setPostBoundary(BumpDataManager.POST_BOUNDARY);
		
			if (async)
			{
				transferInProgress = 1;
				AsyncHttpQueue.getInstance().submitJob(httpJob);
			}
			else
			{
				// The synchronous branch leaves transferInProgress unchanged and only prints
				// exceptions, so the caller cannot tell whether the request failed.
				try
				{
					AndroidHttpImpl httpImpl = new AndroidHttpImpl();
					httpImpl.doRequest(httpJob);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();	
				}
			}
		}
	}

	public void ipHeartBeatRun()
	{
		sendBumpDataToServer(true);
	}

	/**
	 * Cancels any earlier timer so only one heartbeat runs. The first tick fires at once and the
	 * rest follow at a fixed rate; each tick is skipped while a transfer is in progress.
	 */
	public void networkOn()
	{
		 if (ipHeartbeatTimer != null)
		 {
		 	ipHeartbeatTimer.cancel();
		 	ipHeartbeatTimer = null;
		 }
		ipHeartbeatTimer = new Timer();
		final TimerTask t = new TimerTask()
		{
			public void run()
			{
				if (transferInProgress == 0)
				{
					ipHeartBeatRun();
				}
			}
		};

		ipHeartbeatTimer.scheduleAtFixedRate(t, 0, (long) (IP_HEARTBEAT));
		
	}

	public void networkOff()
	{
		if (ipHeartbeatTimer != null)
		{
			ipHeartbeatTimer.cancel();
			ipHeartbeatTimer = null;
		}
		// Shuts down the queue shared by every job, not only the jobs from this object.
		AsyncHttpQueue.getInstance().shutDown();
		setNetworkAvailable(false);
	}

	/**
	 * Forces an immediate post by backdating the throttle; if a transfer is already running, the
	 * call still returns without sending.
	 */
	public void networkFlush()
	{
		didFlush = true;
		timeToQueryServerAgain = System.currentTimeMillis() - 1;
		sendBumpDataToServer(true);
	}

	/**
	 * Makes the next sample count as the first, so it overwrites both offset bounds.
	 */
	public void reestablishLatency()
	{

		successful_server_queries = 0;

	}

	public int getReceivedBytes()
	{
		return receivedBytes;
	}

	public int getSentBytes()
	{
		return sentBytes;
	}

	public int getTransferInProgress()
	{
		return transferInProgress;
	}

	public boolean getNetworkAvailable()
	{
		return networkAvailable;
	}

	/**
	 * The listener is notified only when the value actually changes.
	 */
	private void setNetworkAvailable(boolean avail)
	{
		if (networkAvailable != avail)
		{
			networkAvailable = avail;
			if (ipCommsListener != null)
			{
				ipCommsListener.internetCommsNetworkAvailabilityChange(networkAvailable);
			}
		}
	}

	/**
	 * Any failure forgets the server name, so the next send starts with a new lookup, and clears
	 * transferInProgress so the heartbeat resumes.
	 */
	public void asyncFailureForUrl(HttpJob uh, Exception e)
	{
		dataManager.setRecString("servername", "");
		dataManager.setRecHasData("servername", 0);

		successful_server_queries = 0;
		
		setNetworkAvailable(false);
		transferInProgress = 0;
	}

	/**
	 * Reads up to lengthToRead bytes in chunks of at most 4096. For example, 10000 bytes are read
	 * as 4096, 4096 and 1808 when the stream delivers full chunks. It returns fewer bytes on end
	 * of stream or on an exception, returns an empty array for 0, and throws for a negative
	 * length.
	 */
	public byte[] readNextFieldFromReader(InputStream isr, int lengthToRead)
	{

		if (lengthToRead < 0)
		{
			throw new IllegalArgumentException("invalid field length: " + lengthToRead);
		}

		// buffer grows only with the bytes that actually arrive
		ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(lengthToRead, READ_CHUNK));
		// The 1-byte minimum keeps the array non-empty when the length is 0; the loop never runs
		// in that case.
		byte[] chunk = new byte[Math.min(Math.max(lengthToRead, 1), READ_CHUNK)];

		int failsafe = lengthToRead;

		try
		{
			while (failsafe > 0)
			{
				// Never asks for more than is still owed, so the bytes of the next field stay in
				// the stream.
				int amountRead = isr.read(chunk, 0, Math.min(chunk.length, failsafe));
				if (amountRead < 0)
				{
					break;
				}
				collected.write(chunk, 0, amountRead);
				failsafe -= amountRead;
			}

		}
		catch (Exception inputReadException)
		{
			// a failed read returns whatever was filled so far
		}

		return collected.toByteArray();

	}

	/**
	 * Offsets are in seconds: upper is servertime minus the request start, and lower is servertime
	 * minus now. For example, a start of 100.0, now of 100.4 and servertime of 250.1 give upper
	 * 150.1 and lower 149.7. minoffset keeps rising to the largest lower seen and maxoffset keeps
	 * falling to the smallest upper, which narrows the window.
	 */
	private void computeLatency(double jobStart)
	{

		// Incremented first, so the first sample sees 1 and sets both bounds without any
		// comparison.
		successful_server_queries++;

		double now_seconds = (double) System.currentTimeMillis() / 1000.0;
		double server_time = dataManager.getRecDouble("servertime");

		double upper = server_time - jobStart;
		double lower = server_time - now_seconds;

		// note that the lower should always be lower
		// ideal is slightly positive so we get the very last data to our server
		// but negative is better than removing in two directions
		if (lower > dataManager.getRecDouble("minoffset") || successful_server_queries == 1)
		{
			// After 10 samples, a bound that would cut the window by more than half resets the
			// count. For example, with min 149.5 and max 150.5 (width 1.0), a new lower of 150.2
			// gives 0.3, which is less than 0.5, so it resets.
			if (successful_server_queries > 10 && dataManager.getRecDouble("maxoffset") - lower < (dataManager.getRecDouble("maxoffset") - dataManager.getRecDouble("minoffset")) * .5)
			{
				// the shield is too small -- reset latency
				successful_server_queries = 0;
			}
			else
			{

				dataManager.setRecDouble("minoffset", lower);
				dataManager.setRecSendStatus("minoffset", 1);
				dataManager.setRecSendStatus("maxoffset", 1);

			}
		}
		if (upper < dataManager.getRecDouble("maxoffset") || successful_server_queries == 1)
		{
			if (successful_server_queries > 10 && upper - dataManager.getRecDouble("minoffset") < (dataManager.getRecDouble("maxoffset") - dataManager.getRecDouble("minoffset")) * .5)
			{
				// the shield is too small -- reset latency
				successful_server_queries = 0;
			}
			else
			{
				dataManager.setRecDouble("maxoffset", upper);
				dataManager.setRecSendStatus("minoffset", 1);
				dataManager.setRecSendStatus("maxoffset", 1);

			}
		}

		// A negative width resets the count, so the next sample starts the bounds again.
		if (dataManager.getRecDouble("maxoffset") - dataManager.getRecDouble("minoffset") < 0)
		{
			// invalidate everyone because they've offsetted the epoch clock
			// badly
			successful_server_queries = 0;
		}

	}
	public void asyncSuccessForUrl(HttpJob uh, InputStream streamToProcess)
	{
		synchronized(downloadLock)
		{
			try
			{
				// Any successful reply clears the flush flag.
				if (didFlush)
				{
					didFlush = false;
				}
				if (uh.getJobTag() == "server_name_request_job")
				{
					// find the epoch start time
					String query = HttpUtil.getStringFromStream(streamToProcess);
	
					// expected response: servername,servertime
					String[] split = StringUtil.split(query.trim(), ",");
	
					// StringUtil.split always returns at least one element, so a reply with no
					// comma stores the whole text as the server name and leaves servertime
					// unchanged.
					if (split.length > 0)
					{
						String serverName = split[0];
						dataManager.setRecString("servername", serverName);
						dataManager.setRecHasData("servername", 1);
						if (split.length > 1)
						{
							String serverTime = split[1];
							dataManager.setRecDouble("servertime", Double.parseDouble(serverTime));
							dataManager.setRecHasData("servertime", 1);
						}
	
					}
	
					// these are bytes, not chars!
					boolean small_transfer = !(uh.getRequestBody() != null && uh.getRequestBody().length >= SMALL_PAYLOAD);
					// Converted to seconds to match servertime; a lookup has no request body, so
					// it always counts as a small transfer.
					double tempStartTime = (double) uh.getJobStartTime() / 1000.0;
	
					if (small_transfer)
					{
						computeLatency(tempStartTime);
	
					}
	
					// Makes the post sent by the call below pass the throttle, and resets the
					// count so the first post reply again sets both bounds.
					timeToQueryServerAgain = System.currentTimeMillis();
					successful_server_queries = 0;
					// gets hit on every server connect
					// here, we should (and will) guarantee that the params get to the server
					dataManager.setRecInt("hello", 1);
					dataManager.setRecSendStatus("hello", 1);
					dataManager.setRecSendStatus("bumpid", 1);
					dataManager.setRecSendStatus("hardwareid", 1);
					dataManager.setRecSendStatus("bumpversion", 1);
	
					dataManager.setRecSendStatus("osid", 1);
	
	
					// Optional records are flagged only when they hold data.
					if (dataManager.getRecHasData("starttime") != 0)
					{
						dataManager.setRecSendStatus("starttime", 1);
					}
	
					if (dataManager.getRecHasData("myname") != 0)
					{
						dataManager.setRecSendStatus("myname", 1);
					}
	
					if (dataManager.getRecHasData("gpstime") != 0)
					{
						dataManager.setRecSendStatus("gpstime", 1);
					}
	
					if (dataManager.getRecHasData("gpsnew") != 0)
					{
						dataManager.setRecSendStatus("gpsnew", 1);
					}
	
					if (dataManager.getRecHasData("gpslong") != 0)
					{
						dataManager.setRecSendStatus("gpslong", 1);
					}
	
					if (dataManager.getRecHasData("gpslat") != 0)
					{
						dataManager.setRecSendStatus("gpslat", 1);
					}
	
					if (dataManager.getRecHasData("gpsaccuracy") != 0)
					{
						dataManager.setRecSendStatus("gpsaccuracy", 1);
					}
	
					// Cleared first, because sendBumpDataToServer returns early while a transfer
					// is in progress.
					transferInProgress = 0;
					sendBumpDataToServer(true);
				}
	
				else if (uh.getJobTag() == "server_comms_job")
				{
	
					// The reply is laid out as a 2-byte marker "AA", 8 ASCII digits for the
					// length, a separator byte, a header of "name,length" entries joined by ';',
					// another separator, and then each record's bytes in header order.
					byte[] encoded;
	
					// read first 2 bytes for check
					encoded = readNextFieldFromReader(streamToProcess, 2);
					String encodedString = new String(encoded, "UTF-8");
					if (!encodedString.equals("AA"))
					{
						// A bad marker resubmits the same job, with transferInProgress still at 1;
						// the third consecutive bad marker drops the server name instead.
						badServerHeader++;
						if (badServerHeader >= 3)
						{
							dataManager.setRecString("servername", "");
							dataManager.setRecHasData("servername", 0);
							successful_server_queries = 0;
							transferInProgress = 0;
						}
						else
						{
							// try try again
							AsyncHttpQueue.getInstance().submitJob((AsyncHttpJob) uh);
						}
						return;
					}
					badServerHeader = 0;
		
					// read next 8 bytes for length
					encoded = readNextFieldFromReader(streamToProcess, 8);
					String lengthEncoded = new String(encoded, "UTF-8");
					// Non-digit text throws here, and the catch below ends the transfer.
					int totalLength = Integer.parseInt(lengthEncoded);
		
					// skip separator byte
					streamToProcess.skip(1);
		
					String[] list = null;
		
					// The length counts the header plus its trailing separator; for example, the
					// header "a,3;b,2" (7 bytes) arrives as 00000008.
					if (totalLength > 0)
					{
						// read next n bytes for payload
						encoded = readNextFieldFromReader(streamToProcess, totalLength - 1);
		
						String payload = new String(encoded, "UTF-8");
		
						// skip separator byte
						streamToProcess.skip(1);
		
						list = StringUtil.split(payload, ";");
					}
		
					// An empty header ends the transfer without marking the network available.
					if (list == null)
					{
		
						// no elements, nothing to do!
						transferInProgress = 0;
						return;
					}
		
					// for each item, split it into bname/length
					for (int i = 0; i < list.length; i++)
					{
						// An entry with no comma has no second element, and the exception goes to
						// the catch below.
						String[] pair = StringUtil.split(list[i], ",");
						String bName = pair[0];
		
						int byteLength2 = Integer.parseInt((pair[1]));
				
						String value = "";
		
						// now read the record's bytes
						byte[] encoded3 = readNextFieldFromReader(streamToProcess, byteLength2);
				
						BumpDataRecord rec2 = dataManager.getRecordForName(bName);
				
						if (rec2 == null)
						{
							// unknown, ignore
					
						}
						else
						{
							// Types 4 and 5 are kept as raw bytes; every other type is decoded as
							// UTF-8 text.
							if (rec2.getBType() != 5 && rec2.getBType() != 4)
							{
								value = new String(encoded3, "UTF-8");
							}
							// The bumpid record is never overwritten from the server.
							if (!rec2.getRecName().equals("bumpid"))
							{
		
								if (rec2.getBType() == 1)
								{
									rec2.setNumint(Integer.parseInt(value));
						
									rec2.setHasdata(1);
									rec2.setGetstatus(1);
								}
								if (rec2.bType == 2)
								{
									rec2.setNum(Double.parseDouble(value));
									rec2.setHasdata(1);
									rec2.setGetstatus(1);
								}
								if (rec2.bType == 3)
								{
									rec2.setString_data(value);
									rec2.setHasdata(1);
									rec2.setGetstatus(1);
								}
		
								if (rec2.bType == 5)
								{
									rec2.image_data = encoded3;
									rec2.setHasdata(1);
									rec2.setGetstatus(1);
								}
		
								if (rec2.bType == 4)
								{
									rec2.setBin_data(encoded3);
									rec2.setHasdata(1);
									rec2.setGetstatus(1);
								}
							}
		
						}
					}
					boolean small_transfer = !(uh.getRequestBody() != null && uh.getRequestBody().length >= SMALL_PAYLOAD);
					double tempStartTime = (double) uh.getJobStartTime() / 1000.0;
		
					
					if (small_transfer)
					{
						computeLatency(tempStartTime);
		
					}
		
					// Reaching this point is what marks the network as available.
					setNetworkAvailable(true);
					transferInProgress = 0;
				}
	
			}
			catch (Exception e)
			{
			
				// Any read or parse failure ends the transfer, so the heartbeat resumes, and
				// reports a client error while keeping the server name.
				e.printStackTrace();
				transferInProgress = 0;
				String msg = e.getMessage();
				if (msg == null)
				{
					msg = "no exception message.";
				}
				
				BumpDataManager.getInstance().setClientError("InetCom_519" + ":" + "error handling server response -- " + msg);
					
			}
		}
		
	}

	/**
	 * Only flags the record; the next sendBumpDataToServer call sends it and then stops all
	 * further sends.
	 */
	public void sayGoodBye()
	{
		dataManager.setRecInt("goodbye", 1);
		dataManager.setRecSendStatus("goodbye", 1);
	}

	/**
	 * The new listener is told the current state at once.
	 */
	public void setInternetCommsListener(InternetCommsListener icl)
	{
		ipCommsListener = icl;
		if (ipCommsListener != null)
		{
			ipCommsListener.internetCommsNetworkAvailabilityChange(networkAvailable);
		}
	}
}
