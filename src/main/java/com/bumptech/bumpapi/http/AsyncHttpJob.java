package com.bumptech.bumpapi.http;

/**
 * An HttpJob run on the AsyncHttpQueue; its callback gets the answer or the failure.
 */
public class AsyncHttpJob extends HttpJob {
	private final HttpJobCallback callback;

	public AsyncHttpJob(String url, int timeout, boolean followRedirects, HttpJobCallback callback) {
		super(url, timeout, followRedirects);
		this.callback = callback;
	}

	public HttpJobCallback getCallback() {
		return callback;
	}
}
