package com.bumptech.bumpapi.http;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs AsyncHttpJobs one after another on a background thread and hands each outcome to the
 * job's callback. shutDown() lets the jobs already submitted finish; the next getInstance()
 * starts a new queue.
 */
public class AsyncHttpQueue {
	private static AsyncHttpQueue _instance;

	private final ExecutorService executor;

	private AsyncHttpQueue() {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AsyncHttpQueue");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized AsyncHttpQueue getInstance() {
		if (_instance == null) {
			_instance = new AsyncHttpQueue();
		}
		return _instance;
	}

	public void submitJob(final AsyncHttpJob job) {
		executor.execute(new Runnable() {
			public void run() {
				InputStream body;
				try {
					body = new AndroidHttpImpl().doRequest(job);
				} catch (Exception e) {
					job.getCallback().asyncFailureForUrl(job, e);
					return;
				}
				job.getCallback().asyncSuccessForUrl(job, body);
			}
		});
	}

	public void shutDown() {
		synchronized (AsyncHttpQueue.class) {
			if (_instance == this) {
				_instance = null;
			}
		}
		executor.shutdown();
	}
}
