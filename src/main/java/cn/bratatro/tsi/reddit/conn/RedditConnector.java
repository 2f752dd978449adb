/*
 * Fetches Reddit JSON on an AsyncTask background thread and hands the parsed map to a listener on
 * the UI thread. doInBackground checks connectivity through the supplied Context. When online and
 * allowed, sendByGet issues a GET, stores the body in TSIDatabank under the full request URL, and
 * parses it. Otherwise, or when that request fails, the body stored under the same URL is read
 * back and parsed instead. onPostExecute then either has TSIApp show a network-settings message
 * when no map was produced, or passes the map to toRenderListener.
 */
package cn.bratatro.tsi.reddit.conn;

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
 * @ClassName RedditConnector
 * @Description 获取Reddit的json数据
 */
public class RedditConnector extends AsyncTask<String, Integer, Map<String, Object>> {
    private static final boolean IS_DEBUG_PRINTING = false;

    // 配置文件数据
    private static final int CONNECTION_TIMEOUT_MILLIS = 15 * 1000;
    /**
     * Read timeout of 30 000 ms, twice the 15 000 ms connect timeout; sendByGet applies both to
     * every connection.
     */
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String REQUEST_BASE_PARAMS_STRING = "";

    /**
     * The path passed to execute is appended directly after this trailing slash, so a path that
     * also starts with a slash yields a double slash.
     */
    private static final String REQUEST_URL_BASE_STRING = "http://www.reddit.com/";
    private static final String REQUEST_METHOD = "GET";
    // 带入的参数
    private boolean isOnlineAvailable = true;            // 是否允许联网
    /**
     * Used for the connectivity check, the TSIApp lookup and TSIDatabank; when null,
     * doInBackground skips the connectivity check and always calls sendByGet.
     */
    private Context notApplicationContext = null;
    /**
     * When null, onPostExecute hands the result to no one.
     */
    private IRedditToRenderListener toRenderListener = null;


    /* 构造方法.
        联网与否判断使用notApplicationContext空指针判断, null为永远联网
        方法输出/执行的插口: toRenderListener
    */
    public RedditConnector(Context notApplicationContext) {
        this.notApplicationContext = notApplicationContext;
    }

    public RedditConnector(Context notApplicationContext, IRedditToRenderListener toRenderListener) {
        this.notApplicationContext = notApplicationContext;
        this.toRenderListener = toRenderListener;
    }


    /**
     * 设置是否允许联网(为false时只读取缓存数据, 默认为true)
     */
    public void setOnlineAvailable(boolean isOnlineAvailable) {
        this.isOnlineAvailable = isOnlineAvailable;
    }

    /**
     * 设置数据输出处理的Listener对象(不设置则输出Map)
     */
    public void setToRenderListener(IRedditToRenderListener toRenderListener) {
        this.toRenderListener = toRenderListener;
    }

    // 1.0. 调用方法的程序接口 - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /*
        1.1. 后台连接调用. - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        根据网络状况以GET方式联网获取数据, 或者读取缓存数据.
     */
    @Override
    protected Map<String, Object> doInBackground(String... params) {
        // Stays null if an IOException escapes below, and onPostExecute treats null as having no
        // data.
        Map<String, Object> result = null;

        try {
            if (notApplicationContext != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) notApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // 检查网络联通状况
                if ((isOnlineAvailable) && (networkInfo != null) && (networkInfo.isConnected())) {
                    // Reached only when networking is allowed and an active network reports
                    // connected; TSIApp's network-settings message state is reset before fetching.
                    TSIApp applicationContext = (TSIApp) notApplicationContext.getApplicationContext();
                    applicationContext.resetNetworkSettingsMessageEnabled();
                    result = sendByGet(params[0]);
                } else {
                    // Offline or networking disabled: this builds the same URL string that
                    // sendByGet uses, so the lookup finds the entry that an earlier successful GET
                    // saved.
                    StringBuffer requestStrBuf = new StringBuffer();
                    requestStrBuf.append(REQUEST_URL_BASE_STRING);
                    requestStrBuf.append(params[0]);
                    requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);
                    TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
                    String responseStr = tsiDatabank.getData(requestStrBuf.toString());
                    tsiDatabank.closeDatabank();
                    TSIJSONParser tSIJSONParser = new TSIJSONParser();
                    result = tSIJSONParser.parse(responseStr);
                }
            } else {
                // Without a Context there is no connectivity check, so the GET is always
                // attempted.
                result = sendByGet(params[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 以GET方式请求数据并缓存, 请求失败时读取缓存数据, 最后将数据解析封装
     */
    private Map<String, Object> sendByGet(String paramsStr) throws IOException {
        Map<String, Object> result = null;
        InputStream is = null;
        // Base, then paramsStr, then the suffix constant; this one string is both the request
        // address and the cache key.
        StringBuffer requestStrBuf = new StringBuffer();
        requestStrBuf.append(REQUEST_URL_BASE_STRING);
        requestStrBuf.append(paramsStr);
        requestStrBuf.append(REQUEST_BASE_PARAMS_STRING);

        try {
            URL url = new URL(requestStrBuf.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);    // 读取时间
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS); // 连接超时时间
            conn.setRequestMethod(REQUEST_METHOD);        // 设置获取信息方式
            conn.setDoInput(true);                        // 需要获取
            conn.connect();                                 // 开始连接
            int responseCode = conn.getResponseCode();
            // Only status 200 counts as success; any other code throws so that the cache fallback
            // in the catch block runs.
            if (200 == responseCode) {
                is = conn.getInputStream();        // 获取数据
                String responseStr = myRead(is);
                TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
                // The raw body is saved before parsing, so the cache holds the unparsed JSON text
                // keyed by the URL.
                tsiDatabank.saveData(requestStrBuf.toString(), responseStr);
                tsiDatabank.closeDatabank();
                TSIJSONParser tSIJSONParser = new TSIJSONParser();
                result = tSIJSONParser.parse(responseStr);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // Catches every failure in the try block (bad URL, timeout, non-200 status, an error
            // while reading or parsing) and falls back to the cached body for the same URL.
            TSIDatabank tsiDatabank = new TSIDatabank(notApplicationContext);
            String responseStr = tsiDatabank.getData(requestStrBuf.toString());
            tsiDatabank.closeDatabank();
            TSIJSONParser tSIJSONParser = new TSIJSONParser();
            result = tSIJSONParser.parse(responseStr);
        } finally {
            // Closes the response stream whether or not reading succeeded; an IOException from
            // close propagates to doInBackground, which then returns null.
            if (is != null) {
                is.close();
            }
        }
        return result;
    }


    /*
      1.2. 连接结果的处理(需要在UI线程)方法. - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    */
    @Override
    protected void onPostExecute(final Map<String, Object> bindingDataMap) {
        super.onPostExecute(bindingDataMap);
        // A null map with a Context means neither network nor cache gave data, so the user is
        // shown the network-settings message and the listener is not called.
        if ((bindingDataMap == null) && (notApplicationContext != null)) { // 无网络,没有数据,无缓存
            TSIApp applicationContext = (TSIApp) notApplicationContext.getApplicationContext();
            applicationContext.showNetworkSettingsMessage();
        } else if (toRenderListener != null) {
            // A null map with no Context still reaches this call, so a listener can receive null.
            toRenderListener.toRender(bindingDataMap);
        }
    }

    // 2.0. 内部方法- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /* 2.1. 根据输入流生成字符串的方法. - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
       可以输出原始的字符串
    */
    private String myRead(InputStream stream) throws IOException {
        // Decodes as UTF-8 and joins lines without their terminators, so line breaks are removed;
        // JSON structure survives because newlines inside JSON strings are escaped.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, CHARSET_UTF8));
        StringBuffer sb = new StringBuffer();
        String data = null;
        while (null != (data = br.readLine())) {
            sb.append(data);
        }
        return sb.toString();
    }


}
