/*
 * Fetches a Graph API resource on a background thread and hands the parsed JSON map to a listener
 * on the UI thread. doInBackground runs a connectivity check and then either calls sendByGet or
 * reads a TSIDatabank entry keyed by the full request URL. sendByGet saves each 200 response under
 * that same key and falls back to the saved entry on any failure. onPostExecute then shows the
 * app's network-settings message for a null result, or passes the result to the listener. Because
 * an AsyncTask executes only once, setOnlineAvailable must be called before execute to have any
 * effect.
 */
package cn.bratatro.tsi.facebook.conn;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FacebookConnector extends AsyncTask<String, Integer, Map<String, Object>> {
	private static final boolean IS_DEBUG_PRINTING = false;
	private static final String RESPONSE_CHARSET = "UTF-8";
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000; // mills
	private static final int READ_TIMEOUT_MILLIS = 30000; // mills
	private static final String REQUEST_URL_BASE_STRING = "https://graph.facebook.com/";
	private static final String REQUEST_BASE_PARAMS_STRING = "&format=json&sdk=android&migration_bundle=fbsdk%3A20121026";
	private static final String REQUEST_METHOD = "GET";

	private IFacebookToRenderListener toRenderListener;
	/**
	 * May be null. It is used for the connectivity service, the databank and, in onPostExecute,
	 * the application object, which is cast to TSIApp.
	 */
	private Context notApplicationContext;
	/**
	 * When false, doInBackground reads only the databank even while a network is connected.
	 */
	private boolean isOnlineAvailable = true;

	public FacebookConnector(Context context) {
		this.notApplicationContext = context;
	}

	public FacebookConnector(Context context, IFacebookToRenderListener toRenderListener) {
		this.notApplicationContext = context;
		this.toRenderListener = toRenderListener;
	}

	public void setOnlineAvailable(boolean isOnlineAvailable) {
		this.isOnlineAvailable = isOnlineAvailable;
	}

	public void setToRenderListener(IFacebookToRenderListener toRenderListener) {
		this.toRenderListener = toRenderListener;
	}

	/**
	 * Only params[0] is used, so execute must get at least one argument. An IOException leaves
	 * result null, which onPostExecute treats as a failed load.
	 */
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		Map<String, Object> result = null;

		try {
			if (this.notApplicationContext != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager)this.notApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// The cache branch is taken when online use is disabled, when there is no active
				// network, or when the network is not connected.
				if (this.isOnlineAvailable && networkInfo != null && networkInfo.isConnected()) {
					// Online
					TSIApp.resetNetworkSettingsMessageEnabled();
					result = this.sendByGet(params[0]);
				} else {
					// Offline
					StringBuffer requestStrBuf = new StringBuffer();
					// The key is built in the same order as sendByGet's URL, so a response saved
					// while online is found here.
					requestStrBuf.append(REQUEST_URL_BASE_STRING);
					requestStrBuf.append(params[0]);
					requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
					TSIDatabank tsiDatabank = new TSIDatabank(this.notApplicationContext);
					String responseStr = tsiDatabank.getData(requestStrBuf.toString());
					tsiDatabank.closeDatabank();
					TSIJSONParser tSIJSONParser = new TSIJSONParser();
					result = tSIJSONParser.parse(responseStr);
				}
			} else {
				// Without a context no connectivity check can be made, so the network is tried
				// directly.
				result = this.sendByGet(params[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The catch turns a connection failure, a non-200 status or an exception while reading, saving
	 * or parsing into a lookup of the saved response for the same URL. Only is.close() can throw
	 * an IOException out of this method.
	 */
	private Map<String, Object> sendByGet(String paramsStr) throws IOException {
		InputStream is = null;
		StringBuffer requestStrBuf = new StringBuffer();
		requestStrBuf.append(REQUEST_URL_BASE_STRING);
		requestStrBuf.append(paramsStr);
		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);

		try {
			URL url = new URL(requestStrBuf.toString());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);

			conn.setRequestMethod(REQUEST_METHOD);
			conn.setDoInput(true);
			conn.connect();
			// Any other status, redirects included, goes to the cache fallback through the thrown
			// Exception.
			if (200 == conn.getResponseCode()) {
				is = conn.getInputStream();
				String responseStr = this.myRead(is);
				TSIDatabank tsiDatabank = new TSIDatabank(this.notApplicationContext);
				// The raw body is stored under the full URL so that offline and failed requests
				// can replay it later.
				tsiDatabank.saveData(requestStrBuf.toString(), responseStr);
				tsiDatabank.closeDatabank();
				TSIJSONParser tSIJSONParser = new TSIJSONParser();
				return tSIJSONParser.parse(responseStr);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			// Fall back to the cached response
			TSIDatabank tsiDatabank = new TSIDatabank(this.notApplicationContext);
			String responseStr = tsiDatabank.getData(requestStrBuf.toString());
			tsiDatabank.closeDatabank();
			TSIJSONParser tSIJSONParser = new TSIJSONParser();
			return tSIJSONParser.parse(responseStr);
		} finally {
			// is is assigned only after a 200 response, so the stream is closed only in that case.
			if (is != null) {
				is.close();
			}
		}

	}

	/**
	 * Runs on the UI thread. A null result with a context shows the settings message; with no
	 * context, a null result still reaches the listener if one is set.
	 */
	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		if (result == null && this.notApplicationContext != null) {
			// The application object must be a TSIApp, or this cast throws ClassCastException.
			TSIApp applicationContext = (TSIApp)this.notApplicationContext.getApplicationContext();
			applicationContext.showNetworkSettingsMessage();
		} else if (this.toRenderListener != null) {
			// Render
			this.toRenderListener.toRender(result);
		}
	}

	/**
	 * Joins lines without separators, which is harmless for JSON because raw newlines occur only
	 * between tokens. The stream is closed by sendByGet's finally block.
	 */
	private String myRead(InputStream stream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, RESPONSE_CHARSET));
		String data;
		StringBuffer sb = new StringBuffer();
		while ((data = br.readLine()) != null) {
			sb.append(data);
		}
		return sb.toString();
	}
}
