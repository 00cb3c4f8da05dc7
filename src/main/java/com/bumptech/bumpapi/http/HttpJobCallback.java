package com.bumptech.bumpapi.http;

import java.io.InputStream;

/**
 * Gets the outcome of an AsyncHttpJob, on the queue's thread.
 */
public interface HttpJobCallback {
	/** The job's answer (a successful status) as a stream of its body. */
	void asyncSuccessForUrl(HttpJob job, InputStream body);

	void asyncFailureForUrl(HttpJob job, Exception e);
}
