/*
 * Posts a refresh-token grant to Imgur's OAuth token endpoint in the background and hands the
 * parsed JSON map to a render listener on the UI thread. The form body is the fixed grant fields
 * followed directly by the caller's first parameter. Like the GET connector, it answers from the
 * TSIDatabank cache when offline or when online use is switched off, and it caches a successful
 * response before parsing. Unlike it, a non-200 status also falls back to the cache. onPostExecute
 * shows the network-settings message on a null result when a context is set, and otherwise calls
 * the listener.
 */
package cn.bratatro.tsi.imgur.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.common.conn.TSIDatabank;
import cn.bratatro.tsi.common.conn.TSIJSONParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ImgurConnector2 extends AsyncTask<String,Integer,Map<String,Object>>{
	private static final String REQUEST_URL_BASE_STRING = "https://api.imgur.com/oauth2/token/";
	
	/**
	 * Starts the form body and the cache key. The caller's fields follow with no separator, so
	 * they must begin with their own '&'.
	 */
	private static final String REQUEST_BASE_PARAMS_STRING = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=refresh_token";

	private static final String REQUEST_METHOD = "POST";

	private static final String CHARSET_UTF8 = "UTF-8";	
	
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
	
	private static final int READ_TIMEOUT_MILLIS = 30000;
	
	private static final boolean IS_DEBUG_PRINTING = false;
	
	/**
	 * Set false to force the cached path even while a network is connected.
	 */
	private boolean isOnlineAvailable = true;
	
	private IImgurToRenderListener toRenderListener;
	
	private Context notApplicationContext;
	
	public ImgurConnector2(Context notApplicationContext) {
		this.notApplicationContext = notApplicationContext;
	}
	
	public ImgurConnector2(Context notApplicationContext, IImgurToRenderListener toRenderListener) {
		this.notApplicationContext = notApplicationContext;
		this.toRenderListener = toRenderListener;
	}

	public void setOnlineAvailable(boolean isOnlineAvailable){
		this.isOnlineAvailable = isOnlineAvailable;
	}
	
	public void setToRenderListener(IImgurToRenderListener toRenderListener) {
		this.toRenderListener = toRenderListener;
	}

	/**
	 * params[0] holds the form fields appended after the fixed ones and must be present; a missing
	 * element throws outside the IOException catch.
	 */
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		Map<String, Object> result = null;
        try {
        	// With no context, the connectivity check and its cache branch are skipped, and the
        	// request is always posted.
        	if(notApplicationContext != null){
        		ConnectivityManager connectivityManager = (ConnectivityManager) 
        				notApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        		if (!isOnlineAvailable || networkInfo == null || !networkInfo.isConnected()) {
        			// Offline: answer from the cached response
        			StringBuffer requestStrBuf = new StringBuffer();
            		requestStrBuf.append(REQUEST_URL_BASE_STRING);
            		// The cache key is a query-style URL built from the form body, while the
            		// request itself is posted to the bare base URL. sendByPost builds the same
            		// key.
            		requestStrBuf.append('?');
            		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
            		requestStrBuf.append(params[0]);
            		TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
            		String responseStr = tsiDatabank.getData(requestStrBuf.toString());
            		tsiDatabank.closeDatabank();
            		TSIJSONParser tSIJSONParser = new TSIJSONParser();
    				result = tSIJSONParser.parse(responseStr);
				}else{
    				TSIApp.resetNetworkSettingsMessageEnabled();
            		result = sendByPost(params[0]);
				}
        	} else {
        		result = sendByPost(params[0]);
        	}
		} catch (IOException e) {
			// sendByPost catches request failures itself; what reaches here escapes it, such as a
			// failing close in its finally.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the parsed body on status 200, and the parsed cached response on any other status or
	 * on any exception.
	 */
	private Map<String,Object> sendByPost(String paramsStr)
			throws IOException {
		InputStream is = null;
		// Cache key for the response
		StringBuffer requestStrBuf = new StringBuffer();
		requestStrBuf.append(REQUEST_URL_BASE_STRING);
		requestStrBuf.append('?');
		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
		requestStrBuf.append(paramsStr);
		String responseStr;
		Map<String,Object> result = null;

		try {
			// The fields travel in the body, so the URL is the bare endpoint rather than the
			// query-style cache key.
			URL url = new URL(REQUEST_URL_BASE_STRING);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS); 
			conn.setRequestMethod(REQUEST_METHOD);
			// Needed before getOutputStream can be used for the form body.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// Starts the query
			conn.connect();

			// writeBytes keeps only the low byte of each char, so the body must be ASCII, as
			// URL-encoded form text is.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(REQUEST_BASE_PARAMS_STRING + paramsStr);

			// A non-200 status throws so that it reaches the same cache fallback as a network
			// error.
			if (200 == conn.getResponseCode()) {
				is = conn.getInputStream();
				responseStr = myRead(is);
			} else {
				throw new Exception();
			}	

			// Reached only after a 200, so a failed call never overwrites the cached answer.
			TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
    		tsiDatabank.saveData(requestStrBuf.toString(), responseStr);
    		tsiDatabank.closeDatabank();
    		
    		TSIJSONParser tSIJSONParser = new TSIJSONParser();
			result = tSIJSONParser.parse(responseStr);
		}catch (Exception e) {
			// Fall back to the cached response
			TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
    		// Reads under the same query-style key that a successful call saves under.
    		String responseStr2 = tsiDatabank.getData(requestStrBuf.toString());
    		tsiDatabank.closeDatabank();
    		TSIJSONParser tSIJSONParser = new TSIJSONParser();
			result = tSIJSONParser.parse(responseStr2);
		} finally {
			// Runs whether or not parsing succeeded; an IOException from close propagates to
			// doInBackground.
			if (is != null) {
				is.close();
			}
		}
		return result;
	}
	
	/**
	 * readLine drops line terminators, so lines are joined directly; JSON stays valid, but
	 * multi-line text loses its breaks.
	 */
	private String myRead(InputStream is)throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(is, CHARSET_UTF8));
		StringBuffer response = new StringBuffer();
		String data = null;
		while ((data = br.readLine()) != null) {
			response.append(data);
		}
		return response.toString();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		// With a null context, a null result skips the message and reaches the listener as null.
		if(result == null && notApplicationContext != null){
			((TSIApp)notApplicationContext.getApplicationContext()).showNetworkSettingsMessage();
		}else{
			if(toRenderListener != null)
				toRenderListener.toRender(result);
		}
	}
}
