package cn.bratatro.tsi.px500.conn;

import java.util.Map;

/**
 * 空递，以此观感者。
 * 500px 接底协议。 500px 连接器，将解析出的 JSON 对象经由此接口方法途递回以供可视元素显示。
 */
public interface IPX500ToRenderListener {
	/**
	 * 视觉化判定：判断呈现模式。判断 JSON 内容以决定相应的界面，若无 JSON 时则不切换界面。
	 * @param jsonMap 解析后的 JSON 映像对象的符号对互项集。
	 */
	public void toRender(Map<String, Object> jsonMap);
}
