/*
 * Fetches one Imgur API resource by GET in the background and hands the parsed JSON map to a
 * render listener on the UI thread. When no network is connected, or online use is switched off,
 * doInBackground reads the last cached response for the same URL from TSIDatabank instead. Each
 * 200 response is saved under its full URL before parsing, so it becomes the next offline answer.
 * onPostExecute shows the application's network-settings message for a null result when a context
 * is set, and otherwise passes the result to the listener.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class ImgurConnector extends AsyncTask<String,Integer,Map<String,Object>> {
	private static final String REQUEST_URL_BASE_STRING = "https://api.imgur.com/3/";
	
	private static final String REQUEST_BASE_PARAMS_STRING = "";

	private static final String REQUEST_METHOD = "GET";

	private static final String CHARSET_UTF8 = "UTF-8";	
	
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
	
	private static final int READ_TIMEOUT_MILLIS = 30000;
	
	private static final boolean IS_DEBUG_PRINTING = false;
	
	/**
	 * Set false to force the cached path even while a network is connected.
	 */
	private boolean isOnlineAvailable = true;

	private X509TrustManager xtm = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Untrusted certificate");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Untrusted certificate");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	private HostnameVerifier hnv = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	private IImgurToRenderListener toRenderListener;
	
	/**
	 * Used for the connectivity check, the cache and the TSIApp message; when null, doInBackground
	 * skips the connectivity check and always calls sendByGet.
	 */
	private Context notApplicationContext;

	public ImgurConnector(Context notApplicationContext) {
		this.notApplicationContext = notApplicationContext;
	}
	
	public ImgurConnector(Context notApplicationContext, IImgurToRenderListener toRenderListener) {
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
	 * params[0] is the path appended to the API root and must be present; a missing element throws
	 * outside the IOException catch.
	 */
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		Map<String, Object> result = null;
        try {
        	if(notApplicationContext != null){
        		ConnectivityManager connectivityManager = (ConnectivityManager) 
        				notApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (!isOnlineAvailable || networkInfo == null || !networkInfo.isConnected()) {
					// Offline: answer from the cached response
					StringBuffer requestStrBuf = new StringBuffer();
					// Built the same way as in sendByGet, so the lookup uses the key responses
					// were saved under.
					requestStrBuf.append(REQUEST_URL_BASE_STRING);
					requestStrBuf.append(params[0]);
					requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
					
					TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
            		String responseStr = tsiDatabank.getData(requestStrBuf.toString());
            		tsiDatabank.closeDatabank();
            		TSIJSONParser tSIJSONParser = new TSIJSONParser();
            		result = tSIJSONParser.parse(responseStr);
				}else{
					TSIApp.resetNetworkSettingsMessageEnabled();
            		result = sendByGet(params[0]);
				}
        	} else {
        		result = sendByGet(params[0]);
        	}
		} catch (IOException e) {
			// sendByGet catches request failures itself; what reaches here escapes it, such as a
			// failing close in its finally.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the parsed body on status 200, null on any other status, and the parsed cached
	 * response when the request throws.
	 */
	private Map<String,Object> sendByGet(String paramsStr)
			throws IOException {
		InputStream is = null;
		Map<String,Object> result = null;
		StringBuffer requestStrBuf = new StringBuffer();
		requestStrBuf.append(REQUEST_URL_BASE_STRING);
		requestStrBuf.append(paramsStr);
		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
		String responseStr;

		try {
			URL url = new URL(requestStrBuf.toString());

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS); 
			conn.setRequestMethod(REQUEST_METHOD);
			conn.setDoInput(true);
			// Starts the query
			conn.addRequestProperty("Authorization","Client-ID YOUR_CLIENT_ID");
			conn.connect();			
			// A non-200 status leaves result null without reading the cache; onPostExecute then
			// reports it.
			if (200 == conn.getResponseCode()) {
				is = conn.getInputStream();
				responseStr = myRead(is);
				
				TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
				// Keyed by the full request URL, the same key the offline branch and the catch
				// block read.
				tsiDatabank.saveData(requestStrBuf.toString(), responseStr);
				tsiDatabank.closeDatabank();
				
				TSIJSONParser tSIJSONParser = new TSIJSONParser();
				result = tSIJSONParser.parse(responseStr);
			}
		}catch (Exception e) {
			// Reached on any exception, including a connect timeout after 15 s or a read timeout
			// after 30 s.
			e.printStackTrace();
			// Fall back to the cached response
			TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
    		String dataStr = tsiDatabank.getData(requestStrBuf.toString());
    		tsiDatabank.closeDatabank();
    		TSIJSONParser tSIJSONParser = new TSIJSONParser();
			result = tSIJSONParser.parse(dataStr);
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
