/*
 * Callback that receives a FlickrConnector result on the UI thread.
 */
package cn.bratatro.tsi.flickr.conn;

import java.util.Map;

public interface IFlickrToRenderListener {
	public void toRender(Map<String, Object> parsedResult);
}
