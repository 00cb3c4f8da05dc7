/*
 * Performs one HttpJob synchronously: it opens a connection with the job's timeouts and redirect
 * rule, posts the body when there is one, and reads the entire answer into memory before the
 * connection closes.
 */
package com.bumptech.bumpapi.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs an HttpJob over HttpURLConnection and returns the whole answer body.
 */
public class AndroidHttpImpl {

	/**
	 * Sends the job's request and reads the answer; an error status or a failed read throws.
	 */
	public InputStream doRequest(HttpJob job) throws IOException {
		// Stamped before connecting, so the job's start time also covers connect and upload.
		job.setJobStartTime(System.currentTimeMillis());
		HttpURLConnection conn = (HttpURLConnection) new URL(job.getUrl()).openConnection();
		try {
			conn.setConnectTimeout(job.getTimeout());
			conn.setReadTimeout(job.getTimeout());
			conn.setInstanceFollowRedirects(job.getFollowRedirects());
			byte[] body = job.getRequestBody();
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (job.getPostBoundary() != null) {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + job.getPostBoundary());
				}
				// The body length is known, so it is sent with a Content-Length instead of being
				// buffered or chunked.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// HttpURLConnection throws an IOException here for an error status, so only successful
			// answers get past this line.
			InputStream in = conn.getInputStream();
			byte[] answer = HttpUtil.getBytesFromStream(in);
			in.close();
			if (answer == null) {
				throw new IOException("reading the answer from " + job.getUrl() + " failed");
			}
			return new ByteArrayInputStream(answer);
		} finally {
			// Runs on success and failure alike. The returned stream is an in-memory copy, so it
			// stays readable after the disconnect.
			conn.disconnect();
		}
	}
}
