/*
 * Fetches one 500px API response in the background and delivers the parsed JSON map to a render
 * listener on completion. execute takes an endpoint path with its query. doInBackground serves a
 * cached response from TSIDatabank when the device is offline, and otherwise calls sendByGet,
 * which downloads, stores and parses the response and reads the cache if anything fails. Cache
 * entries are keyed by the full request URL, built identically on both paths. In onPostExecute, a
 * null result triggers the app's network settings message; any other result goes to the listener.
 */
package cn.bratatro.tsi.px500.conn;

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

/**
 * 500px 连接器。取通信数据的功能。
 * <br/>用于接收 500px API 服务接口的响应内容，内含连接参数、协议、超时设置等。
 * <br/>离线或请求失败时从本地数据库取回上次保存的响应。
 */
public class PX500Connector extends AsyncTask<String, Integer, Map<String, Object>> {
	/** 是否调试打印控制台内容的开关。	true:调试时打印通信内容	false:非调试 */
	private static final boolean IS_DEBUG_PRINTING = false;
	
	/** 连接超时设置 - 毫秒为单位。 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
	/** 读取超时设置 - 毫秒为单位。 */
	private static final int READ_TIMEOUT_MILLIS = 30000;
	/** GET 请求方式。 */
	private static final String REQUEST_METHOD = "GET";
	/** 请求的字符集。	当前为 UTF-8。 */
	private static final String CHARSET_UTF8 = "UTF-8";
	/** 通信协议的基础部分地址。	https://api.500px.com/v1/ */
	private static final String REQUEST_URL_BASE_STRING = "https://api.500px.com/v1/";
	/** 通信协议的基础部分参数。	consumer_key=&lt;客户验证码&gt; */
	private static final String REQUEST_BASE_PARAMS_STRING = "&consumer_key=YOUR_500PX_CONSUMER_KEY";
	
	/** 上下文。	（非应用上下文） */
	private Context notApplicationContext = null;
	/** 在线下是否实际在线。	true:在线	false:离线。 */
	private boolean isOnlineAvailable = true;
	/** 解析出 JSON 后反回视图层的接口对象。	用于连接器向另一层的通信。 */
	private IPX500ToRenderListener toRenderListener = null;
	
	/**
	 * 500px 连接器。	构造函数。
	 * @param notApplicationContext 上下文。	（非应用上下文）
	 */
	public PX500Connector(Context notApplicationContext) {
		// No listener is set by this constructor; without a later setToRenderListener call,
		// onPostExecute delivers nothing.
		this.notApplicationContext = notApplicationContext;
	}
	
	/**
	 * 500px 连接器。	构造函数。
	 * @param notApplicationContext 上下文。	（非应用上下文）
	 * @param toRenderListener 解析出 JSON 后反回视图层的接口对象。	用于连接器向另一层的通信。
	 */
	public PX500Connector(Context notApplicationContext, IPX500ToRenderListener toRenderListener) {
		this.notApplicationContext = notApplicationContext;
		this.toRenderListener = toRenderListener;
	}
	
	/**
	 * 判定在线态。	是否实际在线。
	 * @param isOnlineAvailable 是否实际在线。	true:在线	false:离线。
	 */
	public void setOnlineAvailable(boolean isOnlineAvailable) {
		// false makes doInBackground read only the cache even with a connected network; the field
		// starts as true.
		this.isOnlineAvailable = isOnlineAvailable;
	}
	
	/**
	 * 视觉化支持。	设定反回数据对象回调接口的对象。
	 * @param toRenderListener 解析出 JSON 后反回视图层的接口对象。	用于连接器向另一层的通信。
	 */
	public void setToRenderListener(IPX500ToRenderListener toRenderListener) {
		this.toRenderListener = toRenderListener;
	}
	
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		// Left null if an IOException is caught below; onPostExecute then shows the network
		// settings message.
		Map<String, Object> result = null;
		try {
			// With a null context the connectivity check is skipped and sendByGet runs directly.
			if (notApplicationContext != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager)
						notApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// The cache is chosen if the flag is false, there is no active network, or the
				// active one is not connected.
				if (!isOnlineAvailable || networkInfo == null || !networkInfo.isConnected()) {
					/* 离线数据。 */
					StringBuffer requestStrBuf = new StringBuffer();
					// Same append order as sendByGet, so the lookup key equals the saved one: base
					// address + params[0] + consumer parameter. params[0] must carry the "?" that
					// starts the query; only the first parameter is read.
					requestStrBuf.append(REQUEST_URL_BASE_STRING);
					requestStrBuf.append(params[0]);
					requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
					TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
					String responseStr = tsiDatabank.getData(requestStrBuf.toString());
					tsiDatabank.closeDatabank();
					TSIJSONParser tSIJSONParser = new TSIJSONParser();
					result = tSIJSONParser.parse(responseStr);
				}
				else {
					/* 在线数据。 */
					// This runs only on the online path, before sendByGet is called.
					TSIApp.resetNetworkSettingsMessageEnabled();
					result = sendByGet(params[0]);
				}
			}
			else {
				result = sendByGet(params[0]);
			}
		} catch (IOException e) {
			// Reached, for example, when closing the stream in sendByGet fails; the task then
			// returns null.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 后进制下载数据。	远程要求取数据之动作。
	 * @param paramsStr 请求的参数串。	通信协议（此内不含通信协议的基础部分，仅需要特定逻辑部分）。
	 * @return 被解析后之数据。	（Map）
	 * @throws IOException 由输入输出流所产生的异常。
	 */
	private Map<String, Object> sendByGet(String paramsStr) throws IOException {
		Map<String, Object> result;
		InputStream is = null;
		StringBuffer requestStrBuf = new StringBuffer();
		requestStrBuf.append(REQUEST_URL_BASE_STRING);
		requestStrBuf.append(paramsStr);
		requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
		
		try {
			URL url = new URL(requestStrBuf.toString());
			HttpURLConnection conn =
					(HttpURLConnection) url.openConnection();
			// Reads may wait 30 s and connecting 15 s; exceeding either throws into the catch
			// block and the cache is used.
			conn.setReadTimeout(READ_TIMEOUT_MILLIS /* milliseconds */);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS /* milliseconds */);
			conn.setRequestMethod(REQUEST_METHOD);
			conn.setDoInput(true);
			conn.connect();
			// Any status other than 200 is turned into an exception purely to take the cache path
			// in the catch block.
			if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
				throw new Exception();
			}
			
			is = conn.getInputStream();
			String responseStr = myRead(is);
			
			TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
			// Stored under the full URL before parsing, so the offline branch can later return
			// this exact text.
			tsiDatabank.saveData(requestStrBuf.toString(), responseStr);
			tsiDatabank.closeDatabank();
			
			TSIJSONParser tSIJSONParser = new TSIJSONParser();
			result = tSIJSONParser.parse(responseStr);
		} catch (Exception e) {
			/* 请求失败时取本地保存的数据。 */
			TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
			// Any failure in the try block, including a parse error, ends here and yields the
			// parsed cached entry for the same URL.
			String responseStr = tsiDatabank.getData(requestStrBuf.toString());
			tsiDatabank.closeDatabank();
			TSIJSONParser tSIJSONParser = new TSIJSONParser();
			result = tSIJSONParser.parse(responseStr);
		} finally {
			// Runs on success and failure; if close throws, the IOException reaches doInBackground
			// and the result becomes null.
			if (is != null) {
				is.close();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		// On the UI thread: a null result with a context shows the message; a null result without
		// a context is still passed to the listener.
		if (result == null && notApplicationContext != null) {
			((TSIApp) notApplicationContext.getApplicationContext()).showNetworkSettingsMessage();
		}
		else if (this.toRenderListener != null) {
			this.toRenderListener.toRender(result);
		}
	}
	
	/**
	 * 将输入流对象读取成数据字符串。
	 * @param stream 需要读的输入流对象。
	 * @return 读后转换出的数据字符串。
	 * @throws IOException 来自输入输出时的异常。
	 */
    private String myRead(InputStream stream) throws IOException {
    	// Decodes as UTF-8; readLine strips line breaks and the lines are concatenated directly,
    	// so "{" and "}" read as "{}". Closing the stream is left to the caller.
    	BufferedReader br = new BufferedReader(new InputStreamReader(stream, CHARSET_UTF8));
        StringBuffer sb = new StringBuffer();
        String data = null;
        while ((data = br.readLine()) != null) {
        	sb.append(data);
        }
        return sb.toString();
    }
}
