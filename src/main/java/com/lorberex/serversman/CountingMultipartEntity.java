/*
 * Reports upload progress for a multipart HTTP entity: writeTo wraps the target stream in a
 * CountingOutputStream, which forwards each write and then passes the running byte total to the
 * listener. The constructors mirror MultipartEntity's and add the listener.
 */
package com.lorberex.serversman;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartEntity extends MultipartEntity {
	public interface ProgressListener {
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		/**
		 * Total of bytes written through this wrapper; writeTo creates a new wrapper each time, so
		 * each write-out counts from zero.
		 */
		private long transferred;
		
		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		public void write(byte[] b, int off, int len) throws IOException {
		    // The listener is called after the write succeeds, with the cumulative total: writes
		    // of 4096 then 1000 bytes report 4096 then 5096. A failing write reports nothing.
		    out.write(b, off, len); 
			this.transferred += len;
		    this.listener.transferred(this.transferred);
		}

		public void write(int b) throws IOException {
		    out.write(b); 
			this.transferred++;
		    this.listener.transferred(this.transferred);
		}
	}

	private final ProgressListener listener;
	
	public CountingMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CountingMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CountingMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}
}
