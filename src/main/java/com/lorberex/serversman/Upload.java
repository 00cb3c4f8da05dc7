/*
 * Uploads one file to a server over HTTP as a multipart/form-data POST, by either of two paths.
 * doOutPut does the whole upload in one call with Apache HttpClient and returns the status line or
 * an error message. The other path streams the request by hand over HttpURLConnection.
 * getOutputStream opens the connection with Basic authentication and a fixed body length, then
 * uploadHeader, repeated uploadBody calls, uploadFooter and disconnect must follow in that order.
 * The constructor builds the target URL and opens the buffered file stream that uploadBody reads,
 * and getOutputStream builds the header and footer bytes that the upload methods write.
 */
package com.lorberex.serversman;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class Upload {	
    public static final String CONTENTTYPE_BINARY = "application/octet-stream";

    private OutputStream wo_stream;
    private BufferedInputStream w_in;
    private URL w_url;
    private HttpURLConnection w_connect;

    /**
     * These static values are read only when the constructor builds url, so changing them later
     * does not affect an Upload that already exists.
     */
    public static String SERVER_URL = "www.service-host.example";
    public static String SERVER_PORT = "8080";    

    private final int RETURN_OK = 0;
    private final int RETURN_NG = 1;

    /**
     * The same boundary appears in the Content-Type request header and in the header and footer
     * delimiters, so all three must stay in step.
     */
    private String bound = "----FREEBITBOUNDARY";
    private static final int DEFAULT_BUFFSIZE = -1;
    private long total = 0;
    /**
     * uploadBody reads into this buffer, so its p_int argument must be at most 32768; a larger
     * value makes read throw, and the method then returns -1.
     */
    byte[] buf = new byte[32768];
    int tick = 0;
    private int headerlen,footerlen=0;
    byte[] headerbytes,footerbytes;
    String header, footer = null;
    HttpClient httpclient = null;
    HttpPost httppost = null;

    File file = null;
    private String filename;
    private long filesize;

    private String url;
    private String m_mailaddr;
    private String m_password;


    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    
    public Upload(File file, String module, String option, String mailaddr, String password){
    	
    	this.file = file;

        filename = this.file.getName();
        filesize = this.file.length();

    	url = "http://" + SERVER_URL + ":" + SERVER_PORT + "/" + module + "/" + option;
    	m_mailaddr = mailaddr;
    	m_password = password;
        LogUtil.d("TTTT", "URL:" + url);

    	System.gc();
    	// If the file cannot be opened, the failure is only logged and w_in stays null, so
    	// uploadBody later fails and returns -1.
    	try{
			FileInputStream fileReader = new FileInputStream(file);
	        w_in = new BufferedInputStream(fileReader);
    	} catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public String doOutPut() {
    	
    	String error = null;
    	
        try {
        	
        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getCredentialsProvider().setCredentials(
    			    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
    			    new UsernamePasswordCredentials(m_mailaddr, m_password));
        	        	        	
        	HttpPost httppost = new HttpPost(url);
            
            // Turns off "Expect: 100-continue", so the body is sent at once without waiting for an
            // interim server reply.
            httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);          

            CountingMultipartEntity.ProgressListener listener = new CountingMultipartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {               
                	LogUtil.d("Listener", "Count:" + num);
                }
            };

            MultipartEntity entity = new CountingMultipartEntity(listener);

            entity.addPart("file", new FileBody(file));

            httppost.setEntity(entity);
            HttpResponse httpresponse = httpclient.execute(httppost);
            
            // Any response, including an error status, yields its status line text; on an
            // exception the result is the exception message, which can be null.
            error = httpresponse.getStatusLine().toString();
        } catch (Exception e) {

            e.printStackTrace();
            LogUtil.d("TTTT", "Error:" + e.getMessage());
            error = e.getMessage();

        } 
    	
    	return error;
    }
    
    public int getOutputStream(){
    	int ret = RETURN_OK;
    	String authorizationString = m_mailaddr + ":" + m_password;
    	// Basic authentication encodes "user:password" in Base64; for example "a:b" becomes
    	// "YTpi".
    	String authEncBytes = new String( Base64.encodeBase64(authorizationString.getBytes()));
    	LogUtil.d("TTTT", m_mailaddr);
    	
    	try {    		
        	w_url = new URL(url);
        	w_connect = (HttpURLConnection) w_url.openConnection();
        	
            w_connect.setDoOutput(true);
            w_connect.setRequestMethod("POST");
            w_connect.setRequestProperty("Content-Type","multipart/form-data; boundary=" + bound );
            w_connect.setRequestProperty("Authorization", "Basic " + authEncBytes);

            // The header and footer must be built before the length is computed, because their
            // byte counts are part of it.
            makeHeader();
            makeFooter();

            // In fixed-length mode the bytes written must equal this total exactly. For example, a
            // 120-byte header, a 30-byte footer and a 1000-byte file give 1150.
            total = headerlen + footerlen + filesize ;
            String totalstr = Long.toString(total);

            // Fixed-length streaming sends the body as it is written rather than buffering all of
            // it in memory first.
            w_connect.setFixedLengthStreamingMode(total);
            w_connect.setRequestProperty("Content-Length", totalstr);
            
            w_connect.connect();
            
            wo_stream = w_connect.getOutputStream();

        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d("TTTT", "Error:" + e.getMessage());
            // On an IOException wo_stream may be left unset, so the upload methods must not be
            // called after RETURN_NG.
            ret = RETURN_NG;
        } 
    	return ret;
    }
	private void makeHeader(){
		
		header = "--" + bound;
		header+= "\r\nContent-Disposition: form-data; name=\"File\";" + "filename=\"" + filename + "\"";
		header+= "\r\nContent-Type: " + CONTENTTYPE_BINARY +"\r\n\r\n";
        // The leading CRLF is part of headerbytes and is counted in headerlen.
        header ="\r\n"+header;
        // headerlen counts encoded bytes rather than characters, so a file name with non-ASCII
        // characters still yields a length that matches what is written.
        headerbytes = header.getBytes();
        headerlen = headerbytes.length;
	}
	public int uploadHeader() {
		try {    		        
            wo_stream.write( headerbytes, 0, headerlen);
            total = total + headerlen;
		}catch (Exception e) {
            e.printStackTrace();
            return RETURN_NG;
        }

		LogUtil.d("TTTT", "uploadHeader end");
        return RETURN_OK;		

	}
	/**
	 * Returns the number of bytes read and written. At end of file read returns -1, write then
	 * throws, and the method returns -1, the same value it returns on failure.
	 */
	public int uploadBody(int p_int){
		int readbytes = 0;
	 	try {

	        readbytes = w_in.read(buf, 0, p_int);

	    	wo_stream.write(buf, 0, readbytes);
	    	
            total = total + readbytes;

        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("TTTT", e.toString());
            return -1;
        }
		return readbytes;
	}

	private void makeFooter(){
		footer = "\r\n" + "--" + bound + "--\r\n";
        footerbytes = footer.getBytes();
        footerlen = footerbytes.length;
	}
	public int uploadFooter(){
		
	    try {
            
            wo_stream.write( footerbytes, 0, footerlen);
            
        	// The stream is flushed and closed here, which completes the fixed-length body before
        	// disconnect asks for the response.
        	wo_stream.flush();
        	wo_stream.close();

    	    
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("TTTT", e.toString());
            return RETURN_NG;
        }
	    
        return RETURN_OK;
	}
	/**
	 * When force is true, the response is not read and is treated as 200. The result is RETURN_OK
	 * for 200, RETURN_NG when an exception occurs, and the HTTP status code itself otherwise, for
	 * example 401.
	 */
	public int disconnect(boolean force){
		int ret = RETURN_OK;
		
		try {
			if(!force){
            	ret = w_connect.getResponseCode();
			}else{
				ret = HttpURLConnection.HTTP_OK;
			}
			w_connect.disconnect();

	     } catch (Exception e) {
	         e.printStackTrace();
	         LogUtil.d("TTTT", "---3---");
	         return RETURN_NG;
	     }
	     try {
	         // An error while closing the file stream is ignored.
	         if (w_in != null) w_in.close();
	     } catch (IOException e) {
	     }
	     wo_stream = null;
	     w_in = null;
	     w_connect = null;
	     System.gc();
	     LogUtil.d("TTTT", "---2---");
	        if(ret != HttpURLConnection.HTTP_OK){
		    	LogUtil.d("TTTT", "---1---"+ret);
		        return ret;
	        }
	     return RETURN_OK;
	}
	class StreamEntity extends AbstractHttpEntity {

		@Override
		public boolean isStreaming() {
		    return true;
		}
		@Override
		public void writeTo(OutputStream os) throws IOException {
		}
		
		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
		    return null;
		}
		
		@Override
		public boolean isRepeatable() {
		    return false;
		}
		
		@Override
		public long getContentLength() {
		    return 0;
		}
	}
}
