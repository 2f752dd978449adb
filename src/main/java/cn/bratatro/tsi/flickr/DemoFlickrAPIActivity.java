/*
 * Demo screen that reads Flickr settings, requests recent photos through FlickrConnector and logs
 * each photo's id and image URL. The listener is registered before execute and runs after the
 * background request ends. It reads the "photos" object and its "photo" list from the parsed JSON.
 */
package cn.bratatro.tsi.flickr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.bratatro.tsi.flickr.conn.FlickrConnector;
import cn.bratatro.tsi.flickr.conn.IFlickrToRenderListener;
import cn.bratatro.tsi.utils.ConfigLoader;

import com.alvetro.pixelverse.R;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DemoFlickrAPIActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_flickr_api);

		// Only whether each setting is present is logged, as booleans, not the values themselves.
		Properties apiConfig = ConfigLoader.loadProperties(this, "flickr_config");
		String apiKey = apiConfig.getProperty("apiKey");
		String sharedSecret = apiConfig.getProperty("secret");
		String token = apiConfig.getProperty("token");
		Log.i("JNSTesting", "apiKey set = " + (apiKey != null) + ", sharedSecret set = " + (sharedSecret != null) + ", token set = " + (token != null));

		FlickrConnector flickrConnector = new FlickrConnector(this);
		flickrConnector.setToRenderListener(new IFlickrToRenderListener() {
			@Override
			public void toRender(Map<String, Object> parsedResult) {
				Map<String, Object> photos = (Map<String, Object>)parsedResult.get("photos");
				int page = (Integer)photos.get("page");
				Log.i("JNSTesting", "page = " + page);

				List<Object> photo = (List<Object>)photos.get("photo");
				showPhoto(photo);
				
				if (photo != null) {
					for (int i = 0; i < photo.size(); i++) {
						String id = (String)((Map<String, Object>)photo.get(i)).get("id");
						Log.i("JNSTesting", i + ": " + "id = " + id);
					}
				}

			}
		});
		// The connector appends this string after its base parameters, so each piece starts with
		// "&". This requests page 1000 with 1000 photos per page.
		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("&method=flickr.photos.getRecent");
		paramsStrBuf.append("&per_page=");
		paramsStrBuf.append("1000");
		paramsStrBuf.append("&page=");
		paramsStrBuf.append("1000");
		flickrConnector.execute(paramsStrBuf.toString());

	}

	private void showPhoto(List<Object> photo) {
		if (photo != null) {
			for (int i = 0; i < photo.size(); i++) {
				Map<String, Object> photoObj = (Map<String, Object>)photo.get(i);
				String id = (String)photoObj.get("id");
				Log.i("JNSTesting", "id = " + id);

				StringBuffer urlStrBuf = new StringBuffer();
				urlStrBuf.append("http://farm");
				urlStrBuf.append(((Integer)photoObj.get("farm")).intValue());
				urlStrBuf.append(".staticflickr.com/");
				urlStrBuf.append((String)photoObj.get("server"));
				urlStrBuf.append("/");
				urlStrBuf.append((String)photoObj.get("id"));
				urlStrBuf.append("_");
				urlStrBuf.append((String)photoObj.get("secret"));
				urlStrBuf.append(".jpg");
				Log.i("JNSTesting", "urlStrBuf.toString() = " + urlStrBuf.toString());

			}
		}
	}

}
