/*
 * Reads a whole input stream into memory as bytes, or as a string decoded with the platform
 * default charset; the string method delegates to the byte method and passes its null result
 * through.
 */
package com.bumptech.bumpapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtil {
	public static byte[] getBytesFromStream(InputStream stream) {
		byte bytes[] = null;
		if (stream != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				int read;
				byte buffer[] = new byte[8192];
				while ((read = stream.read(buffer)) > 0) 
					output.write(buffer, 0, read);
				output.flush();
				bytes = output.toByteArray();
			} catch (IOException e) { 
			} finally {
				try {
					output.close();
				} catch (IOException ignored) { }
			}
		}
		// Still null if the stream was null or reading threw an IOException.
		return bytes;
	}

	public static String getStringFromStream(InputStream stream) {
		byte bytes[] = getBytesFromStream(stream);
		if (bytes != null)
			return new String(bytes);
		else
			return null;
    }   
		
}
