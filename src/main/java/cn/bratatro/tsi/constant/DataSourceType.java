/*
 * Integer codes for the supported photo data sources, numbered from zero upward.
 */
package cn.bratatro.tsi.constant;

public class DataSourceType {
	public static final int FLICKR = 0;
	public static final int INSTAGRAM = 1;
	public static final int PX500 = 2;
	public static final int IMGUR = 3;
	public static final int REDDIT = 4;
	public static final int FACEBOOK = 5;
	
}
