/*
 * Calls the Flickr REST endpoint on a background thread and hands the parsed JSON map to a
 * listener on the UI thread. The caller's parameter string is appended to fixed base parameters
 * and posted as a form body. A GET-style URL built from the same pieces is the TSIDatabank key
 * under which 200 responses are stored and later read back. doInBackground picks network or
 * databank by connectivity and isOnlineAvailable. onPostExecute shows the app's network-settings
 * message for a null result or renders otherwise.
 */
package cn.bratatro.tsi.flickr.conn;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FlickrConnector extends AsyncTask<String, Integer, Map<String, Object>> {
	private static final boolean IS_DEBUG_PRINTING = false;
	private static final String RESPONSE_CHARSET = "UTF-8";
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000; // mills
	private static final int READ_TIMEOUT_MILLIS = 30000; // mills
	private static final String REQUEST_URL_BASE_STRING = "http://api.flickr.com/services/rest/";
	/**
	 * This has no trailing "&", so every caller string must begin with "&", as in
	 * "&method=flickr.photos.getRecent".
	 */
	private static final String REQUEST_BASE_PARAMS_STRING = "api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1";
	private static final String REQUEST_METHOD = "POST";

	private IFlickrToRenderListener toRenderListener;
	private Context notApplicationContext;
	/**
	 * When false, doInBackground reads only the databank even while a network is connected.
	 */
	private boolean isOnlineAvailable = true;

	public FlickrConnector(Context context) {
		this.notApplicationContext = context;

	}

	public FlickrConnector(Context context, IFlickrToRenderListener toRenderListener) {
		this.notApplicationContext = context;
		this.toRenderListener = toRenderListener;
	}

	public void setOnlineAvailable(boolean isOnlineAvailable) {
		this.isOnlineAvailable = isOnlineAvailable;
	}

	public void setToRenderListener(IFlickrToRenderListener toRenderListener) {
		this.toRenderListener = toRenderListener;
	}

	/**
	 * Only params[0] is used. An IOException leaves result null, which onPostExecute treats as a
	 * failed load.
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
					result = this.sendByPost(params[0]);
				} else {
					// Offline
					StringBuffer requestStrBuf = new StringBuffer();
					// The key must match sendByPost's exactly: base URL, "?", base params, then
					// params[0].
					requestStrBuf.append(REQUEST_URL_BASE_STRING);
					requestStrBuf.append("?");
					requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
					requestStrBuf.append(params[0]);
					TSIDatabank tsiDatabank = new TSIDatabank(this.notApplicationContext);
					String responseStr = tsiDatabank.getData(requestStrBuf.toString());
					tsiDatabank.closeDatabank();
					TSIJSONParser tSIJSONParser = new TSIJSONParser();
					result = tSIJSONParser.parse(responseStr);
				}
			} else {
				// Without a context no connectivity check can be made, so the network is tried
				// directly.
				result = this.sendByPost(params[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a POST with the parameters in the body. The full URL built below serves only as the
	 * cache key.
	 */
	private Map<String, Object> sendByPost(String paramsStr) throws IOException {
		InputStream is = null;
		StringBuffer requestStrBuf = new StringBuffer();
		requestStrBuf.append(REQUEST_URL_BASE_STRING);
		requestStrBuf.append("?");
		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
		requestStrBuf.append(paramsStr);

		try {
			URL url = new URL(REQUEST_URL_BASE_STRING);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);

			conn.setRequestMethod(REQUEST_METHOD);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// HTTP-level caching is disabled, so only the databank can answer for a failed
			// request.
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			// The body is written as-is, so parameter values must already be URL-encoded by the
			// caller.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			conn.connect();
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so the body must be ASCII.
			out.writeBytes(REQUEST_BASE_PARAMS_STRING + paramsStr);
			// Reading the status completes the request. Any status other than 200 reaches the
			// cache fallback through the thrown Exception.
			if (200 == conn.getResponseCode()) {
				is = conn.getInputStream();
				String responseStr = this.myRead(is);
				TSIDatabank tsiDatabank = new TSIDatabank(this.notApplicationContext);
				// The response is stored under the full GET-style key, not under the bare endpoint
				// that was actually contacted.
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
	 * between tokens. The stream is closed by sendByPost's finally block.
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
