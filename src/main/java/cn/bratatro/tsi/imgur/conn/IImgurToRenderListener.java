/*
 * Receives the parsed response map from the Imgur connector tasks.
 */
package cn.bratatro.tsi.imgur.conn;

import java.util.Map;

public interface IImgurToRenderListener {
	public abstract void toRender(Map<String,Object> imgurData);
}
