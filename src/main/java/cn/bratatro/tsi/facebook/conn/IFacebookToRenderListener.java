/*
 * Callback that receives a FacebookConnector result on the UI thread.
 */
package cn.bratatro.tsi.facebook.conn;

import java.util.Map;

public interface IFacebookToRenderListener {
	public void toRender(Map<String, Object> parsedResult);
}
