/*
 * Callback that receives the parsed Reddit data map so a caller can render it.
 */
package cn.bratatro.tsi.reddit.conn;

import java.util.Map;

/**
 * @ClassName IRedditToRenderListener
 * @Description 方法调用入口
 */
public interface IRedditToRenderListener {
    void toRender(Map<String, Object> bindingData);
}
