/*
 * Loads a Java Properties file stored as a raw Android resource, looked up by name in the app's
 * own package. It returns an empty Properties object when the resource cannot be found or read.
 */
package cn.bratatro.tsi.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <STRONG>类名称：</STRONG>ConfigLoader<br>
 * <p/>配置文件加载器<br> <br>
 */
public class ConfigLoader {

	public static Properties loadProperties(Context context, String propertiesFileName) {

		Properties properties = new Properties();
		// getIdentifier returns 0 for an unknown name, and openRawResource rejects that with the
		// NotFoundException caught below.
		int resourceID = context.getResources().getIdentifier(propertiesFileName, "raw", context.getPackageName());

		try (InputStream in = context.getResources().openRawResource(resourceID)) {
			properties.load(in);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}
}
