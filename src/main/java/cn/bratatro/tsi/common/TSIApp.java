/*
 * Holds process-wide app state as an Android Application: per-source strings for a nav home
 * trigger image URL and a last refresh time, persisted in SharedPreferences, plus an in-memory
 * photo list, list view, static Facebook access token and a one-shot network toast flag. onCreate
 * sets up the Universal Image Loader singleton with a disk cache directory and then opens the
 * preferences and the single editor that every setter reuses. Each preference getter and setter
 * dereferences those two fields, so they work only after onCreate has run. Getters return null for
 * a key never stored.
 */
package cn.bratatro.tsi.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.List;

public class TSIApp extends Application {
	/**
	 * Static and kept only in memory, so it is shared by all callers in the process and lost when
	 * the process ends; it is never written to preferences.
	 */
	private static String facebookAccessToken;
	/**
	 * Static gate for showNetworkSettingsMessage, shared process-wide; starts true so the first
	 * call shows the toast.
	 */
	private static boolean isNetworkSettingsMessageEnabled = true;
	/**
	 * Assigned at the end of onCreate; before that every preference getter below would throw a
	 * NullPointerException.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * One editor reused by every setter; each setter puts one key and commits at once, so no write
	 * waits for another.
	 */
	private SharedPreferences.Editor sharedPreferencesEditor;
	/**
	 * Held by reference only, letting one component hand a list view to another within the
	 * process; not persisted.
	 */
	private XListView sharedPhotoListView;
	private List<Photo> sharedPhotoList;
	/**
	 * Starts true and changes only through its setter.
	 */
	private boolean isAutoRefreshTaskAvailable = true;

	public boolean isAutoRefreshTaskAvailable() {
		return isAutoRefreshTaskAvailable;
	}

	public void setAutoRefreshTaskAvailable(boolean isAutoRefreshTaskAvailable) {
		this.isAutoRefreshTaskAvailable = isAutoRefreshTaskAvailable;
	}

	public String getFlickrNavHomeTriggerImageURL() {
		// Keys follow the pattern source name plus "NavHomeTriggerImageURL"; the null default is
		// returned when nothing was stored for that source.
		return sharedPreferences.getString("FlickrNavHomeTriggerImageURL", null);
	}

	public void setFlickrNavHomeTriggerImageURL(
			String flickrNavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("FlickrNavHomeTriggerImageURL",
				flickrNavHomeTriggerImageURL);
		// commit writes to disk synchronously on the calling thread before returning.
		sharedPreferencesEditor.commit();
	}

	public String getInstagramNavHomeTriggerImageURL() {
		return sharedPreferences.getString("InstagramNavHomeTriggerImageURL",
				null);
	}

	public void setInstagramNavHomeTriggerImageURL(
			String instagramNavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("InstagramNavHomeTriggerImageURL",
				instagramNavHomeTriggerImageURL);
		sharedPreferencesEditor.commit();
	}

	public String getPX500NavHomeTriggerImageURL() {
		return sharedPreferences.getString("PX500NavHomeTriggerImageURL", null);
	}

	public void setPX500NavHomeTriggerImageURL(
			String px500NavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("PX500NavHomeTriggerImageURL",
				px500NavHomeTriggerImageURL);
		sharedPreferencesEditor.commit();
	}

	public String getImgurNavHomeTriggerImageURL() {
		return sharedPreferences.getString("ImgurNavHomeTriggerImageURL", null);
	}

	public void setImgurNavHomeTriggerImageURL(
			String imgurNavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("ImgurNavHomeTriggerImageURL",
				imgurNavHomeTriggerImageURL);
		sharedPreferencesEditor.commit();
	}

	public String getRedditNavHomeTriggerImageURL() {
		return sharedPreferences.getString("RedditNavHomeTriggerImageURL", null);
	}

	public void setRedditNavHomeTriggerImageURL(
			String redditNavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("RedditNavHomeTriggerImageURL",
				redditNavHomeTriggerImageURL);
		sharedPreferencesEditor.commit();
	}

	public String getFacebookNavHomeTriggerImageURL() {
		return sharedPreferences.getString("FacebookNavHomeTriggerImageURL",
				null);
	}

	public void setFacebookNavHomeTriggerImageURL(
			String facebookNavHomeTriggerImageURL) {
		sharedPreferencesEditor.putString("FacebookNavHomeTriggerImageURL",
				facebookNavHomeTriggerImageURL);
		sharedPreferencesEditor.commit();
	}

	public XListView getSharedPhotoListView() {
		return sharedPhotoListView;
	}

	public void setSharedPhotoListView(XListView sharedPhotoListView) {
		this.sharedPhotoListView = sharedPhotoListView;
	}

	public List<Photo> getSharedPhotoList() {
		return sharedPhotoList;
	}

	public void setSharedPhotoList(List<Photo> sharedPhotoList) {
		this.sharedPhotoList = sharedPhotoList;
	}

	public static String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	public static void setFacebookAccessToken(String facebookAccessToken) {
		TSIApp.facebookAccessToken = facebookAccessToken;
	}

	public static void resetNetworkSettingsMessageEnabled() {
		isNetworkSettingsMessageEnabled = true;
	}

	/**
	 * Shows the toast at most once until resetNetworkSettingsMessageEnabled runs; for example,
	 * three calls in a row show one toast, and after a reset the next call shows another.
	 */
	public void showNetworkSettingsMessage() {
		if (isNetworkSettingsMessageEnabled) {
			// The flag is cleared before the toast is built, so repeated calls while the first
			// toast is still visible do not queue more.
			isNetworkSettingsMessageEnabled = false;
			Toast toast = Toast.makeText(this, "程序需要网络支持以获取相关数据，请先打开网络！",
					Toast.LENGTH_SHORT);
			// Centres the short toast on screen instead of the default bottom position.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public String getPX500LastRefreshTime() {
		// Refresh times are stored as plain strings whose format is set by the caller; null means
		// no refresh was recorded for that source.
		return sharedPreferences.getString("PX500LastRefreshTime", null);
	}

	public void setPX500LastRefreshTime(String px500LastRefreshTime) {
		sharedPreferencesEditor.putString("PX500LastRefreshTime",
				px500LastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	public String getImgurLastRefreshTime() {
		return sharedPreferences.getString("ImgurLastRefreshTime", null);
	}

	public void setImgurLastRefreshTime(String imgurLastRefreshTime) {
		sharedPreferencesEditor.putString("ImgurLastRefreshTime",
				imgurLastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	public String getRedditLastRefreshTime() {
		return sharedPreferences.getString("RedditLastRefreshTime", null);
	}

	public void setRedditLastRefreshTime(String redditLastRefreshTime) {
		sharedPreferencesEditor.putString("RedditLastRefreshTime",
				redditLastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	public String getFlickrLastRefreshTime() {
		return sharedPreferences.getString("FlickrLastRefreshTime", null);
	}

	public void setFlickrLastRefreshTime(String flickrLastRefreshTime) {
		sharedPreferencesEditor.putString("FlickrLastRefreshTime",
				flickrLastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	public String getInstagramLastRefreshTime() {
		return sharedPreferences.getString("InstagramLastRefreshTime", null);
	}

	public void setInstagramLastRefreshTime(String instagramLastRefreshTime) {
		sharedPreferencesEditor.putString("InstagramLastRefreshTime",
				instagramLastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	public String getFacebookLastRefreshTime() {
		return sharedPreferences.getString("FacebookLastRefreshTime", null);
	}

	public void setFacebookLastRefreshTime(String facebookLastRefreshTime) {
		sharedPreferencesEditor.putString("FacebookLastRefreshTime",
				facebookLastRefreshTime);
		sharedPreferencesEditor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Image cache on external storage if mounted, otherwise internal cache
		File cacheDir = null;
		String sdCardStatus = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state selects the external path; any other state, such as
		// unmounted or read-only, falls back to the app's internal cache directory.
		if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			// Gives a directory named Pixelverse/ImageCache under the external storage root,
			// created with its parents if missing.
			cacheDir = new File(
					Environment.getExternalStorageDirectory().toString()
							+ "/Pixelverse/ImageCache");
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = getCacheDir();
		}

		// Default display options: an empty URI shows the launcher icon, images are cached on disc
		// and in memory, and decoding downsamples by an integer factor to save memory.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

		// Weak references let the memory cache be reclaimed by the garbage collector; the size cap
		// is 20 * 1024 * 1024 = 20,971,520 bytes. Twenty low-priority threads work in LIFO order,
		// so the most recently requested images load first. Only one decoded size per image is
		// kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCache(new WeakMemoryCache())
				.threadPriority(Thread.MIN_PRIORITY)
				.memoryCacheSize(20 * 1024 * 1024)
				// 设置自定义的文件名命名方法
				.discCache(
						new UnlimitedDiscCache(cacheDir,
								new TSIImageLoaderFileNameGenerator()))
				.threadPoolSize(20).denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new ExtendedImageDownloader(getApplicationContext()))
				.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
				.build();

		// Must happen before any ImageLoader display call; running it in onCreate ensures it
		// precedes every activity.
		ImageLoader.getInstance().init(config);

		// The preferences file is named after the fully qualified class name and is private to the
		// app.
		sharedPreferences = getSharedPreferences(TSIApp.class.getName(),
				Context.MODE_PRIVATE);
		sharedPreferencesEditor = sharedPreferences.edit();
	}
}
