package com.bumptech.bumpapi.http;

/**
 * One HTTP request: a GET of the URL, or a POST when it has a request body (multipart when a
 * post boundary is set). The tag tells the caller which of its jobs answered.
 */
public class HttpJob {
	private final String url;
	private final int timeout;
	private final boolean followRedirects;
	private String jobTag;
	private byte[] requestBody;
	private String postBoundary;
	private long jobStartTime;

	/**
	 * @param timeout
	 *            connect and read timeout in milliseconds
	 */
	public HttpJob(String url, int timeout, boolean followRedirects) {
		this.url = url;
		this.timeout = timeout;
		this.followRedirects = followRedirects;
	}

	public String getUrl() {
		return url;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean getFollowRedirects() {
		return followRedirects;
	}

	public String getJobTag() {
		return jobTag;
	}

	public void setJobTag(String jobTag) {
		this.jobTag = jobTag;
	}

	public byte[] getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(byte[] requestBody) {
		this.requestBody = requestBody;
	}

	public String getPostBoundary() {
		return postBoundary;
	}

	public void setPostBoundary(String postBoundary) {
		this.postBoundary = postBoundary;
	}

	/** When the request last started, in milliseconds since the epoch. */
	public long getJobStartTime() {
		return jobStartTime;
	}

	void setJobStartTime(long jobStartTime) {
		this.jobStartTime = jobStartTime;
	}
}
