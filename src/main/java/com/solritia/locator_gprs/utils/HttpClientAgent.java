/*
 * Sends HTTP POST requests through Apache HttpClient and keeps the response body and a status code
 * in fields for the caller to read afterwards. A caller builds an agent with a URL, supplies
 * name/value pairs, then calls doHttp or doJSONHttp. Both build a DefaultHttpClient from the
 * agent's lazily created HttpParams and post the pairs as a UTF-8 form body. On status 200 they
 * read the whole body into a string. Every other outcome stores a negative status, and the finally
 * block of each call shuts the client down, so no client outlives a request.
 */
package com.solritia.locator_gprs.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientAgent
{
    /**
     * debug param.
     */
    private static String TAG = "HttpClientAgent";
    private boolean debug = true;
    
    /**
     * Both timeouts are in milliseconds, so a request waits up to 50 seconds to connect and up to
     * 50 seconds between reads of data.
     */
    private final int SOCKET_TIMEOUT = 50000;
    private final int CONNECTIOM_TIMEOUT = 50000;
	private String mUrl = null;
	private String httpResponse = null;
    private InputStream is = null;
    
    /**
     * Negative codes cannot clash with real HTTP statuses, so callers can tell local failures
     * apart from server replies.
     */
    public static final int HTTP_STATUS_EXCEPTION = -1;
    public static final int HTTP_STATUS_TIMEOUT = -2;
    public static final int HTTP_STATUS_ERROR = -3;
    /**
     * Holds HTTP_STATUS_EXCEPTION until a request sets it.
     */
    private int httpStatus = HTTP_STATUS_EXCEPTION;
    
    private HttpClient httpclient = null;
    private HttpParams httpParams=null;
    
    /**
     * http request params.
     */
	List<NameValuePair> _params = new ArrayList<NameValuePair>();
    /**
     * Used both to test whether mUrl already carries a scheme and as the prefix when doHttp
     * rebuilds the URL.
     */
    private final String HTTP_REQUEST_URL_PREFIX = "http://";
    
    public HttpClientAgent(String url) {
        mUrl = url;
    }
    
    /**
     * By this method, outside can set params to httpclient.
     */
    public void setParams(List<NameValuePair> p){
    	// The reference is stored rather than copied, so later addParams calls append to the
    	// caller's own list.
    	_params = p;
    }
    
    /**
     * By this method, outside can add a param to httpclient.
     * @param name
     * @param value
     */
    public void addParams(String name,String value){
    	_params.add(new BasicNameValuePair(name, value));
    }
    
    /**
     * method:getHttpResponse
     * 
     * @return the http response json string
     */
	public String getHttpResponse(){
		// Stays null until a 200 reply has been read, and a later failed request does not clear
		// it.
		return httpResponse;
	}
    
    /**
     * method:getHttpRespIS
     * 
     * @return the http response input stream
     */
	public InputStream getHttpRespIS(){
		// By the time a request method returns, this stream has already been read to its end into
		// httpResponse.
		return is;
	}
	
	/**
	 * method:getHttpStatus
	 * 
	 * @return the http status (success or error code)
	 */
	public int getHttpStatus(){
		// A server status other than 200 is never kept: it is replaced by HTTP_STATUS_ERROR.
		return httpStatus;
	}
	
	/** Disconnect.
     *
     * Utility call to disconnect an HttpURLConnection.
     *
     * @param con connection to disconnect
     */
    public static void disHttpURLCon(HttpURLConnection con) {
        // A null connection is ignored, and any exception from disconnect is swallowed.
        if (con != null) {
            try {
            	con.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
    
    /** Close.
     */
    public void closeHttpClient(String from){
    	// Safe to call with no client open, because the null check skips the shutdown.
    	String method = "closeHttpClient";
    	try {
	    	if (httpclient != null) {
	    		httpclient.getConnectionManager().shutdown();
	    		if (debug) Log.d(TAG, "Close connection from "+from+" is ok.");
	    	}
    	} catch (Exception e) {
    		if (debug) Log.e(TAG, method+" exception: " + e.getMessage());
        } finally {
        	// Cleared in finally even if shutdown throws, so a second call does not try to shut
        	// down the same manager again.
        	httpclient = null;
        }
    }
    
    public void doHttp (String url)
    {
    	// The new URL replaces mUrl for this call and for all later calls.
    	mUrl = url;
        doHttp();
    }
	
    /**
     * The http request function.
     */
	public void doHttp(){
		String method = "doHttp";
		boolean isSuccess = true;
		String errMsg = null;
		long startTime = System.currentTimeMillis();
		// The same HttpParams object is reused by every call on this agent, so these settings are
		// written to it again each time.
		HttpParams httpParams = getHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTIOM_TIMEOUT);    //设置连接超时
    	HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);    //设置等待数据超时
    	HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		try {
		    httpclient = new DefaultHttpClient(httpParams);
		    HttpPost httpRequest = new HttpPost();
		    // The pairs always go in the form body; below they are also appended to the query
		    // string when the URL has no '?'.
		    httpRequest.setEntity(new UrlEncodedFormEntity(_params, "UTF-8")); // 编码
		    URI src = new URI(mUrl);
		    String host = src.getHost();
		    String path = src.getPath();
		    
		    StringBuilder sb_params=new StringBuilder();
		    if(mUrl.startsWith(HTTP_REQUEST_URL_PREFIX) || "https".equalsIgnoreCase(src.getScheme())) {
		        sb_params.append(mUrl);
		    } else {
    		    sb_params.append(HTTP_REQUEST_URL_PREFIX);
    		    if(debug) Log.d(TAG, "getHost=" + src.getHost());
    		    if(host != null)   sb_params.append(host);
    		    if(path != null)   sb_params.append(path);
		    }
		    // indexOf returns -1 when there is no '?' and 0 when the URL starts with one; in both
		    // cases the pairs are appended. With a '?' in the middle, the pairs travel only in the
		    // body.
		    if (mUrl.indexOf("?") <= 0) {
		        if(_params.size()>0)
    		    {
    		    	for(int i=0;i<_params.size();i++)
    		    	{
    		    		NameValuePair nvp=_params.get(i);
    		    		// A '?' goes before the first pair and '&' before each later one, so [a=1,
    		    		// b=2] gives "?a=1&b=2". Names and values are URL-encoded as UTF-8.
    		    		if(i==0) sb_params.append("?");
    		    		if(i!=0) sb_params.append("&");
    		    		sb_params.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
    		    		sb_params.append("=");
    		    		// String.valueOf turns a null value into the text "null", so a pair with
    		    		// no value is sent as "name=null".
    		    		sb_params.append(URLEncoder.encode(String.valueOf(nvp.getValue()), "UTF-8"));
    		    	}
    		    }
		    } else if (mUrl.indexOf("?") == mUrl.length() - 1) { // 最后一个字符是？就去掉
		        if (debug) Log.d(TAG, "mUrl.indexOf" + mUrl.indexOf("?"));
		        if (debug) Log.d(TAG, "mUrl.length" + mUrl.length());
		        // Only mUrl is trimmed here, and the trimmed value stays in mUrl for later calls.
		        // sb_params was built earlier and does not change.
		        mUrl = mUrl.substring(0, mUrl.length() - 1);
		    }
		    
		    if(debug) Log.d(TAG, "mUrl:"+ mUrl.toString());
		    
		    if(debug) Log.d(TAG, "doHttp():"+sb_params.toString());
		    // A string that is not a valid URI throws here; the generic catch below handles it and
		    // sets HTTP_STATUS_EXCEPTION.
		    httpRequest.setURI(new URI(sb_params.toString()));
		    if(debug) Log.d(TAG, "httpclient.execute():");
		    HttpResponse httpResponse = httpclient.execute(httpRequest); // 发送请求并等待响应
		    if(debug) Log.d(TAG, "httpclient.getStatusCode():");
            
            httpStatus = httpResponse.getStatusLine().getStatusCode(); // 若状态码为200 ok
            if(debug) Log.d(TAG, method+"-Orginal HttpStatus: "+httpStatus);
            if (httpStatus == 200){
            	InputStream is = httpResponse.getEntity().getContent();
            	// A 200 reply with no content stream is reported as HTTP_STATUS_TIMEOUT. The
            	// return still runs the finally block, so the client is closed.
            	if ( is == null ){
					httpStatus = HTTP_STATUS_TIMEOUT;
					isSuccess = false;
					return;
    			} else {
    			    this.is = is;
    			    Writer writer = new StringWriter();
    				Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    // Copies the body in 1024-character chunks until read returns -1, so the whole
                    // reply is held in memory as one string.
                    char[] buffer = new char[1024];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                    this.httpResponse = writer.toString();
                    if(debug) Log.d(TAG, "httpResponse:"+this.httpResponse);
                    isSuccess = true;
    			}
			} else {
				httpStatus = HTTP_STATUS_ERROR;
				isSuccess = false;
			}
		} catch (SocketTimeoutException ste) {
		    // Raised when no data arrives within SOCKET_TIMEOUT; it is mapped to the same code as
		    // a connect timeout.
		    httpStatus = HTTP_STATUS_TIMEOUT;
		    errMsg = "ConnectTimeoutException: " + ste.getMessage();
		    isSuccess = false;
		} catch (ConnectTimeoutException cte) {
			httpStatus = HTTP_STATUS_TIMEOUT;
			errMsg = "ConnectTimeoutException: " + cte.getMessage();
			isSuccess = false;
		} catch (HttpResponseException ehttp) {
			// httpStatus is not set in this branch, so it keeps the value from an earlier call, or
			// the initial HTTP_STATUS_EXCEPTION.
			errMsg = "HttpResponseException: " + ehttp.getMessage();
			if (debug) Log.d(TAG, errMsg);
			isSuccess = false;
			ehttp.printStackTrace();
		} catch (Exception e) {
			httpStatus = HTTP_STATUS_EXCEPTION;
			errMsg = "Exception: " + e.getMessage();
			if (debug) Log.d(TAG, errMsg);
			e.printStackTrace();
			isSuccess = false;
        } finally{
        	long endTime = System.currentTimeMillis();
        	// Integer division truncates the time to whole seconds, so 1999 ms is logged as "1s"
        	// and any call under a second as "0s".
        	if(debug) Log.d(TAG, "The HTTP cost time: "+(endTime-startTime)/1000+"s");
            if(debug) Log.d(TAG, method+"HttpStatus: "+httpStatus);
            // Logged at error level even when debug is off. A non-200 reply leaves errMsg null, so
            // it writes no error line here.
            if ( isSuccess == false && errMsg != null )
            	Log.e(TAG, method+" "+errMsg);
        	
        	closeHttpClient("self");
        }
        return;
	}
	
	/**
     * The http request function.
     */
    public void doJSONHttp(){
    	// Works like doHttp, except that the URL is used exactly as given and the pairs travel
    	// only in the form body.
    	String method = "doJSONHttp";
        boolean isSuccess = true;
        String errMsg = null;
        long startTime = System.currentTimeMillis();
        HttpParams httpParams = getHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTIOM_TIMEOUT);    //设置连接超时
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);    //设置等待数据超时
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        try {
            httpclient = new DefaultHttpClient(httpParams);
            HttpPost httpRequest = new HttpPost();
            httpRequest.setEntity(new UrlEncodedFormEntity(_params, "UTF-8")); // 编码
            // No scheme check or rebuilding happens here, so mUrl must already be a complete
            // absolute URI for execute to reach a host.
            URI src = new URI(mUrl);
            httpRequest.setURI(src);
            HttpResponse httpResponse = httpclient.execute(httpRequest); // 发送请求并等待响应
            httpStatus = httpResponse.getStatusLine().getStatusCode(); // 若状态码为200 ok
            if(debug) Log.d(TAG, method+"-Orginal HttpStatus: "+httpStatus);
            if (httpStatus == 200){
                InputStream is = httpResponse.getEntity().getContent();
                if ( is == null ){
                    httpStatus = HTTP_STATUS_TIMEOUT;
                    isSuccess = false;
                    return;
                } else {
                    this.is = is;
                    Writer writer = new StringWriter();
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    char[] buffer = new char[1024];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                    this.httpResponse = writer.toString();
                    if(debug) Log.d(TAG, "httpResponse:"+this.httpResponse);
                    isSuccess = true;
                }
            } else {
                httpStatus = HTTP_STATUS_ERROR;
                isSuccess = false;
            }
        } catch (SocketTimeoutException ste) {
            httpStatus = HTTP_STATUS_TIMEOUT;
            errMsg = "ConnectTimeoutException: " + ste.getMessage();
            isSuccess = false;
        } catch (ConnectTimeoutException cte) {
            httpStatus = HTTP_STATUS_TIMEOUT;
            errMsg = "ConnectTimeoutException: " + cte.getMessage();
            isSuccess = false;
        } catch (Exception e) {
            httpStatus = HTTP_STATUS_EXCEPTION;
            errMsg = "Exception: " + e.getMessage();
            isSuccess = false;
        } finally{
            long endTime = System.currentTimeMillis();
            if(debug) Log.d(TAG, "The HTTP cost time: "+(endTime-startTime)/1000+"s");
            if(debug) Log.d(TAG, method+"HttpStatus: "+httpStatus);
            if ( isSuccess == false && errMsg != null )
                Log.e(TAG, method+" "+errMsg);
            // Runs on every path, including the early return for a null stream, so each call
            // leaves httpclient null.
            closeHttpClient("self");
        }
        return;
    }
	
    /** Close.
     *
     * Utility call to close a closable object.
     *
     * @param closeable to close
     */
    public static void close(Closeable closeable) {
        // A null argument is ignored. An IOException from close is logged and not rethrown, so
        // callers can use this in finally blocks.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                Log.e(TAG,"HttpClientAgent close exception: " + ex.getMessage());
            }
        }
    }
    
    public HttpParams getHttpParams(){
    	// Created once on first use and then shared by both request methods for the life of the
    	// agent.
    	if(httpParams == null){
    		httpParams = new BasicHttpParams();
    	}
    	return httpParams;
    }

}
