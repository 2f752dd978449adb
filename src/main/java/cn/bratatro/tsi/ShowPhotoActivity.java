/*
 * Shows photo feeds from six sources (Flickr, Instagram, 500px, Imgur, Reddit and Facebook) in
 * side-by-side panes, each one screen wide, with a tab bar whose underline marks the visible pane.
 * onCreate binds the tab clicks and the pane-change listener, then initPhotoData sizes the panes
 * and clicks the tab for the requested source. Each tab reaches a one-time startInit method, which
 * calls the source's init method: it builds a connector, parses the response map into Photo
 * objects in a static list, attaches a new adapter and records the refresh time in the application
 * object. A per-source inner listener then handles pull-to-refresh and load-more. The instance
 * fields isAutoRefreshTaskAvailable, reddit_after and the Facebook offset and counters are shared
 * between the init code and those listeners.
 */
package cn.bratatro.tsi;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bratatro.tsi.adapter.PhotoListAdapter;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.constant.DataSourceType;
import cn.bratatro.tsi.facebook.FacebookAccessFragment;
import cn.bratatro.tsi.facebook.conn.FacebookConnector;
import cn.bratatro.tsi.facebook.conn.IFacebookToRenderListener;
import cn.bratatro.tsi.flickr.conn.FlickrConnector;
import cn.bratatro.tsi.flickr.conn.IFlickrToRenderListener;
import cn.bratatro.tsi.gallery2.ContentHorizontalScrollView;
import cn.bratatro.tsi.imgur.conn.IImgurToRenderListener;
import cn.bratatro.tsi.imgur.conn.ImgurConnector;
import cn.bratatro.tsi.instagram.conn.IInstagramToRenderListener;
import cn.bratatro.tsi.instagram.conn.InstagramConnector;
import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.px500.conn.IPX500ToRenderListener;
import cn.bratatro.tsi.px500.conn.PX500Connector;
import cn.bratatro.tsi.reddit.conn.IRedditToRenderListener;
import cn.bratatro.tsi.reddit.conn.RedditConnector;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Extends the support-library FragmentActivity because the Facebook access fragment is added and
 * found through getSupportFragmentManager.
 */
public class ShowPhotoActivity extends FragmentActivity {
	/**
	 * Filled in onCreate before initPhotoData runs. Its widthPixels is both the width given to
	 * every pane and the step between pane scroll offsets. It must therefore be set before any tab
	 * click runs, and initPhotoData performs one such click.
	 */
	private DisplayMetrics displayMetrics;

	/**
	 * Overwritten by the "DataSourceType" extra whenever the intent carries extras. Bundle.getInt
	 * returns 0 when the key is absent, and initPhotoData's switch then matches that value against
	 * the DataSourceType constants.
	 */
	private int dataSourceType = DataSourceType.FLICKR;

	/**
	 * Static, so the lists belong to the class rather than to one activity instance. A later
	 * instance's first load empties and refills it. Refresh code clears and refills these lists in
	 * place rather than assigning a new one, because the adapter keeps the list it was given.
	 */
	private static List<Photo> flickrPhotoList;
	/**
	 * Replaced by each init render. The pull listeners call notifyDataSetChanged and
	 * setMoreDataAvailable on whichever adapter is stored here at that moment.
	 */
	private PhotoListAdapter flickrPhotoListAdapter;
	/**
	 * Assigned in initFlickrPhotoData. The Flickr listener and its callbacks read this field, not
	 * a local copy, so they always reach the view found there.
	 */
	private XListView show_photo_flickr_photo_list_lv;
	/**
	 * ARGB colour handed to the adapter as the description background; the leading 0xff byte makes
	 * it fully opaque. The other sources' colour constants follow the same form.
	 */
	private final int FLICKR_PHOTO_DESC_BG_COLOR = 0xff33b5e5;

	private static List<Photo> instagramPhotoList;
	private PhotoListAdapter instagramPhotoListAdapter;
	private XListView show_photo_instagram_photo_list_lv;
	/**
	 * Counts the Instagram page responses that have arrived during one pull refresh. onRefresh
	 * resets it to 0, each response with data adds one, and the gathered photos replace the list
	 * once it reaches the listener's index.
	 */
	private int instagramCounterForRefresh = 0;
	private final int INSTAGRAM_PHOTO_DESC_BG_COLOR = 0xff669900;

	private static List<Photo> px500PhotoList;
	private PhotoListAdapter px500PhotoListAdapter;
	private XListView show_photo_px500_photo_list_lv;
	private final int PX500_PHOTO_DESC_BG_COLOR = 0xffff8800;

	private static List<Photo> imgurPhotoList;
	private PhotoListAdapter imgurPhotoListAdapter;
	private XListView show_photo_imgur_photo_list_lv;
	private final int IMGUR_PHOTO_DESC_BG_COLOR = 0xffff4444;

	private static List<Photo> redditPhotoList;
	private PhotoListAdapter redditPhotoListAdapter;
	private XListView show_photo_reddit_photo_list_lv;
	/**
	 * Cursor for the Reddit listing, taken from a response's "after" value. Load-more sends it to
	 * ask for the posts that follow. Init and refresh overwrite it, and it stays null until a
	 * response supplies one.
	 */
	private String reddit_after = null;
	private final int REDDIT_PHOTO_DESC_BG_COLOR = 0xff33b5e5;

	/**
	 * Created and added only when the app holds no Facebook token and this is a fresh start. After
	 * a restore it is looked up in its container instead, so a second copy is not added.
	 */
	private FacebookAccessFragment facebookAccessFragment;
	private static List<Photo> facebookPhotoList;
	private PhotoListAdapter facebookPhotoListAdapter;
	private XListView show_photo_facebook_photo_list_lv;
	/**
	 * Position of the last Facebook album whose photos were read; -1 means none yet.
	 * loadFacebookAlbumData increments it before indexing, so the first album read is index 0.
	 * Load-more uses it as the album offset, and refresh sizes its album request from it.
	 */
	private int facebookOffset = -1;
	/**
	 * Incremented for each photo that load-more appends. loadMoreFacebookAlbumData compares it
	 * with 8 to decide whether to read one more album before showing the result.
	 */
	private int facebookCounterForLoadingMore = 0;
	/**
	 * Counts the album-photo responses that have arrived during one Facebook refresh. When it
	 * reaches the number of albums returned, the collected photos replace the list.
	 */
	private int facebookCounterForRefresh = 0;
	private final int FACEBOOK_PHOTO_DESC_BG_COLOR = 0xffff8800;

	/**
	 * One flag per source, each set by its startInit method before loading. Tab clicks and
	 * pane-change events both call startInit, so each source's first load runs only once per
	 * activity instance.
	 */
	private boolean isFlickrPhotoDataInitStarted = false;
	private boolean isInstagramPhotoDataInitStarted = false;
	private boolean isPX500PhotoDataInitStarted = false;
	private boolean isImgurPhotoDataInitStarted = false;
	private boolean isRedditPhotoDataInitStarted = false;
	private boolean isFacebookPhotoDataInitStarted = false;

	/**
	 * Built on the thread that constructs the activity, so runnables posted from the auto-refresh
	 * threads run there and can touch the list views.
	 */
	private Handler handler = new Handler();

	/**
	 * Wait before an auto refresh is first attempted: 60000 ms, that is 60 seconds.
	 */
	private static int AUTO_REFRESH_DELAY_MILLIS = 60000;

	/**
	 * Pause before each retry, used when another refresh was in flight at the first attempt.
	 */
	private static int AUTO_REFRESH_RETRY_DELAY_MILLIS = 60000;

	/**
	 * Number of retries. In the worst case the wait is 60 s plus 3 × 60 s, 240 s in all, before
	 * the attempt is dropped.
	 */
	private static int AUTO_REFRESH_MAX_RETRY_COUNT = 3;

	/**
	 * Shared by all six listeners. Any listener sets it to false when its pull refresh starts, and
	 * sets it back to true when that refresh is applied or, for Flickr, fails. autoRefresh reads
	 * it so that a scheduled refresh does not start while another is running.
	 */
	private boolean isAutoRefreshTaskAvailable = true;

	/**
	 * Hides all six underline bars. Every caller then shows the bar for the chosen tab, which
	 * leaves exactly one visible.
	 */
	private void clearTabBarChoice() {
		LinearLayout show_photo_tab_bar_flickr_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_flickr_selected_line_ll);
		show_photo_tab_bar_flickr_selected_line_ll.setVisibility(View.GONE);
		LinearLayout show_photo_tab_bar_instagram_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_instagram_selected_line_ll);
		show_photo_tab_bar_instagram_selected_line_ll
				.setVisibility(View.GONE);
		LinearLayout show_photo_tab_bar_px500_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_px500_selected_line_ll);
		show_photo_tab_bar_px500_selected_line_ll.setVisibility(View.GONE);
		LinearLayout show_photo_tab_bar_imgur_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_imgur_selected_line_ll);
		show_photo_tab_bar_imgur_selected_line_ll.setVisibility(View.GONE);
		LinearLayout show_photo_tab_bar_reddit_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_reddit_selected_line_ll);
		show_photo_tab_bar_reddit_selected_line_ll.setVisibility(View.GONE);
		LinearLayout show_photo_tab_bar_facebook_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_facebook_selected_line_ll);
		show_photo_tab_bar_facebook_selected_line_ll.setVisibility(View.GONE);
	}

	/**
	 * Closes this screen. The back icon and the top icon both call it.
	 */
	private void popBack() {
		finish();
	}

	/**
	 * The order of steps matters. initPhotoData comes last because it performs a tab click, and
	 * that click needs the click listeners bound and displayMetrics filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo);

		// The back arrow and the top icon behave the same: both call popBack.
		ImageView show_photo_go_back_iv = (ImageView) findViewById(R.id.show_photo_go_back_iv);
		show_photo_go_back_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popBack();
			}
		});
		ImageView show_photo_top_icon_iv = (ImageView) findViewById(R.id.show_photo_top_icon_iv);
		show_photo_top_icon_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popBack();
			}
		});

		// Get current data source type:
		Bundle args = getIntent().getExtras();
		// Extras are null when the activity is started without any, and dataSourceType then keeps
		// its Flickr default.
		if (args != null) {
			dataSourceType = args.getInt("DataSourceType");
		}

		// Get access token for facebook:
		TSIApp tsiApp = (TSIApp) getApplicationContext();
		// A null token means no Facebook sign-in is stored, so the access fragment is needed to
		// obtain one.
		String facebookAccessToken = tsiApp.getFacebookAccessToken();

		if (facebookAccessToken == null) {
			// A null savedInstanceState means a fresh start, so the fragment is added once. After
			// a restore the fragment manager brings the fragment back itself, and it is only
			// looked up by its container id.
			if (savedInstanceState == null) {
				facebookAccessFragment = new FacebookAccessFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.show_photo_facebook_access_container_ll,
								facebookAccessFragment).commit();
			} else {
				facebookAccessFragment = (FacebookAccessFragment) getSupportFragmentManager()
						.findFragmentById(
								R.id.show_photo_facebook_access_container_ll);
			}
		}

		// Reads the default display's size in pixels and its density. initPhotoData uses both to
		// size the panes.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Passes the tab bar's scroll view to the content scroller through
		// setBindingHorizontalScrollView.
		HorizontalScrollView show_photo_tab_bar_hsv = (HorizontalScrollView) findViewById(R.id.show_photo_tab_bar_hsv);
		final ContentHorizontalScrollView show_photo_photo_container_chsv = (ContentHorizontalScrollView) findViewById(R.id.show_photo_photo_container_chsv);
		show_photo_photo_container_chsv
				.setBindingHorizontalScrollView(show_photo_tab_bar_hsv);
		// Called with the index of the pane that has been brought into view. The indexes follow
		// the pane order Flickr 0, Instagram 1, 500px 2, Imgur 3, Reddit 4 and Facebook 5, the
		// same order as the width multipliers in the tab click handlers.
		show_photo_photo_container_chsv
				.setContentChangedListener(new ContentHorizontalScrollView.IContentChangedListener() {
					public void onContentChanged(int currentContentID) {
						clearTabBarChoice();
						// Each case shows one tab's underline and starts that source's one-time
						// load. Any other index reaches the empty default and leaves every
						// underline hidden.
						switch (currentContentID) {
						case 0:
							LinearLayout show_photo_tab_bar_flickr_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_flickr_selected_line_ll);
							show_photo_tab_bar_flickr_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitFlickrPhotoData();
							break;
						case 1:
							LinearLayout show_photo_tab_bar_instagram_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_instagram_selected_line_ll);
							show_photo_tab_bar_instagram_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitInstagramPhotoData();
							break;
						case 2:
							LinearLayout show_photo_tab_bar_px500_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_px500_selected_line_ll);
							show_photo_tab_bar_px500_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitPX500PhotoData();
							break;
						case 3:
							LinearLayout show_photo_tab_bar_imgur_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_imgur_selected_line_ll);
							show_photo_tab_bar_imgur_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitImgurPhotoData();
							break;
						case 4:
							LinearLayout show_photo_tab_bar_reddit_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_reddit_selected_line_ll);
							show_photo_tab_bar_reddit_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitRedditPhotoData();
							break;
						case 5:
							LinearLayout show_photo_tab_bar_facebook_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_facebook_selected_line_ll);
							show_photo_tab_bar_facebook_selected_line_ll
									.setVisibility(View.VISIBLE);
							startInitFacebookPhotoData();
							break;
						default:
						}
					}
				});

		// A tab click does the same three things as a pane change, selecting the underline and
		// starting the load, and also scrolls the content to that pane.
		RelativeLayout show_photo_tab_bar_flickr_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_flickr_trigger_rl);
		show_photo_tab_bar_flickr_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_flickr_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_flickr_selected_line_ll);
						show_photo_tab_bar_flickr_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Posted to the view so the smooth scroll runs later on the UI thread
						// instead of inside the click. Flickr is pane 0, so its target x is 0.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(0, 0);
									}
								});
						startInitFlickrPhotoData();
					}
				});
		RelativeLayout show_photo_tab_bar_instagram_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_instagram_trigger_rl);
		show_photo_tab_bar_instagram_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_instagram_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_instagram_selected_line_ll);
						show_photo_tab_bar_instagram_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Pane 1 starts at one screen width. For example, with widthPixels 1080
						// the target x is 1080.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(
														displayMetrics.widthPixels,
														0);
									}
								});
						startInitInstagramPhotoData();
					}
				});
		RelativeLayout show_photo_tab_bar_px500_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_px500_trigger_rl);
		show_photo_tab_bar_px500_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_px500_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_px500_selected_line_ll);
						show_photo_tab_bar_px500_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Pane 2 starts at twice the width; with 1080 px that is x = 2160.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(
														displayMetrics.widthPixels * 2,
														0);
									}
								});
						startInitPX500PhotoData();
					}
				});
		RelativeLayout show_photo_tab_bar_imgur_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_imgur_trigger_rl);
		show_photo_tab_bar_imgur_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_imgur_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_imgur_selected_line_ll);
						show_photo_tab_bar_imgur_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Pane 3 starts at three widths; with 1080 px that is x = 3240.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(
														displayMetrics.widthPixels * 3,
														0);
									}
								});
						startInitImgurPhotoData();
					}
				});
		RelativeLayout show_photo_tab_bar_reddit_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_reddit_trigger_rl);
		show_photo_tab_bar_reddit_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_reddit_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_reddit_selected_line_ll);
						show_photo_tab_bar_reddit_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Pane 4 starts at four widths; with 1080 px that is x = 4320.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(
														displayMetrics.widthPixels * 4,
														0);
									}
								});
						startInitRedditPhotoData();
					}
				});
		RelativeLayout show_photo_tab_bar_facebook_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_facebook_trigger_rl);
		show_photo_tab_bar_facebook_trigger_rl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearTabBarChoice();
						LinearLayout show_photo_tab_bar_facebook_selected_line_ll = (LinearLayout) findViewById(R.id.show_photo_tab_bar_facebook_selected_line_ll);
						show_photo_tab_bar_facebook_selected_line_ll
								.setVisibility(View.VISIBLE);
						// Pane 5 starts at five widths; with 1080 px that is x = 5400. Starting
						// the load here still waits for a token inside startInitFacebookPhotoData.
						show_photo_photo_container_chsv
								.post(new Runnable() {
									public void run() {
										show_photo_photo_container_chsv
												.smoothScrollTo(
														displayMetrics.widthPixels * 5,
														0);
									}
								});
						startInitFacebookPhotoData();
					}
				});

		// Initialize photos data after binding of event handlers:
		initPhotoData();
	}

	/**
	 * First Flickr load. It shows the progress bar, wires the pull listener, shows the stored
	 * refresh time and requests page 1 with 8 photos. The callback then fills the static list and
	 * swaps the progress bar for the list. isOnlineAvailable is handed to the connector, and the
	 * same value decides between stamping a new refresh time and scheduling autoRefresh.
	 */
	private void initFlickrPhotoData(boolean isOnlineAvailable) {
		final LinearLayout show_photo_flickr_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_flickr_photo_list_pb_ll);
		show_photo_flickr_photo_list_pb_ll.setVisibility(View.VISIBLE);

		// A new listener is set on every init, so its page index starts again at 1, matching the
		// page requested here.
		show_photo_flickr_photo_list_lv = (XListView) findViewById(R.id.show_photo_flickr_photo_list_lv);
		show_photo_flickr_photo_list_lv
				.setXListViewListener(new ShowFlickrPhotoXListViewListener());
		show_photo_flickr_photo_list_lv.setPullRefreshEnable(true);
		show_photo_flickr_photo_list_lv.setPullLoadEnable(true);

		// Shows the last recorded refresh time even before any data arrives. A null value leaves
		// the list view's own text.
		TSIApp tsiApp = (TSIApp) getApplicationContext();
		String lastRefreshTime = tsiApp.getFlickrLastRefreshTime();
		if (lastRefreshTime != null) {
			show_photo_flickr_photo_list_lv.setRefreshTime(lastRefreshTime);
		}

		FlickrConnector flickrConnector = new FlickrConnector(ShowPhotoActivity.this);
		flickrConnector.setOnlineAvailable(isOnlineAvailable);
		flickrConnector.setToRenderListener(new IFlickrToRenderListener() {
			public void toRender(Map<String, Object> flickrPhotoData) {
				try {
					if (flickrPhotoData != null) {
						String stat = (String) flickrPhotoData.get("stat");

						// Matched without regard to case. If the stat is missing or anything else,
						// nothing is rendered and the progress bar stays visible.
						if ("ok".equalsIgnoreCase(stat)) {
							Map<String, Object> photos = (Map<String, Object>) flickrPhotoData
									.get("photos");
							if (photos != null) {
								Integer pageCount = (Integer) photos
										.get("pages");
								if (pageCount != null) {
									// A page count of 1 or less means page 1 is also the last
									// page, so pull-to-load is turned off. A missing count leaves
									// it on.
									if (pageCount <= 1) {
										// No more data available:
										show_photo_flickr_photo_list_lv
												.setPullLoadEnable(false);
									}
								}

								List<Object> rawPhotoList = (List<Object>) photos
										.get("photo");

								// Initialize list of Photo:
								if (flickrPhotoList == null) {
									flickrPhotoList = new ArrayList<Photo>();
								} else {
									flickrPhotoList.clear();
								}

								if (rawPhotoList != null) {
									for (int i = 0; i < rawPhotoList.size(); i++) {
										Photo photo = new Photo();

										Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
												.get(i);
										// Null entries are skipped entirely; they add no Photo to
										// the list.
										if (rawPhoto != null) {
											// Without a farm number no URL is built. The photo
											// still gets its title and id and is added to the
											// list.
											Integer farm = (Integer) rawPhoto
													.get("farm");
											if (farm != null) {
												// Joins the farm number, server, id and secret into
												// one path. For example, farm 3, server 12, id 45
												// and secret ab give a path ending in
												// farm3…/12/45_ab.jpg.
												StringBuffer urlStrBuf = new StringBuffer();
												urlStrBuf
														.append("http://farm");
												urlStrBuf.append(farm.intValue());
												urlStrBuf
														.append(".staticflickr.com/");
												urlStrBuf.append((String) rawPhoto
														.get("server"));
												urlStrBuf.append("/");
												urlStrBuf.append((String) rawPhoto
														.get("id"));
												urlStrBuf.append("_");
												urlStrBuf.append((String) rawPhoto
														.get("secret"));
												urlStrBuf.append(".jpg");

												// Each size inserts its letter before ".jpg": _t for
												// the thumbnail, _m small, _z medium, _b large and
												// _o original. String.replace changes every
												// occurrence, so this relies on ".jpg" appearing
												// only at the end.
												photo.setUrlForThumbnail(urlStrBuf
														.toString()
														.replace(".jpg", "_t.jpg"));
												photo.setUrlForSmall(urlStrBuf
														.toString()
														.replace(".jpg", "_m.jpg"));
												photo.setUrlForMedium(urlStrBuf
														.toString()
														.replace(".jpg", "_z.jpg"));
												photo.setUrlForLarge(urlStrBuf
														.toString()
														.replace(".jpg", "_b.jpg"));
												photo.setUrlForOriginal(urlStrBuf
														.toString()
														.replace(".jpg", "_o.jpg"));
											}

											photo.setTitle((String) rawPhoto
													.get("title"));

											photo.setId((String) rawPhoto.get("id"));

											flickrPhotoList.add(photo);
										}
									}

									// A new adapter replaces any earlier one.
									flickrPhotoListAdapter = new PhotoListAdapter(
											ShowPhotoActivity.this,
											flickrPhotoList,
											FLICKR_PHOTO_DESC_BG_COLOR,
											DataSourceType.FLICKR,
											show_photo_flickr_photo_list_lv);
									// Mirrors the pull-load decision above: more data is reported
									// when the page count is unknown or greater than 1.
									flickrPhotoListAdapter.setMoreDataAvailable(pageCount == null
											|| pageCount > 1);

									show_photo_flickr_photo_list_lv
											.setAdapter(flickrPhotoListAdapter);

									show_photo_flickr_photo_list_lv
											.setVisibility(View.VISIBLE);
									show_photo_flickr_photo_list_pb_ll
											.setVisibility(View.GONE);

									// On an online load the current time is stored in
									// year/month/day 24-hour format, and the first photo's small
									// URL is saved in the application object. An offline load
									// instead schedules an automatic refresh of this list.
									if (isOnlineAvailable) {
										SimpleDateFormat df = new SimpleDateFormat(
												"yyyy/MM/dd HH:mm:ss");
										String lastRefreshTime = df
												.format(new Date());

										if (lastRefreshTime != null) {
											((TSIApp) getApplicationContext())
													.setFlickrLastRefreshTime(lastRefreshTime);

											if (flickrPhotoList != null
													&& flickrPhotoList.size() != 0) {
												((TSIApp) getApplicationContext())
														.setFlickrNavHomeTriggerImageURL(flickrPhotoList
																.get(0)
																.getUrlForSmall());
											}

											show_photo_flickr_photo_list_lv
													.setRefreshTime(lastRefreshTime);
										}
									} else {
										autoRefresh(show_photo_flickr_photo_list_lv);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Exceptions, such as a ClassCastException when a field has an unexpected
					// type, are printed and dropped. If one is thrown before the progress bar is
					// hidden, the bar stays shown.
					e.printStackTrace();
				}
			}
		});

		// Every piece starts with '&', so the connector receives a run of query parameters rather
		// than a path: the interestingness method, 8 per page, page 1.
		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("&method=");
		paramsStrBuf.append("flickr.interestingness.getList");
		paramsStrBuf.append("&per_page=");
		paramsStrBuf.append(8);
		paramsStrBuf.append("&page=");
		paramsStrBuf.append("1");
		flickrConnector.execute(paramsStrBuf.toString());
	}

	/**
	 * The only init that can skip the request. When the static list already holds photos and this
	 * instance has already found its list view, it just shows the list. Otherwise it loads as the
	 * other sources do.
	 */
	private void initInstagramPhotoData(boolean isOnlineAvailable) {
		final LinearLayout show_photo_instagram_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_instagram_photo_list_pb_ll);

		if (instagramPhotoList != null && instagramPhotoList.size() != 0
				&& show_photo_instagram_photo_list_lv != null) {
			show_photo_instagram_photo_list_pb_ll.setVisibility(View.GONE);
			show_photo_instagram_photo_list_lv.setVisibility(View.VISIBLE);
		} else {
			show_photo_instagram_photo_list_pb_ll.setVisibility(View.VISIBLE);

			show_photo_instagram_photo_list_lv = (XListView) findViewById(R.id.show_photo_instagram_photo_list_lv);

			show_photo_instagram_photo_list_lv.setPullRefreshEnable(true);
			show_photo_instagram_photo_list_lv.setPullLoadEnable(true);

			show_photo_instagram_photo_list_lv
					.setXListViewListener(new ShowInstagramPhotoXListViewListener());

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			String lastRefreshTime = tsiApp.getInstagramLastRefreshTime();
			if (lastRefreshTime != null) {
				show_photo_instagram_photo_list_lv
						.setRefreshTime(lastRefreshTime);
			}

			InstagramConnector instagramConnector = new InstagramConnector(
					ShowPhotoActivity.this);
			instagramConnector.setOnlineAvailable(isOnlineAvailable);
			instagramConnector.setToRenderListener(new IInstagramToRenderListener() {
				@SuppressWarnings("unchecked")
				public void toRender(
						Map<String, Object> instagramDataSet) {
					if (instagramDataSet != null) {
						try {
							// The response code is unboxed from the meta map. A missing meta or
							// code throws, and the catch below abandons the whole response.
							int responseCode = (Integer) ((Map<String, Object>) instagramDataSet
									.get("meta")).get("code");

							// Only code 200 is rendered; any other code leaves the progress bar
							// shown.
							if (200 == responseCode) {
								List<Object> recordList = (List<Object>) instagramDataSet
										.get("data");
								if (recordList != null) {
									// Reused and cleared for the same reason as the Flickr list:
									// the static list outlives activity instances.
									if (instagramPhotoList == null) {
										instagramPhotoList = new ArrayList<Photo>();
									} else {
										instagramPhotoList.clear();
									}
									// Each record yields thumbnail, low and standard resolution
									// URLs, the caption text as title, the owner's name and
									// picture, and comment and like counts. Each group is read
									// only when its map is present.
									for (int i = 0; i < recordList.size(); i++) {
										Photo photo = new Photo();

										Map<String, Object> record = (Map<String, Object>) recordList
												.get(i);
										if (record != null) {
											Map<String, Object> images = (Map<String, Object>) record
													.get("images");
											if (images != null) {
												String thumbnail_url = (String) ((Map<String, Object>) images
														.get("thumbnail"))
														.get("url");
												String low_resolution_url = (String) ((Map<String, Object>) images
														.get("low_resolution"))
														.get("url");
												String standard_resolution_url = (String) ((Map<String, Object>) images
														.get("standard_resolution"))
														.get("url");

												photo.setUrlForThumbnail(thumbnail_url);
												photo.setUrlForSmall(low_resolution_url);
												photo.setUrlForMedium(standard_resolution_url);
											}

											Map<String, Object> caption = (Map<String, Object>) record
													.get("caption");
											if (caption != null) {
												photo.setTitle((String) caption
														.get("text"));
											}

											Map<String, Object> user = (Map<String, Object>) record
													.get("user");
											if (user != null) {
												photo.setOwnerName((String) user
														.get("username"));
												photo.setOwnerPhotoURL((String) user
														.get("profile_picture"));
											}

											Map<String, Object> comments = (Map<String, Object>) record
													.get("comments");
											if (comments != null) {
												photo.setCommentsCounter((Integer) comments
														.get("count"));
											}

											Map<String, Object> likes = (Map<String, Object>) record
													.get("likes");
											if (likes != null) {
												photo.setLikeCounter((Integer) likes
														.get("count"));
											}
										}

										// The add sits outside the null check, so a null record
										// still adds an empty Photo and list positions match
										// response positions.
										instagramPhotoList.add(photo);
									}

									// No setMoreDataAvailable call here, unlike the Flickr, 500px
									// and Reddit init code.
									instagramPhotoListAdapter = new PhotoListAdapter(
											ShowPhotoActivity.this,
											instagramPhotoList,
											INSTAGRAM_PHOTO_DESC_BG_COLOR,
											DataSourceType.INSTAGRAM,
											show_photo_instagram_photo_list_lv);
									show_photo_instagram_photo_list_lv
											.setAdapter(instagramPhotoListAdapter);
									show_photo_instagram_photo_list_lv
											.setVisibility(View.VISIBLE);
									show_photo_instagram_photo_list_pb_ll
											.setVisibility(View.GONE);

									if (isOnlineAvailable) {
										SimpleDateFormat df = new SimpleDateFormat(
												"yyyy/MM/dd HH:mm:ss");
										String lastRefreshTime = df
												.format(new Date());

										if (lastRefreshTime != null) {
											((TSIApp) getApplicationContext())
													.setInstagramLastRefreshTime(lastRefreshTime);

											if (instagramPhotoList != null
													&& instagramPhotoList
															.size() != 0) {
												((TSIApp) getApplicationContext())
														.setInstagramNavHomeTriggerImageURL(instagramPhotoList
																.get(0)
																.getUrlForSmall());
											}

											show_photo_instagram_photo_list_lv
													.setRefreshTime(lastRefreshTime);
										}
									} else {
										autoRefresh(show_photo_instagram_photo_list_lv);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Asks for 8 popular media items, the same count as load-more uses.
			instagramConnector.execute("media/popular?count=8");
		}
	}

	/**
	 * First 500px load, built like the Flickr one: progress bar, pull listener and stored refresh
	 * time, then page 1 with 8 photos at image size 3. The callback fills the static list and
	 * chooses between stamping the time and scheduling autoRefresh.
	 */
	private void initPX500PhotoData(boolean isOnlineAvailable) {
		final LinearLayout show_photo_px500_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_px500_photo_list_pb_ll);
		show_photo_px500_photo_list_pb_ll.setVisibility(View.VISIBLE);

		show_photo_px500_photo_list_lv = (XListView) findViewById(R.id.show_photo_px500_photo_list_lv);

		show_photo_px500_photo_list_lv.setPullRefreshEnable(true);
		show_photo_px500_photo_list_lv.setPullLoadEnable(true);

		show_photo_px500_photo_list_lv
				.setXListViewListener(new ShowPX500PhotoXListViewListener());

		TSIApp tsiApp = (TSIApp) getApplicationContext();
		String lastRefreshTime = tsiApp.getPX500LastRefreshTime();
		if (lastRefreshTime != null) {
			show_photo_px500_photo_list_lv.setRefreshTime(lastRefreshTime);
		}

		PX500Connector px500Connector = new PX500Connector(ShowPhotoActivity.this);
		px500Connector.setOnlineAvailable(isOnlineAvailable);
		px500Connector.setToRenderListener(new IPX500ToRenderListener() {
			@SuppressWarnings("unchecked")
			public void toRender(Map<String, Object> px500PhotoData) {
				if (px500PhotoData != null) {
					try {
						Integer total_pages = (Integer) px500PhotoData
								.get("total_pages");
						if (total_pages != null) {
							// A total of 1 page or fewer turns pull-to-load off. A missing total
							// leaves it on.
							if (total_pages <= 1) {
								// No more data available:
								show_photo_px500_photo_list_lv
										.setPullLoadEnable(false);
							}
						}

						List<Object> rawPhotoList = (List<Object>) px500PhotoData
								.get("photos");

						// The list is cleared even if the photos array turns out to be null. In
						// that case the old adapter stays, showing an empty list.
						if (px500PhotoList == null) {
							px500PhotoList = new ArrayList<Photo>();
						} else {
							px500PhotoList.clear();
						}

						if (rawPhotoList != null) {
							for (int i = 0; i < rawPhotoList.size(); i++) {
								Photo photo = new Photo();

								Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
										.get(i);
								if (rawPhoto != null) {
									// The id arrives as an Integer and is stored as its decimal
									// string.
									Integer id = (Integer) rawPhoto.get("id");
									if (id != null) {
										photo.setId(id.toString());
									}

									photo.setTitle((String) rawPhoto
											.get("name"));

									photo.setDesc((String) rawPhoto
											.get("description"));

									String url = (String) rawPhoto
											.get("image_url");
									// The requested image is size 3, so its URL ends in "/3.jpg",
									// and that one is used as the medium image. Swapping in 1, 2
									// and 4 gives the thumbnail, small and large variants; for
									// example ".../3.jpg" becomes ".../1.jpg" for the thumbnail.
									if (url != null) {
										photo.setUrlForMedium(url);
										photo.setUrlForThumbnail(url.replace(
												"/3.jpg", "/1.jpg"));
										photo.setUrlForSmall(url.replace(
												"/3.jpg", "/2.jpg"));
										photo.setUrlForLarge(url.replace(
												"/3.jpg", "/4.jpg"));
									}

									Map<String, Object> user = (Map<String, Object>) rawPhoto
											.get("user");
									if (user != null) {
										photo.setOwnerName((String) user
												.get("username"));
										photo.setOwnerPhotoURL((String) user
												.get("userpic_url"));
									}

									// Votes are stored as the like counter. Both counters are set
									// only when present.
									Integer votes_count = (Integer) rawPhoto
											.get("votes_count");
									if (votes_count != null) {
										photo.setLikeCounter(votes_count);
									}

									Integer comments_count = (Integer) rawPhoto
											.get("comments_count");
									if (comments_count != null) {
										photo.setCommentsCounter(comments_count);
									}
								}

								// Added even when the entry was null, which keeps positions
								// aligned with the response.
								px500PhotoList.add(photo);
							}

							px500PhotoListAdapter = new PhotoListAdapter(
									ShowPhotoActivity.this, px500PhotoList,
									PX500_PHOTO_DESC_BG_COLOR,
									DataSourceType.PX500,
									show_photo_px500_photo_list_lv);
							// Reports more data when the total is unknown or above 1, matching the
							// pull-load setting above.
							px500PhotoListAdapter.setMoreDataAvailable(total_pages == null
									|| total_pages > 1);

							show_photo_px500_photo_list_lv
									.setAdapter(px500PhotoListAdapter);

							show_photo_px500_photo_list_lv
									.setVisibility(View.VISIBLE);
							show_photo_px500_photo_list_pb_ll
									.setVisibility(View.GONE);

							if (isOnlineAvailable) {
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss");
								String lastRefreshTime = df.format(new Date());

								if (lastRefreshTime != null) {
									((TSIApp) getApplicationContext())
											.setPX500LastRefreshTime(lastRefreshTime);

									if (px500PhotoList != null
											&& px500PhotoList.size() != 0) {
										((TSIApp) getApplicationContext())
												.setPX500NavHomeTriggerImageURL(px500PhotoList
														.get(0)
														.getUrlForSmall());
									}

									show_photo_px500_photo_list_lv
											.setRefreshTime(lastRefreshTime);
								}
							} else {
								autoRefresh(show_photo_px500_photo_list_lv);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Query: popular feature, page 1, 8 results per page and image size 3. The same size is
		// what the "/3.jpg" replacement above relies on.
		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("photos?feature=popular&page=1");
		paramsStrBuf.append("&rpp=8");
		paramsStrBuf.append("&image_size=3");
		px500Connector.execute(paramsStrBuf.toString());
	}

	/**
	 * First Imgur load of gallery page 0. The callback renders only when status is 200 and success
	 * is true; otherwise the progress bar stays shown.
	 */
	private void initImgurPhotoData(boolean isOnlineAvailable) {
		final LinearLayout show_photo_imgur_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_imgur_photo_list_pb_ll);
		show_photo_imgur_photo_list_pb_ll.setVisibility(View.VISIBLE);

		show_photo_imgur_photo_list_lv = (XListView) findViewById(R.id.show_photo_imgur_photo_list_lv);

		show_photo_imgur_photo_list_lv.setPullRefreshEnable(true);
		show_photo_imgur_photo_list_lv.setPullLoadEnable(true);

		show_photo_imgur_photo_list_lv
				.setXListViewListener(new ShowImgurPhotoXListViewListener());

		TSIApp tsiApp = (TSIApp) getApplicationContext();
		String lastRefreshTime = tsiApp.getImgurLastRefreshTime();
		if (lastRefreshTime != null) {
			show_photo_imgur_photo_list_lv.setRefreshTime(lastRefreshTime);
		}

		ImgurConnector imgurConnector = new ImgurConnector(ShowPhotoActivity.this);
		imgurConnector.setOnlineAvailable(isOnlineAvailable);
		imgurConnector.setToRenderListener(new IImgurToRenderListener() {
			public void toRender(Map<String, Object> imgurPhotoData) {
				try {
					if (imgurPhotoData != null) {
						Integer status = (Integer) imgurPhotoData
								.get("status");
						Boolean success = (Boolean) imgurPhotoData
								.get("success");
						// Both values are boxed and may be missing. The null checks come first, so
						// a missing one skips rendering instead of throwing.
						if (status != null && 200 == status
								&& success != null && success) {
							// Cleared before the data array is checked, so a success with no data
							// leaves the old adapter showing an empty list.
							if (imgurPhotoList == null) {
								imgurPhotoList = new ArrayList<Photo>();
							} else {
								imgurPhotoList.clear();
							}

							@SuppressWarnings("unchecked")
							List<Object> rawPhotoList = (List<Object>) imgurPhotoData
									.get("data");
							if (rawPhotoList != null) {
								for (int i = 0; i < rawPhotoList.size(); i++) {
									Photo photo = new Photo();

									@SuppressWarnings("unchecked")
									Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
											.get(i);
									if (rawPhoto != null) {
										String cover = (String) rawPhoto
												.get("cover");
										// When a cover is present, it becomes the id, so the image
										// URLs point at that cover. Otherwise the item's own id is
										// used.
										if (cover != null) {
											photo.setId(cover);
										} else {
											photo.setId((String) rawPhoto
													.get("id"));
										}

										photo.setTitle((String) rawPhoto
												.get("title"));

										Integer likeCounter = (Integer) rawPhoto
												.get("ups");
										if (likeCounter != null) {
											photo.setLikeCounter(likeCounter);
										}

										Integer dislikeCounter = (Integer) rawPhoto
												.get("downs");
										if (dislikeCounter != null) {
											photo.setDislikeCounter(dislikeCounter);
										}

										// The owner name is set only when account_url is a String,
										// so any other JSON value found there is ignored.
										Object account_url = rawPhoto
												.get("account_url");
										if (account_url != null
												&& account_url instanceof String) {
											photo.setOwnerName((String) account_url);
										}

										String type = (String) rawPhoto
												.get("type");
										if (type != null) {
											// A MIME type such as "image/png" loses its first six
											// characters, "image/", which leaves the extension
											// "png". When the type is missing, "jpg" is used.
											type = type.substring(6);
										} else {
											type = "jpg";
										}

										// Each size appends a letter and the extension to the
										// image host and id: "l." for medium, "m." for small and
										// "h." for large. For example, id abc with type png gives
										// abcl.png for medium.
										StringBuffer imageURLBaseStrBuf = new StringBuffer();
										imageURLBaseStrBuf
												.append("http://i.imgur.com/");
										imageURLBaseStrBuf.append(photo.getId());

										StringBuffer imageURLForMediumStrBuf = new StringBuffer();
										imageURLForMediumStrBuf
												.append(imageURLBaseStrBuf);
										imageURLForMediumStrBuf.append("l.");
										imageURLForMediumStrBuf.append(type);
										photo.setUrlForMedium(imageURLForMediumStrBuf
												.toString());

										StringBuffer imageURLForSmallStrBuf = new StringBuffer();
										imageURLForSmallStrBuf
												.append(imageURLBaseStrBuf);
										imageURLForSmallStrBuf.append("m.");
										imageURLForSmallStrBuf.append(type);
										photo.setUrlForSmall(imageURLForSmallStrBuf
												.toString());

										StringBuffer imageURLForLargeStrBuf = new StringBuffer();
										imageURLForLargeStrBuf
												.append(imageURLBaseStrBuf);
										imageURLForLargeStrBuf.append("h.");
										imageURLForLargeStrBuf.append(type);
										photo.setUrlForLarge(imageURLForLargeStrBuf
												.toString());
									}

									// Added outside the null check, as with the other sources.
									imgurPhotoList.add(photo);
								}

								// No setMoreDataAvailable call here, and pull-to-load stays on for
								// Imgur.
								imgurPhotoListAdapter = new PhotoListAdapter(
										ShowPhotoActivity.this, imgurPhotoList,
										IMGUR_PHOTO_DESC_BG_COLOR,
										DataSourceType.IMGUR,
										show_photo_imgur_photo_list_lv);

								show_photo_imgur_photo_list_lv
										.setAdapter(imgurPhotoListAdapter);

								show_photo_imgur_photo_list_lv
										.setVisibility(View.VISIBLE);
								show_photo_imgur_photo_list_pb_ll
										.setVisibility(View.GONE);

								if (isOnlineAvailable) {
									SimpleDateFormat df = new SimpleDateFormat(
											"yyyy/MM/dd HH:mm:ss");
									String lastRefreshTime = df
											.format(new Date());

									if (lastRefreshTime != null) {
										((TSIApp) getApplicationContext())
												.setImgurLastRefreshTime(lastRefreshTime);

										if (imgurPhotoList != null
												&& imgurPhotoList.size() != 0) {
											((TSIApp) getApplicationContext())
													.setImgurNavHomeTriggerImageURL(imgurPhotoList
															.get(0)
															.getUrlForSmall());
										}

										show_photo_imgur_photo_list_lv
												.setRefreshTime(lastRefreshTime);
									}
								} else {
									autoRefresh(show_photo_imgur_photo_list_lv);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Page numbers in this path start at 0, which is why the Imgur listener's index also
		// starts at 0.
		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("gallery/hot/viral/0.json");
		imgurConnector.execute(paramsStrBuf.toString());
	}

	/**
	 * First Reddit load of 8 posts from the pics listing. The response's "after" cursor is saved
	 * for load-more, and a null cursor turns pull-to-load off.
	 */
	private void initRedditPhotoData(boolean isOnlineAvailable) {
		final LinearLayout show_photo_reddit_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_reddit_photo_list_pb_ll);
		show_photo_reddit_photo_list_pb_ll.setVisibility(View.VISIBLE);

		show_photo_reddit_photo_list_lv = (XListView) findViewById(R.id.show_photo_reddit_photo_list_lv);

		show_photo_reddit_photo_list_lv.setPullRefreshEnable(true);
		show_photo_reddit_photo_list_lv.setPullLoadEnable(true);

		show_photo_reddit_photo_list_lv
				.setXListViewListener(new ShowRedditPhotoXListViewListener());

		TSIApp tsiApp = (TSIApp) getApplicationContext();
		String lastRefreshTime = tsiApp.getRedditLastRefreshTime();
		if (lastRefreshTime != null) {
			show_photo_reddit_photo_list_lv.setRefreshTime(lastRefreshTime);
		}

		RedditConnector redditConnector = new RedditConnector(
				ShowPhotoActivity.this);
		redditConnector.setOnlineAvailable(isOnlineAvailable);
		redditConnector.setToRenderListener(new IRedditToRenderListener() {
			@SuppressWarnings("unchecked")
			public void toRender(Map<String, Object> redditDataSet) {
				if (redditDataSet != null) {
					try {
						// Cleared before the data map is checked, for the same reason as the other
						// static lists.
						if (redditPhotoList == null) {
							redditPhotoList = new ArrayList<Photo>();
						} else {
							redditPhotoList.clear();
						}

						Map<String, Object> dataMap = (Map<String, Object>) redditDataSet
								.get("data");
						if (dataMap != null) {
							String after = (String) dataMap.get("after");
							// A non-null cursor is stored in the shared field for load-more to
							// send. A null cursor means the listing has ended.
							if (after != null) {
								reddit_after = after;
							} else {
								// No more data available:
								show_photo_reddit_photo_list_lv
										.setPullLoadEnable(false);
							}

							List<Object> children = (List<Object>) dataMap
									.get("children");

							if (children != null) {
								for (int i = 0; i < children.size(); i++) {
									Photo photo = new Photo();

									if (children != null) {
										Map<String, Object> child = (Map<String, Object>) children
												.get(i);
										if (child != null) {
											Map<String, Object> item = (Map<String, Object>) child
													.get("data");
											if (item != null) {
												photo.setTitle((String) item
														.get("title"));

												String thumbnail = (String) item
														.get("thumbnail");
												// A thumbnail of "default" is not used as the small
												// image. equalsIgnoreCase(null) is false, so a
												// missing thumbnail passes through and sets null.
												if (!"default"
														.equalsIgnoreCase(thumbnail)) {
													photo.setUrlForSmall(thumbnail);
												}

												String url = (String) item
														.get("url");

												// Picks the medium image. An album link not ending
												// in .jpg falls back to the small thumbnail. Any
												// other imgur link not ending in .jpg gets the i.
												// host prefix and ".jpg" appended, so a path abc
												// becomes abc.jpg on the i. host. Every other URL is
												// used as is.
												if (-1 != url
														.indexOf("imgur.com/a")
														&& !url.endsWith(".jpg")) {
													// at present, not support
													// gallery:
													photo.setUrlForMedium(photo
															.getUrlForSmall());
												} else if (-1 != url
														.indexOf("imgur.com")
														&& !url.endsWith(".jpg")) {
													photo.setUrlForMedium(url
															.replace(
																	"imgur.com",
																	"i.imgur.com")
															+ ".jpg");
												} else {
													photo.setUrlForMedium(url);
												}

												photo.setOwnerName((String) item
														.get("author"));

												Integer commentsCounter = (Integer) item
														.get("num_comments");
												if (commentsCounter != null) {
													photo.setCommentsCounter(commentsCounter);
												}

												Integer likeCounter = (Integer) item
														.get("ups");
												if (likeCounter != null) {
													photo.setLikeCounter(likeCounter);
												}

												Integer dislikeCounter = (Integer) item
														.get("downs");
												if (dislikeCounter != null) {
													photo.setDislikeCounter(dislikeCounter);
												}
											}
										}
									}

									// Added whether or not the child or its data was null.
									redditPhotoList.add(photo);
								}

								redditPhotoListAdapter = new PhotoListAdapter(
										ShowPhotoActivity.this,
										redditPhotoList,
										REDDIT_PHOTO_DESC_BG_COLOR,
										DataSourceType.REDDIT,
										show_photo_reddit_photo_list_lv);
								// Matches the pull-load choice made above: more data only when a
								// cursor came back.
								redditPhotoListAdapter.setMoreDataAvailable(after != null);
								show_photo_reddit_photo_list_lv
										.setAdapter(redditPhotoListAdapter);
								show_photo_reddit_photo_list_lv
										.setVisibility(View.VISIBLE);
								show_photo_reddit_photo_list_pb_ll
										.setVisibility(View.GONE);

								if (isOnlineAvailable) {
									SimpleDateFormat df = new SimpleDateFormat(
											"yyyy/MM/dd HH:mm:ss");
									String lastRefreshTime = df
											.format(new Date());

									if (lastRefreshTime != null) {
										((TSIApp) getApplicationContext())
												.setRedditLastRefreshTime(lastRefreshTime);

										if (redditPhotoList != null
												&& redditPhotoList.size() != 0) {
											((TSIApp) getApplicationContext())
													.setRedditNavHomeTriggerImageURL(redditPhotoList
															.get(0)
															.getUrlForSmall());
										}

										show_photo_reddit_photo_list_lv
												.setRefreshTime(lastRefreshTime);
									}
								} else {
									// An offline load schedules the automatic refresh, which ends
									// in the Reddit listener's onRefresh.
									autoRefresh(show_photo_reddit_photo_list_lv);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The limit of 8 is also used by load-more and refresh.
		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("r/pics.json?limit=8");
		redditConnector.execute(paramsStrBuf.toString());
	}

	/**
	 * First Facebook load. It asks for the user's albums, and loadFacebookAlbumData then reads
	 * their photos one album at a time. startInitFacebookPhotoData calls this only after checking
	 * that a token exists.
	 */
	private void initFacebookPhotoData(boolean isOnlineAvailable) {
		TSIApp tsiApp = (TSIApp) getApplicationContext();
		final String facebookAccessToken = tsiApp.getFacebookAccessToken();
		final LinearLayout show_photo_facebook_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_facebook_photo_list_pb_ll);
		show_photo_facebook_photo_list_pb_ll.setVisibility(View.VISIBLE);

		// The pull listener is replaced here, so its batch index starts again at -1.
		show_photo_facebook_photo_list_lv = (XListView) findViewById(R.id.show_photo_facebook_photo_list_lv);
		show_photo_facebook_photo_list_lv.setPullRefreshEnable(true);
		show_photo_facebook_photo_list_lv.setPullLoadEnable(true);
		show_photo_facebook_photo_list_lv
				.setXListViewListener(new ShowFacebookPhotoXListViewListener());

		String lastRefreshTime = tsiApp.getFacebookLastRefreshTime();
		if (lastRefreshTime != null) {
			show_photo_facebook_photo_list_lv.setRefreshTime(lastRefreshTime);
		}

		FacebookConnector facebookConnector = new FacebookConnector(
				ShowPhotoActivity.this);
		facebookConnector.setOnlineAvailable(isOnlineAvailable);
		facebookConnector.setToRenderListener(new IFacebookToRenderListener() {
			public void toRender(Map<String, Object> facebookAlbumData) {
				if (facebookAlbumData != null) {
					try {
						if (facebookPhotoList == null) {
							facebookPhotoList = new ArrayList<Photo>();
						} else {
							facebookPhotoList.clear();
						}

						List<Object> albumList = (List<Object>) facebookAlbumData
								.get("data");
						// A missing or empty album list renders nothing and leaves the progress
						// bar shown.
						if (albumList != null && albumList.size() != 0) {
							// Reset so the chain below starts at album 0, because
							// loadFacebookAlbumData increments before indexing.
							facebookOffset = -1;

							loadFacebookAlbumData(albumList, isOnlineAvailable,
									facebookAccessToken);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		StringBuffer paramsStrBuf = new StringBuffer();
		paramsStrBuf.append("me/albums");
		paramsStrBuf.append("?access_token=");
		paramsStrBuf.append(facebookAccessToken);
		facebookConnector.execute(paramsStrBuf.toString());
	}

	/**
	 * Reads one album's photos per call. The next call is made from inside the response callback,
	 * so albums are fetched one after another, never at the same time. The chain stops once 5 or
	 * more photos are gathered or the albums run out. For example, albums with 2, 1 and 4 photos
	 * give totals of 2, 3 and then 7, and the list is shown after the third.
	 */
	@SuppressWarnings("unchecked")
	private void loadFacebookAlbumData(final List<Object> albumList,
			final boolean isOnlineAvailable, final String facebookAccessToken) {
		// Moves to the next album before reading it. facebookOffset always names the album whose
		// response is awaited.
		facebookOffset++;

		final Map<String, Object> album = (Map<String, Object>) albumList
				.get(facebookOffset);
		FacebookConnector albumPhotosConnector = new FacebookConnector(
				ShowPhotoActivity.this);
		albumPhotosConnector.setOnlineAvailable(isOnlineAvailable);
		albumPhotosConnector.setToRenderListener(new IFacebookToRenderListener() {
			public void toRender(Map<String, Object> facebookPhotoData) {
				try {
					if (facebookPhotoData != null) {
						List<Object> rawPhotoList = (List<Object>) facebookPhotoData
								.get("data");
						if (rawPhotoList != null) {
							for (int i = 0; i < rawPhotoList.size(); i++) {
								Photo photo = new Photo();

								Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
										.get(i);
								if (rawPhoto != null) {
									String source = (String) rawPhoto
											.get("source");
									if (source != null) {
										// Keeps the file name after the last slash, for example
										// abc_n.jpg. With no slash, lastIndexOf returns -1 and the
										// whole string is kept. The large, medium and small URLs
										// reuse the name under three fixed size paths.
										int offsetOfLastSlash = source
												.lastIndexOf("/");
										String fileName = source
												.substring(offsetOfLastSlash + 1);

										photo.setUrlForOriginal(source);
										photo.setUrlForLarge("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s2048x2048/"
												+ fileName);
										photo.setUrlForMedium("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s600x600/"
												+ fileName);
										photo.setUrlForSmall("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s320x320/"
												+ fileName);
									}

									photo.setUrlForThumbnail((String) rawPhoto
											.get("picture"));
									photo.setTitle((String) rawPhoto
											.get("name"));
									photo.setId((String) rawPhoto.get("id"));

									// The album's name serves as the owner name. The owner picture
									// is the Graph picture of the album's cover photo, with the
									// token appended.
									photo.setOwnerName((String) album
											.get("name"));

									StringBuffer ownerPhotoURLStrBuf = new StringBuffer();
									ownerPhotoURLStrBuf
											.append("https://graph.facebook.com/");
									ownerPhotoURLStrBuf
											.append((String) album
													.get("cover_photo"));
									ownerPhotoURLStrBuf
											.append("/picture?access_token=");
									ownerPhotoURLStrBuf
											.append(facebookAccessToken);
									photo.setOwnerPhotoURL(ownerPhotoURLStrBuf
											.toString());
								}

								// Photos from every album in the chain go straight into the shared
								// static list.
								facebookPhotoList.add(photo);
							}

							// Chains to the next album while fewer than 5 photos are held and at
							// least one album remains.
							if (facebookPhotoList.size() < 5
									&& facebookOffset + 1 < albumList.size()) {
								loadFacebookAlbumData(albumList,
										isOnlineAvailable, facebookAccessToken);
							} else {
								facebookPhotoListAdapter = new PhotoListAdapter(
										ShowPhotoActivity.this,
										facebookPhotoList,
										FACEBOOK_PHOTO_DESC_BG_COLOR,
										DataSourceType.FACEBOOK,
										show_photo_facebook_photo_list_lv);
								// offset + 1 equal to the album count means the last album has
								// been read. For example, offset 2 with 3 albums reports no more
								// data.
								if (facebookOffset + 1 >= albumList.size()) {
									facebookPhotoListAdapter
											.setMoreDataAvailable(false);
								} else {
									facebookPhotoListAdapter
											.setMoreDataAvailable(true);
								}
								show_photo_facebook_photo_list_lv
										.setAdapter(facebookPhotoListAdapter);
								show_photo_facebook_photo_list_lv
										.setVisibility(View.VISIBLE);
								// Looked up again here because this method has no reference to the
								// progress bar found in initFacebookPhotoData.
								LinearLayout show_photo_facebook_photo_list_pb_ll = (LinearLayout) findViewById(R.id.show_photo_facebook_photo_list_pb_ll);
								show_photo_facebook_photo_list_pb_ll
										.setVisibility(View.GONE);
								if (isOnlineAvailable) {
									SimpleDateFormat df = new SimpleDateFormat(
											"yyyy/MM/dd HH:mm:ss");
									String lastRefreshTime = df
											.format(new Date());

									if (lastRefreshTime != null) {
										TSIApp tsiApp = (TSIApp) getApplicationContext();
										tsiApp.setFacebookLastRefreshTime(lastRefreshTime);

										if (facebookPhotoList != null
												&& facebookPhotoList.size() != 0) {
											tsiApp.setFacebookNavHomeTriggerImageURL(facebookPhotoList
													.get(0).getUrlForSmall());
										}
										show_photo_facebook_photo_list_lv
												.setRefreshTime(lastRefreshTime);
									}
								} else {
									autoRefresh(show_photo_facebook_photo_list_lv);
								}
							}

							// Checked after either branch. In the chaining branch the condition
							// above has already shown that albums remain, so this is false there.
							if (facebookOffset + 1 >= albumList.size()) {
								// No more data available:
								show_photo_facebook_photo_list_lv
										.setPullLoadEnable(false);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Request path: the album id, then /photos, then the token parameter.
		StringBuffer albumParamsStrBuf = new StringBuffer();
		albumParamsStrBuf.append(album.get("id"));
		albumParamsStrBuf.append("/photos");
		albumParamsStrBuf.append("?access_token=");
		albumParamsStrBuf.append(facebookAccessToken);

		albumPhotosConnector.execute(albumParamsStrBuf.toString());
	}

	/**
	 * Sets the flag before loading, so the load runs once per instance. When a refresh time is
	 * already stored, the load passes false to the connector and is later followed by an auto
	 * refresh; on the very first run it passes true and stamps the time.
	 */
	private void startInitFlickrPhotoData() {
		if (!isFlickrPhotoDataInitStarted) {
			isFlickrPhotoDataInitStarted = true;

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			if (tsiApp.getFlickrLastRefreshTime() != null) {
				initFlickrPhotoData(false);
			} else {
				initFlickrPhotoData(true);
			}
		}
	}

	private void startInitInstagramPhotoData() {
		if (!isInstagramPhotoDataInitStarted) {
			isInstagramPhotoDataInitStarted = true;

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			if (tsiApp.getInstagramLastRefreshTime() != null) {
				initInstagramPhotoData(false);
			} else {
				initInstagramPhotoData(true);
			}
		}
	}

	private void startInitPX500PhotoData() {
		if (!isPX500PhotoDataInitStarted) {
			isPX500PhotoDataInitStarted = true;

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			if (tsiApp.getPX500LastRefreshTime() != null) {
				initPX500PhotoData(false);
			} else {
				initPX500PhotoData(true);
			}
		}
	}

	/**
	 * Public, unlike the Flickr, Instagram, 500px and Reddit start methods; its guard works the
	 * same way.
	 */
	public void startInitImgurPhotoData() {
		if (!isImgurPhotoDataInitStarted) {
			isImgurPhotoDataInitStarted = true;

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			if (tsiApp.getImgurLastRefreshTime() != null) {
				initImgurPhotoData(false);
			} else {
				initImgurPhotoData(true);
			}
		}
	}

	private void startInitRedditPhotoData() {
		if (!isRedditPhotoDataInitStarted) {
			isRedditPhotoDataInitStarted = true;

			TSIApp tsiApp = (TSIApp) getApplicationContext();
			if (tsiApp.getRedditLastRefreshTime() != null) {
				initRedditPhotoData(false);
			} else {
				initRedditPhotoData(true);
			}
		}
	}

	/**
	 * The flag is set only when a token exists. A tab visit before sign-in therefore leaves it
	 * false, and a later call can still start the load.
	 */
	public void startInitFacebookPhotoData() {
		if (!isFacebookPhotoDataInitStarted) {
			TSIApp tsiApp = (TSIApp) getApplicationContext();
			String facebookAccessToken = tsiApp.getFacebookAccessToken();
			// The token must be present before the load, because initFacebookPhotoData puts it
			// into every request.
			if (facebookAccessToken != null) {
				isFacebookPhotoDataInitStarted = true;

				if (tsiApp.getFacebookLastRefreshTime() != null) {
					initFacebookPhotoData(false);
				} else {
					initFacebookPhotoData(true);
				}
			}
		}
	}

	/**
	 * Sizes every pane to one screen width and the screen height minus 48 dp. For example, 1920 px
	 * tall at density 3.0 gives 1920 − 144 = 1776 px. One LayoutParams object is shared by all
	 * seven containers.
	 */
	private void initPhotoData() {
		// To adjust size of container dynamically:
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				displayMetrics.widthPixels, (int) (displayMetrics.heightPixels - 48
						* displayMetrics.density));

		LinearLayout show_photo_flickr_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_flickr_photo_container_ll);
		show_photo_flickr_photo_container_ll.setLayoutParams(layoutParams);

		LinearLayout show_photo_instagram_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_instagram_photo_container_ll);
		show_photo_instagram_photo_container_ll.setLayoutParams(layoutParams);
		LinearLayout show_photo_px500_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_px500_photo_container_ll);
		show_photo_px500_photo_container_ll.setLayoutParams(layoutParams);
		LinearLayout show_photo_imgur_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_imgur_photo_container_ll);
		show_photo_imgur_photo_container_ll.setLayoutParams(layoutParams);
		LinearLayout show_photo_reddit_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_reddit_photo_container_ll);
		show_photo_reddit_photo_container_ll.setLayoutParams(layoutParams);

		LinearLayout show_photo_facebook_photo_container_ll = (LinearLayout) findViewById(R.id.show_photo_facebook_photo_container_ll);
		show_photo_facebook_photo_container_ll.setLayoutParams(layoutParams);
		// The Facebook access container gets the same size, so the sign-in fragment fills the
		// Facebook pane.
		LinearLayout show_photo_facebook_access_container_ll = (LinearLayout) findViewById(R.id.show_photo_facebook_access_container_ll);
		show_photo_facebook_access_container_ll.setLayoutParams(layoutParams);

		// Trigger a click to start data initiation of corresponding data source:
		switch (dataSourceType) {
		// Clicks the tab instead of calling startInit directly, so the underline, the scroll to
		// the pane and the load all happen through the same handler a user would trigger.
		case DataSourceType.FLICKR:
			RelativeLayout show_photo_tab_bar_flickr_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_flickr_trigger_rl);
			show_photo_tab_bar_flickr_trigger_rl.performClick();
			break;
		case DataSourceType.INSTAGRAM:
			RelativeLayout show_photo_tab_bar_instagram_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_instagram_trigger_rl);
			show_photo_tab_bar_instagram_trigger_rl.performClick();
			break;
		case DataSourceType.PX500:
			RelativeLayout show_photo_tab_bar_px500_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_px500_trigger_rl);
			show_photo_tab_bar_px500_trigger_rl.performClick();
			break;
		case DataSourceType.IMGUR:
			RelativeLayout show_photo_tab_bar_imgur_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_imgur_trigger_rl);
			show_photo_tab_bar_imgur_trigger_rl.performClick();
			break;
		case DataSourceType.REDDIT:
			RelativeLayout show_photo_tab_bar_reddit_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_reddit_trigger_rl);
			show_photo_tab_bar_reddit_trigger_rl.performClick();
			break;
		case DataSourceType.FACEBOOK:
			RelativeLayout show_photo_tab_bar_facebook_trigger_rl = (RelativeLayout) findViewById(R.id.show_photo_tab_bar_facebook_trigger_rl);
			show_photo_tab_bar_facebook_trigger_rl.performClick();
			break;
		// An unmatched type loads Flickr data only; it selects no underline and does not scroll.
		default:
			// Unknown type: only start loading Flickr data:
			startInitFlickrPhotoData();
		}
	}

	/**
	 * Schedules one refresh of the given list view on a background thread. After the first delay
	 * it posts startRefresh when the shared flag shows no refresh running. Otherwise it rechecks
	 * up to three times, 60 s apart, and drops the attempt if the flag never clears. For example,
	 * if the flag is false at 60 s and true at 120 s, the refresh is posted at 120 s.
	 */
	private void autoRefresh(final XListView xListView) {
		Thread autoRefreshThread = new Thread(new Runnable() {
			public void run() {
				// SystemClock.sleep ignores interrupts, so the thread always waits out the full
				// delay.
				SystemClock.sleep(AUTO_REFRESH_DELAY_MILLIS);
				if (!isAutoRefreshTaskAvailable) {
					for (int i = 0; i < AUTO_REFRESH_MAX_RETRY_COUNT; i++) {
						SystemClock.sleep(AUTO_REFRESH_RETRY_DELAY_MILLIS);
						if (isAutoRefreshTaskAvailable) {
							// startRefresh is posted through the handler so the list view is
							// touched on the thread that created the activity, not on this worker.
							handler.post(new Runnable() {
								public void run() {
									xListView.startRefresh();
								}
							});
							break;
						}
					}
				} else {
					handler.post(new Runnable() {
						public void run() {
							xListView.startRefresh();
						}
					});
				}
			}
		});
		// Minimum priority keeps this mostly sleeping thread from competing with the UI thread.
		autoRefreshThread.setPriority(Thread.MIN_PRIORITY);
		autoRefreshThread.start();
	}

	/**
	 * Pull listener for the Flickr list. Its index counts the pages now shown, starting at 1
	 * because init loads page 1. The two busy flags keep a refresh and a load-more from
	 * overlapping.
	 */
	private class ShowFlickrPhotoXListViewListener implements
			XListView.IXListViewListener {
		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		/**
		 * False while a load-more request is out; onRefresh also refuses to start while it is
		 * false.
		 */
		private boolean isLoadMoreAvailable = true;

		/**
		 * False while a refresh chain is running.
		 */
		private boolean isRefreshAvailable = true;

		/**
		 * Number of Flickr pages now in the list. Load-more advances it, and refresh reloads pages
		 * 1 through this number.
		 */
		private int index = 1;

		/**
		 * Reloads pages 1 to index in sequence, gathering every photo into the fresh list. Each
		 * callback either asks for the next page or, once the last one arrives, swaps the whole
		 * list in. For example, index 3 fetches pages 1, 2 and 3 and then shows 24 photos, which
		 * keeps the list as long as before.
		 */
		private void refreshFlickrData(final List<Photo> flickrPhotoListRefreshed,
				final int refreshFlickrIndex) {
			if (flickrPhotoListRefreshed != null) {
				FlickrConnector flickrConnector = new FlickrConnector(
						ShowPhotoActivity.this);
				flickrConnector.setOnlineAvailable(isOnlineAvailable);
				flickrConnector.setToRenderListener(new IFlickrToRenderListener() {
					public void toRender(Map<String, Object> flickrPhotoData) {
						try {
							if (flickrPhotoData != null) {
								String stat = (String) flickrPhotoData
										.get("stat");

								if ("ok".equalsIgnoreCase(stat)) {
									Map<String, Object> photos = (Map<String, Object>) flickrPhotoData
											.get("photos");

									if (photos != null) {
										List<Object> rawPhotoList = (List<Object>) photos
												.get("photo");

										// A null photo array ends the chain with no swap, and the
										// refresh flags are not reset here.
										if (rawPhotoList != null) {
											for (int i = 0; i < rawPhotoList
													.size(); i++) {
												Photo photo = new Photo();

												Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
														.get(i);
												if (rawPhoto != null) {
													Integer farm = (Integer) rawPhoto
															.get("farm");
													if (farm != null) {
														StringBuffer urlStrBuf = new StringBuffer();
														urlStrBuf
																.append("http://farm");
														urlStrBuf
																.append(farm.intValue());
														urlStrBuf
																.append(".staticflickr.com/");
														urlStrBuf
																.append((String) rawPhoto
																		.get("server"));
														urlStrBuf.append("/");
														urlStrBuf
																.append((String) rawPhoto
																		.get("id"));
														urlStrBuf.append("_");
														urlStrBuf
																.append((String) rawPhoto
																		.get("secret"));
														urlStrBuf
																.append(".jpg");

														photo
																.setUrlForThumbnail(urlStrBuf
																		.toString()
																		.replace(
																				".jpg",
																				"_t.jpg"));
														photo
																.setUrlForSmall(urlStrBuf
																		.toString()
																		.replace(
																				".jpg",
																				"_m.jpg"));
														photo
																.setUrlForMedium(urlStrBuf
																		.toString()
																		.replace(
																				".jpg",
																				"_z.jpg"));
														photo
																.setUrlForLarge(urlStrBuf
																		.toString()
																		.replace(
																				".jpg",
																				"_b.jpg"));
														photo
																.setUrlForOriginal(urlStrBuf
																		.toString()
																		.replace(
																				".jpg",
																				"_o.jpg"));
													}

													photo
															.setTitle((String) rawPhoto
																	.get("title"));

													photo
															.setId((String) rawPhoto
																	.get("id"));

													flickrPhotoListRefreshed
															.add(photo);
												}
											}
											// Clears and refills the static list in place, keeping
											// the same object the adapter was given, then notifies
											// the adapter.
											if (refreshFlickrIndex >= index) {
												flickrPhotoList.clear();
												flickrPhotoList
														.addAll(flickrPhotoListRefreshed);
												flickrPhotoListAdapter
														.notifyDataSetChanged();
												show_photo_flickr_photo_list_lv
														.stopRefresh();
												// Reopens pull refresh for this list and for any
												// pending auto refresh.
												isRefreshAvailable = true;
												isAutoRefreshTaskAvailable = true;
												SimpleDateFormat df = new SimpleDateFormat(
														"yyyy/MM/dd HH:mm:ss");
												String lastRefreshTime = df
														.format(new Date());
												if (lastRefreshTime != null) {
													((TSIApp) getApplicationContext())
															.setFlickrLastRefreshTime(lastRefreshTime);

													if (flickrPhotoList != null
															&& flickrPhotoList
																	.size() != 0) {
														((TSIApp) getApplicationContext())
																.setFlickrNavHomeTriggerImageURL(flickrPhotoList
																		.get(0)
																		.getUrlForSmall());
													}

													show_photo_flickr_photo_list_lv
															.setRefreshTime(lastRefreshTime);
												}
											} else {
												// Still short of index, so the next page is
												// requested and the same gathered list is passed
												// along.
												refreshFlickrData(
														flickrPhotoListRefreshed,
														refreshFlickrIndex + 1);
											}
										}
									}
								} else {
									// A failed answer ends the refresh and keeps the list as it was.
									show_photo_flickr_photo_list_lv
											.stopRefresh();
									isRefreshAvailable = true;
									isAutoRefreshTaskAvailable = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							show_photo_flickr_photo_list_lv
									.stopRefresh();
							isRefreshAvailable = true;
							isAutoRefreshTaskAvailable = true;
						}
					}
				});
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("&method=");
				paramsStrBuf.append("flickr.interestingness.getList");
				paramsStrBuf.append("&per_page=");
				paramsStrBuf.append(8);
				paramsStrBuf.append("&page=");
				paramsStrBuf.append(refreshFlickrIndex);
				flickrConnector.execute(paramsStrBuf.toString());
			}
		}

		@Override
		public void onRefresh() {
			// Refresh is refused while a load-more is in flight or a previous refresh has not
			// finished. Both flags return to true when a response is swapped in or fails.
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				// Shows the previous refresh time while the new refresh runs.
				String lastRefreshTime = ((TSIApp) getApplicationContext())
						.getFlickrLastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_flickr_photo_list_lv
							.setRefreshTime(lastRefreshTime);
				}

				// The photos are gathered into a new list, so the visible list stays unchanged
				// until the whole chain has arrived.
				List<Photo> flickrPhotoListRefreshed = new ArrayList<Photo>();
				refreshFlickrData(flickrPhotoListRefreshed, 1);
			}
		}

		/**
		 * Appends the next page to the visible list. pageCount from the response decides whether
		 * the page is within range and whether it is the last one.
		 */
		@Override
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				// Advanced before the request so it asks for the next page. Only an answer whose
				// stat is not "ok" rolls it back; it stays when no answer arrives.
				index++;
				// A fresh connector is made for each request, and its callback reads index when
				// the response arrives.
				FlickrConnector flickrConnector = new FlickrConnector(
						ShowPhotoActivity.this);
				flickrConnector.setOnlineAvailable(isOnlineAvailable);
				flickrConnector.setToRenderListener(new IFlickrToRenderListener() {
					public void toRender(Map<String, Object> flickrPhotoData) {
						try {
							if (flickrPhotoData != null) {
								String stat = (String) flickrPhotoData
										.get("stat");

								if ("ok".equalsIgnoreCase(stat)) {
									Map<String, Object> photos = (Map<String, Object>) flickrPhotoData
											.get("photos");
									if (photos != null) {
										Integer pageCount = (Integer) photos
												.get("pages");
										if (pageCount != null) {
											// A page past the reported count appends nothing.
											if (index <= pageCount) {
												List<Object> rawPhotoList = (List<Object>) photos
														.get("photo");

												// Initialize list of Photo:
												if (flickrPhotoList == null) {
													flickrPhotoList = new ArrayList<Photo>();
												}

												if (rawPhotoList != null) {
													for (int i = 0; i < rawPhotoList
															.size(); i++) {
														Photo photo = new Photo();

														Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
																.get(i);
														if (rawPhoto != null) {
															Integer farm = (Integer) rawPhoto
																	.get("farm");
															if (farm != null) {
																StringBuffer urlStrBuf = new StringBuffer();
																urlStrBuf
																		.append("http://farm");
																urlStrBuf
																		.append(farm
																				.intValue());
																urlStrBuf
																		.append(".staticflickr.com/");
																urlStrBuf
																		.append((String) rawPhoto
																				.get("server"));
																urlStrBuf
																		.append("/");
																urlStrBuf
																		.append((String) rawPhoto
																				.get("id"));
																urlStrBuf
																		.append("_");
																urlStrBuf
																		.append((String) rawPhoto
																				.get("secret"));
																urlStrBuf
																		.append(".jpg");

																photo
																		.setUrlForThumbnail(urlStrBuf
																				.toString()
																				.replace(
																						".jpg",
																						"_t.jpg"));
																photo
																		.setUrlForSmall(urlStrBuf
																				.toString()
																				.replace(
																						".jpg",
																						"_m.jpg"));
																photo
																		.setUrlForMedium(urlStrBuf
																				.toString()
																				.replace(
																						".jpg",
																						"_z.jpg"));
																photo
																		.setUrlForLarge(urlStrBuf
																				.toString()
																				.replace(
																						".jpg",
																						"_b.jpg"));
																photo
																		.setUrlForOriginal(urlStrBuf
																				.toString()
																				.replace(
																						".jpg",
																						"_o.jpg"));
															}

															photo
																	.setTitle((String) rawPhoto
																			.get("title"));

															photo
																	.setId((String) rawPhoto
																			.get("id"));

															flickrPhotoList
																	.add(photo);
														}
													}

													flickrPhotoListAdapter
															.notifyDataSetChanged();
													show_photo_flickr_photo_list_lv
															.stopLoadMore();
													// Reopens load-more only after a page inside the
													// range has been appended.
													isLoadMoreAvailable = true;
												}
												// When index equals the page count, the last page
												// has been shown. For example, with 5 pages this
												// happens when index reaches 5, and then both the
												// list view and the adapter are told that no more
												// data exists.
												if (pageCount != null
														&& index == pageCount) {
													// No more data available:
													show_photo_flickr_photo_list_lv
															.setPullLoadEnable(false);
													flickrPhotoListAdapter
															.setMoreDataAvailable(false);
													flickrPhotoListAdapter
															.notifyDataSetChanged();
												}
											}
										}
									}
								} else {
									// A failed answer ends the load-more, appends nothing and
									// leaves the page to be asked for again.
									index--;
									show_photo_flickr_photo_list_lv
											.stopLoadMore();
									isLoadMoreAvailable = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// An exception also ends the load-more. index keeps its advanced value
							// in this case.
							show_photo_flickr_photo_list_lv
									.stopLoadMore();
							isLoadMoreAvailable = true;
						}
					}
				});
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("&method=");
				paramsStrBuf.append("flickr.interestingness.getList");
				paramsStrBuf.append("&per_page=");
				paramsStrBuf.append(8);
				paramsStrBuf.append("&page=");
				paramsStrBuf.append(index);
				flickrConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Pull listener for the Instagram list. Refresh starts its page requests all at once and
	 * counts the responses. Load-more repeats the popular request and appends what comes back.
	 */
	private class ShowInstagramPhotoXListViewListener implements
			XListView.IXListViewListener {
		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		private boolean isLoadMoreAvailable = true;

		private boolean isRefreshAvailable = true;

		/**
		 * Read by onRefresh as the number of requests to make. Nothing in this listener changes
		 * it, so it stays 1.
		 */
		private int index = 1;

		@Override
		public void onRefresh() {
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				String lastRefreshTime = ((TSIApp) getApplicationContext())
						.getInstagramLastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_instagram_photo_list_lv.setRefreshTime(lastRefreshTime);
				}

				final List<Photo> instagramPhotoListRefreshed = new ArrayList<Photo>();
				// Reset before any request goes out, because the callbacks count up from it.
				instagramCounterForRefresh = 0;
				// Starts all index requests together instead of chaining them. The first asks for
				// 5 items and the rest for 8 each. With index 1, one request for 5 is made.
				for (int i = 0; i < index; i++) {
					int perPageNum = 8;
					if (i == 0) {
						perPageNum = 5;
					}
					InstagramConnector instagramConnector = new InstagramConnector(
							ShowPhotoActivity.this);
					instagramConnector.setOnlineAvailable(isOnlineAvailable);
					instagramConnector
							.setToRenderListener(new IInstagramToRenderListener() {
								@SuppressWarnings("unchecked")
								public void toRender(
										Map<String, Object> instagramDataSet) {
									try {
										if (instagramDataSet != null) {
											int responseCode = (Integer) ((Map<String, Object>) instagramDataSet
													.get("meta")).get("code");

											if (200 == responseCode) {
												List<Object> recordList = (List<Object>) instagramDataSet
														.get("data");
												if (recordList != null) {
													for (int i = 0; i < recordList
															.size(); i++) {
														Photo photo = new Photo();

														Map<String, Object> record = (Map<String, Object>) recordList
																.get(i);
														if (record != null) {
															Map<String, Object> images = (Map<String, Object>) record
																	.get("images");
															if (images != null) {
																String thumbnail_url = (String) ((Map<String, Object>) images
																		.get("thumbnail"))
																		.get("url");
																String low_resolution_url = (String) ((Map<String, Object>) images
																		.get("low_resolution"))
																		.get("url");
																String standard_resolution_url = (String) ((Map<String, Object>) images
																		.get("standard_resolution"))
																		.get("url");

																photo
																		.setUrlForThumbnail(thumbnail_url);
																photo
																		.setUrlForSmall(low_resolution_url);
																photo
																		.setUrlForMedium(standard_resolution_url);
															}

															Map<String, Object> caption = (Map<String, Object>) record
																	.get("caption");
															if (caption != null) {
																photo
																		.setTitle((String) caption
																				.get("text"));
															}

															Map<String, Object> user = (Map<String, Object>) record
																	.get("user");
															if (user != null) {
																photo
																		.setOwnerName((String) user
																				.get("username"));
																photo
																		.setOwnerPhotoURL((String) user
																				.get("profile_picture"));
															}

															Map<String, Object> comments = (Map<String, Object>) record
																	.get("comments");
															if (comments != null) {
																photo
																		.setCommentsCounter((Integer) comments
																				.get("count"));
															}

															Map<String, Object> likes = (Map<String, Object>) record
																	.get("likes");
															if (likes != null) {
																photo
																		.setLikeCounter((Integer) likes
																				.get("count"));
															}
														}

														instagramPhotoListRefreshed
																.add(photo);
													}
													// Counted only for responses with code 200 and data.
													// The photos are appended in the order the responses
													// arrive.
													instagramCounterForRefresh++;
													// Once every expected response has arrived, the
													// gathered photos replace the list in place, and the
													// busy flags and refresh time are updated.
													if (instagramCounterForRefresh >= index) {
														instagramPhotoList
																.clear();
														instagramPhotoList
																.addAll(instagramPhotoListRefreshed);
														instagramPhotoListAdapter
																.notifyDataSetChanged();
														show_photo_instagram_photo_list_lv
																.stopRefresh();
														isRefreshAvailable = true;
														isAutoRefreshTaskAvailable = true;
														SimpleDateFormat df = new SimpleDateFormat(
																"yyyy/MM/dd HH:mm:ss");
														String lastRefreshTime = df
																.format(new Date());
														if (lastRefreshTime != null) {
															((TSIApp) getApplicationContext())
																	.setInstagramLastRefreshTime(lastRefreshTime);

															if (instagramPhotoList != null
																	&& instagramPhotoList
																			.size() != 0) {
																((TSIApp) getApplicationContext())
																		.setInstagramNavHomeTriggerImageURL(instagramPhotoList
																				.get(
																						0)
																				.getUrlForSmall());
															}

															show_photo_instagram_photo_list_lv
																	.setRefreshTime(lastRefreshTime);
														}
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// The count goes into the query; the first request asks for 5.
					instagramConnector.execute("media/popular?count=" + perPageNum);
				}
			}
		}

		/**
		 * Sends the same popular request as the init load, with count 8, and appends the results
		 * to the end of the list. No page cursor or index is involved.
		 */
		@Override
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				InstagramConnector instagramConnector = new InstagramConnector(
						ShowPhotoActivity.this);
				instagramConnector.setOnlineAvailable(isOnlineAvailable);
				instagramConnector
						.setToRenderListener(new IInstagramToRenderListener() {
							@SuppressWarnings("unchecked")
							public void toRender(
									Map<String, Object> instagramDataSet) {
								try {
									if (instagramDataSet != null) {
										int responseCode = (Integer) ((Map<String, Object>) instagramDataSet
												.get("meta")).get("code");

										if (200 == responseCode) {
											List<Object> recordList = (List<Object>) instagramDataSet
													.get("data");
											if (recordList != null) {
												// Creates the list if load-more comes before any
												// init render.
												if (instagramPhotoList == null) {
													instagramPhotoList = new ArrayList<Photo>();
												}

												for (int i = 0; i < recordList
														.size(); i++) {
													Photo photo = new Photo();

													Map<String, Object> record = (Map<String, Object>) recordList
															.get(i);
													if (record != null) {
														Map<String, Object> images = (Map<String, Object>) record
																.get("images");
														if (images != null) {
															String thumbnail_url = (String) ((Map<String, Object>) images
																	.get("thumbnail"))
																	.get("url");
															String low_resolution_url = (String) ((Map<String, Object>) images
																	.get("low_resolution"))
																	.get("url");
															String standard_resolution_url = (String) ((Map<String, Object>) images
																	.get("standard_resolution"))
																	.get("url");

															photo
																	.setUrlForThumbnail(thumbnail_url);
															photo
																	.setUrlForSmall(low_resolution_url);
															photo
																	.setUrlForMedium(standard_resolution_url);
														}

														Map<String, Object> caption = (Map<String, Object>) record
																.get("caption");
														if (caption != null) {
															photo
																	.setTitle((String) caption
																			.get("text"));
														}

														Map<String, Object> user = (Map<String, Object>) record
																.get("user");
														if (user != null) {
															photo
																	.setOwnerName((String) user
																			.get("username"));
															photo
																	.setOwnerPhotoURL((String) user
																			.get("profile_picture"));
														}

														Map<String, Object> comments = (Map<String, Object>) record
																.get("comments");
														if (comments != null) {
															photo
																	.setCommentsCounter((Integer) comments
																			.get("count"));
														}

														Map<String, Object> likes = (Map<String, Object>) record
																.get("likes");
														if (likes != null) {
															photo
																	.setLikeCounter((Integer) likes
																			.get("count"));
														}
													}

													// Appended directly to the static list the adapter
													// shows, and then the adapter is notified.
													instagramPhotoList
															.add(photo);
												}

												instagramPhotoListAdapter
														.notifyDataSetChanged();
												show_photo_instagram_photo_list_lv
														.stopLoadMore();
												isLoadMoreAvailable = true;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				instagramConnector.execute("media/popular?count=8");
			}
		}
	}

	/**
	 * Pull listener for the 500px list, shaped like the Flickr one. Refresh chains pages 1 to
	 * index into a new list, and load-more advances index and appends one page. The response's
	 * total_pages bounds both.
	 */
	private class ShowPX500PhotoXListViewListener implements XListView.IXListViewListener {
		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		private boolean isLoadMoreAvailable = true;

		private boolean isRefreshAvailable = true;

		/**
		 * Number of pages now shown. It starts at 1 because init loads page 1.
		 */
		private int index = 1;

		/**
		 * Reloads pages 1 to index one after another, as the Flickr refresh does. A page past
		 * total_pages, or a missing total, stops the chain without a swap.
		 */
		private void refreshPX500Data(final List<Photo> px500PhotoListRefreshed,
				final int refreshPX500Index) {
			if (px500PhotoListRefreshed != null) {
				PX500Connector px500Connector = new PX500Connector(ShowPhotoActivity.this);
				px500Connector.setOnlineAvailable(isOnlineAvailable);
				px500Connector.setToRenderListener(new IPX500ToRenderListener() {
					@SuppressWarnings("unchecked")
					public void toRender(Map<String, Object> px500PhotoData) {
						try {
							if (px500PhotoData != null) {
								Integer total_pages = (Integer) px500PhotoData
										.get("total_pages");
								if (total_pages != null) {
									if (refreshPX500Index <= total_pages) {
										List<Object> rawPhotoList = (List<Object>) px500PhotoData
												.get("photos");
										if (rawPhotoList != null) {
											for (int i = 0; i < rawPhotoList
													.size(); i++) {
												Photo photo = new Photo();

												Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
														.get(i);
												if (rawPhoto != null) {
													Integer id = (Integer) rawPhoto
															.get("id");
													if (id != null) {
														photo.setId(id
																.toString());
													}

													photo
															.setTitle((String) rawPhoto
																	.get("name"));

													photo
															.setDesc((String) rawPhoto
																	.get("description"));

													String url = (String) rawPhoto
															.get("image_url");
													if (url != null) {
														photo
																.setUrlForMedium(url);
														photo
																.setUrlForThumbnail(url
																		.replace(
																				"/3.jpg",
																				"/1.jpg"));
														photo
																.setUrlForSmall(url
																		.replace(
																				"/3.jpg",
																				"/2.jpg"));
														photo
																.setUrlForLarge(url
																		.replace(
																				"/3.jpg",
																				"/4.jpg"));
													}

													@SuppressWarnings("unchecked")
													Map<String, Object> user = (Map<String, Object>) rawPhoto
															.get("user");
													if (user != null) {
														photo
																.setOwnerName((String) user
																		.get("username"));
														photo
																.setOwnerPhotoURL((String) user
																		.get("userpic_url"));
													}

													Integer votes_count = (Integer) rawPhoto
															.get("votes_count");
													if (votes_count != null) {
														photo
																.setLikeCounter(votes_count);
													}

													Integer comments_count = (Integer) rawPhoto
															.get("comments_count");
													if (comments_count != null) {
														photo
																.setCommentsCounter(comments_count);
													}
												}

												px500PhotoListRefreshed
														.add(photo);
											}
											// Once the current page is the last one shown, the
											// gathered photos replace the list in place and the
											// flags and refresh time are reset.
											if (refreshPX500Index >= index) {
												px500PhotoList.clear();
												px500PhotoList
														.addAll(px500PhotoListRefreshed);
												px500PhotoListAdapter
														.notifyDataSetChanged();
												show_photo_px500_photo_list_lv
														.stopRefresh();
												isRefreshAvailable = true;
												isAutoRefreshTaskAvailable = true;
												SimpleDateFormat df = new SimpleDateFormat(
														"yyyy/MM/dd HH:mm:ss");
												String lastRefreshTime = df
														.format(new Date());
												if (lastRefreshTime != null) {
													((TSIApp) getApplicationContext())
															.setPX500LastRefreshTime(lastRefreshTime);

													if (px500PhotoList != null
															&& px500PhotoList
																	.size() != 0) {
														((TSIApp) getApplicationContext())
																.setPX500NavHomeTriggerImageURL(px500PhotoList
																		.get(0)
																		.getUrlForSmall());
													}

													show_photo_px500_photo_list_lv
															.setRefreshTime(lastRefreshTime);
												}
											} else {
												// Requests the next page, still gathering into the
												// same list.
												refreshPX500Data(
														px500PhotoListRefreshed,
														refreshPX500Index + 1);
											}
										}
										// total_pages is unboxed here, so values are compared, not
										// references. It matches when the shown page count has
										// reached the last page, and then pull-load and the
										// adapter are told that no data remains.
										if (total_pages == index) {
											// No more data available:
											show_photo_px500_photo_list_lv
													.setPullLoadEnable(false);
											px500PhotoListAdapter
													.setMoreDataAvailable(false);
											px500PhotoListAdapter
													.notifyDataSetChanged();
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("photos?feature=popular");
				paramsStrBuf.append("&rpp=8");
				paramsStrBuf.append("&image_size=3");
				paramsStrBuf.append("&page=");
				paramsStrBuf.append(refreshPX500Index);
				px500Connector.execute(paramsStrBuf.toString());
			}
		}

		@Override
		public void onRefresh() {
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				String lastRefreshTime = ((TSIApp) getApplicationContext())
						.getPX500LastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_px500_photo_list_lv
							.setRefreshTime(lastRefreshTime);
				}

				List<Photo> px500PhotoListRefreshed = new ArrayList<Photo>();
				// Refresh always starts again at page 1.
				refreshPX500Data(px500PhotoListRefreshed, 1);
			}
		}

		@Override
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				// Advanced before the request so it names the page being asked for. Nothing in
				// this listener decreases it.
				index++;
				PX500Connector px500Connector = new PX500Connector(ShowPhotoActivity.this);
				px500Connector.setOnlineAvailable(isOnlineAvailable);
				px500Connector.setToRenderListener(new IPX500ToRenderListener() {
					@SuppressWarnings("unchecked")
					public void toRender(Map<String, Object> px500PhotoData) {
						try {
							if (px500PhotoData != null) {
								Integer total_pages = (Integer) px500PhotoData
										.get("total_pages");
								if (total_pages != null) {
									// Pages past total_pages are not appended, and load-more is
									// not reopened for them.
									if (index <= total_pages) {
										List<Object> rawPhotoList = (List<Object>) px500PhotoData
												.get("photos");

										// Initialize list of Photo:
										if (px500PhotoList == null) {
											px500PhotoList = new ArrayList<Photo>();
										}

										if (rawPhotoList != null) {
											for (int i = 0; i < rawPhotoList
													.size(); i++) {
												Photo photo = new Photo();

												Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
														.get(i);
												if (rawPhoto != null) {
													Integer id = (Integer) rawPhoto
															.get("id");
													if (id != null) {
														photo.setId(id
																.toString());
													}

													photo
															.setTitle((String) rawPhoto
																	.get("name"));

													photo
															.setDesc((String) rawPhoto
																	.get("description"));

													String url = (String) rawPhoto
															.get("image_url");
													if (url != null) {
														photo
																.setUrlForMedium(url);
														photo
																.setUrlForThumbnail(url
																		.replace(
																				"/3.jpg",
																				"/1.jpg"));
														photo
																.setUrlForSmall(url
																		.replace(
																				"/3.jpg",
																				"/2.jpg"));
														photo
																.setUrlForLarge(url
																		.replace(
																				"/3.jpg",
																				"/4.jpg"));
													}

													@SuppressWarnings("unchecked")
													Map<String, Object> user = (Map<String, Object>) rawPhoto
															.get("user");
													if (user != null) {
														photo
																.setOwnerName((String) user
																		.get("username"));
														photo
																.setOwnerPhotoURL((String) user
																		.get("userpic_url"));
													}

													Integer votes_count = (Integer) rawPhoto
															.get("votes_count");
													if (votes_count != null) {
														photo
																.setLikeCounter(votes_count);
													}

													Integer comments_count = (Integer) rawPhoto
															.get("comments_count");
													if (comments_count != null) {
														photo
																.setCommentsCounter(comments_count);
													}
												}

												px500PhotoList.add(photo);
											}

											px500PhotoListAdapter
													.notifyDataSetChanged();
											show_photo_px500_photo_list_lv
													.stopLoadMore();
											isLoadMoreAvailable = true;
										}
										// When the page just requested is the last one, loading
										// more is turned off.
										if (total_pages == index) {
											// No more data available:
											show_photo_px500_photo_list_lv
													.setPullLoadEnable(false);
											px500PhotoListAdapter
													.setMoreDataAvailable(false);
											px500PhotoListAdapter
													.notifyDataSetChanged();
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("photos?feature=popular");
				paramsStrBuf.append("&rpp=8");
				paramsStrBuf.append("&image_size=3");
				paramsStrBuf.append("&page=");
				paramsStrBuf.append(index);
				px500Connector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Pull listener for the Imgur list. It works like the Flickr one, except that gallery pages
	 * count from 0.
	 */
	private class ShowImgurPhotoXListViewListener implements XListView.IXListViewListener {
		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		private boolean isLoadMoreAvailable = true;

		private boolean isRefreshAvailable = true;

		/**
		 * Highest gallery page shown; 0 because init loads page 0.
		 */
		private int index = 0;

		/**
		 * Fetches gallery pages from refreshImgurIndex up to index in sequence, gathering them
		 * into a new list. For example, with index 2 it fetches pages 0, 1 and 2 and then swaps.
		 */
		private void refreshImgurData(final List<Photo> imgurPhotoListRefreshed,
				final int refreshImgurIndex) {
			if (imgurPhotoListRefreshed != null) {
				ImgurConnector imgurConnector = new ImgurConnector(ShowPhotoActivity.this);
				imgurConnector.setOnlineAvailable(isOnlineAvailable);
				imgurConnector.setToRenderListener(new IImgurToRenderListener() {
					public void toRender(Map<String, Object> imgurPhotoData) {
						try {
							if (imgurPhotoData != null) {
								Integer status = (Integer) imgurPhotoData
										.get("status");
								Boolean success = (Boolean) imgurPhotoData
										.get("success");
								if (status != null && 200 == status
										&& success != null && success) {
									// Creates the list if a refresh runs before init; the swap
									// below clears and refills it.
									if (imgurPhotoList == null) {
										imgurPhotoList = new ArrayList<Photo>();
									}

									@SuppressWarnings("unchecked")
									List<Object> rawPhotoList = (List<Object>) imgurPhotoData
											.get("data");
									if (rawPhotoList != null) {
										for (int i = 0; i < rawPhotoList.size(); i++) {
											Photo photo = new Photo();

											@SuppressWarnings("unchecked")
											Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
													.get(i);
											if (rawPhoto != null) {
												String cover = (String) rawPhoto
														.get("cover");
												if (cover != null) {
													photo.setId(cover);
												} else {
													photo.setId((String) rawPhoto
															.get("id"));
												}

												photo.setTitle((String) rawPhoto
														.get("title"));

												Integer likeCounter = (Integer) rawPhoto
														.get("ups");
												if (likeCounter != null) {
													photo.setLikeCounter(likeCounter);
												}

												Integer dislikeCounter = (Integer) rawPhoto
														.get("downs");
												if (dislikeCounter != null) {
													photo.setDislikeCounter(dislikeCounter);
												}

												Object account_url = rawPhoto
														.get("account_url");
												if (account_url != null
														&& account_url instanceof String) {
													photo.setOwnerName((String) account_url);
												}

												String type = (String) rawPhoto
														.get("type");
												if (type != null) {
													type = type.substring(6);
												} else {
													type = "jpg";
												}

												StringBuffer imageURLBaseStrBuf = new StringBuffer();
												imageURLBaseStrBuf
														.append("http://i.imgur.com/");
												imageURLBaseStrBuf
														.append(photo.getId());

												StringBuffer imageURLForMediumStrBuf = new StringBuffer();
												imageURLForMediumStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForMediumStrBuf
														.append("l.");
												imageURLForMediumStrBuf
														.append(type);
												photo
														.setUrlForMedium(imageURLForMediumStrBuf
																.toString());

												StringBuffer imageURLForSmallStrBuf = new StringBuffer();
												imageURLForSmallStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForSmallStrBuf
														.append("m.");
												imageURLForSmallStrBuf
														.append(type);
												photo
														.setUrlForSmall(imageURLForSmallStrBuf
																.toString());

												StringBuffer imageURLForLargeStrBuf = new StringBuffer();
												imageURLForLargeStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForLargeStrBuf
														.append("h.");
												imageURLForLargeStrBuf
														.append(type);
												photo
														.setUrlForLarge(imageURLForLargeStrBuf
																.toString());
											}

											imgurPhotoListRefreshed.add(photo);
										}
										// The last page needed has arrived: the list is replaced
										// in place and the refresh flags are reset.
										if (refreshImgurIndex >= index) {
											imgurPhotoList.clear();
											imgurPhotoList
													.addAll(imgurPhotoListRefreshed);
											imgurPhotoListAdapter
													.notifyDataSetChanged();
											show_photo_imgur_photo_list_lv
													.stopRefresh();
											isRefreshAvailable = true;
											isAutoRefreshTaskAvailable = true;
											SimpleDateFormat df = new SimpleDateFormat(
													"yyyy/MM/dd HH:mm:ss");
											String lastRefreshTime = df
													.format(new Date());
											if (lastRefreshTime != null) {
												((TSIApp) getApplicationContext())
														.setImgurLastRefreshTime(lastRefreshTime);

												if (imgurPhotoList != null
														&& imgurPhotoList
																.size() != 0) {
													((TSIApp) getApplicationContext())
															.setImgurNavHomeTriggerImageURL(imgurPhotoList
																	.get(0)
																	.getUrlForSmall());
												}

												show_photo_imgur_photo_list_lv
														.setRefreshTime(lastRefreshTime);
											}
										} else {
											// Chains to the next page number with the same
											// gathered list.
											refreshImgurData(
													imgurPhotoListRefreshed,
													refreshImgurIndex + 1);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Builds the path gallery/hot/viral/<page>.json.
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("gallery/hot/viral/");
				paramsStrBuf.append(refreshImgurIndex);
				paramsStrBuf.append(".json");
				imgurConnector.execute(paramsStrBuf.toString());
			}
		}

		@Override
		public void onRefresh() {
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				String lastRefreshTime = ((TSIApp) getApplicationContext())
						.getImgurLastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_imgur_photo_list_lv
							.setRefreshTime(lastRefreshTime);
				}

				List<Photo> imgurPhotoListRefreshed = new ArrayList<Photo>();
				// Refresh starts at page 0, the first page init loaded.
				refreshImgurData(imgurPhotoListRefreshed, 0);
			}
		}

		@Override
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				// Moves to the next page before requesting it, and the callback appends that page.
				index++;
				ImgurConnector imgurConnector = new ImgurConnector(ShowPhotoActivity.this);
				imgurConnector.setOnlineAvailable(isOnlineAvailable);
				imgurConnector.setToRenderListener(new IImgurToRenderListener() {
					public void toRender(Map<String, Object> imgurPhotoData) {
						try {
							if (imgurPhotoData != null) {
								Integer status = (Integer) imgurPhotoData
										.get("status");
								Boolean success = (Boolean) imgurPhotoData
										.get("success");
								if (status != null && 200 == status
										&& success != null && success) {
									if (imgurPhotoList == null) {
										imgurPhotoList = new ArrayList<Photo>();
									}

									@SuppressWarnings("unchecked")
									List<Object> rawPhotoList = (List<Object>) imgurPhotoData
											.get("data");
									if (rawPhotoList != null) {
										for (int i = 0; i < rawPhotoList.size(); i++) {
											Photo photo = new Photo();

											@SuppressWarnings("unchecked")
											Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
													.get(i);
											if (rawPhoto != null) {
												String cover = (String) rawPhoto
														.get("cover");
												if (cover != null) {
													photo.setId(cover);
												} else {
													photo.setId((String) rawPhoto
															.get("id"));
												}

												photo.setTitle((String) rawPhoto
														.get("title"));

												Integer likeCounter = (Integer) rawPhoto
														.get("ups");
												if (likeCounter != null) {
													photo.setLikeCounter(likeCounter);
												}

												Integer dislikeCounter = (Integer) rawPhoto
														.get("downs");
												if (dislikeCounter != null) {
													photo.setDislikeCounter(dislikeCounter);
												}

												Object account_url = rawPhoto
														.get("account_url");
												if (account_url != null
														&& account_url instanceof String) {
													photo.setOwnerName((String) account_url);
												}

												String type = (String) rawPhoto
														.get("type");
												if (type != null) {
													type = type.substring(6);
												} else {
													type = "jpg";
												}

												StringBuffer imageURLBaseStrBuf = new StringBuffer();
												imageURLBaseStrBuf
														.append("http://i.imgur.com/");
												imageURLBaseStrBuf
														.append(photo.getId());

												StringBuffer imageURLForMediumStrBuf = new StringBuffer();
												imageURLForMediumStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForMediumStrBuf
														.append("l.");
												imageURLForMediumStrBuf
														.append(type);
												photo
														.setUrlForMedium(imageURLForMediumStrBuf
																.toString());

												StringBuffer imageURLForSmallStrBuf = new StringBuffer();
												imageURLForSmallStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForSmallStrBuf
														.append("m.");
												imageURLForSmallStrBuf
														.append(type);
												photo
														.setUrlForSmall(imageURLForSmallStrBuf
																.toString());

												StringBuffer imageURLForLargeStrBuf = new StringBuffer();
												imageURLForLargeStrBuf
														.append(imageURLBaseStrBuf);
												imageURLForLargeStrBuf
														.append("h.");
												imageURLForLargeStrBuf
														.append(type);
												photo
														.setUrlForLarge(imageURLForLargeStrBuf
																.toString());
											}

											imgurPhotoList.add(photo);
										}

										imgurPhotoListAdapter
												.notifyDataSetChanged();
										show_photo_imgur_photo_list_lv
												.stopLoadMore();
										isLoadMoreAvailable = true;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// The same path form as refresh, using the advanced index.
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("gallery/hot/viral/");
				paramsStrBuf.append(index);
				paramsStrBuf.append(".json");
				imgurConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Pull listener for the Reddit list. It pages by the shared reddit_after cursor, not by a
	 * number.
	 */
	@SuppressWarnings("unchecked")
	private class ShowRedditPhotoXListViewListener implements XListView.IXListViewListener {
		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		private boolean isLoadMoreAvailable = true;

		private boolean isRefreshAvailable = true;

		/**
		 * Starts a refresh from the top of the listing; a null cursor makes refreshRedditData send
		 * no after parameter.
		 */
		@Override
		public void onRefresh() {
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				String lastRefreshTime = ((TSIApp) getApplicationContext())
						.getRedditLastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_reddit_photo_list_lv
							.setRefreshTime(lastRefreshTime);
				}

				List<Photo> redditPhotoListRefreshed = new ArrayList<Photo>();
				refreshRedditData(redditPhotoListRefreshed, null);
			}
		}

		/**
		 * Appends the posts that follow the stored cursor, then stores the new cursor from the
		 * response.
		 */
		@Override
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				RedditConnector redditConnector = new RedditConnector(
						ShowPhotoActivity.this);
				redditConnector.setOnlineAvailable(isOnlineAvailable);
				redditConnector.setToRenderListener(new IRedditToRenderListener() {
					public void toRender(Map<String, Object> redditDataSet) {
						try {
							if (redditDataSet != null) {
								Map<String, Object> dataMap = (Map<String, Object>) redditDataSet
										.get("data");
								if (dataMap != null) {
									String after = (String) dataMap
											.get("after");
									// A new cursor replaces the stored one. A null cursor turns
									// off both the list view's pull-load and the adapter's
									// more-data flag.
									if (after != null) {
										reddit_after = after;
									} else {
										// No more data available:
										show_photo_reddit_photo_list_lv
												.setPullLoadEnable(false);
										redditPhotoListAdapter
												.setMoreDataAvailable(false);
									}
									List<Object> children = (List<Object>) dataMap
											.get("children");

									if (children != null) {
										for (int i = 0; i < children.size(); i++) {
											Photo photo = new Photo();

											if (children != null) {
												Map<String, Object> child = (Map<String, Object>) children
														.get(i);
												if (child != null) {
													Map<String, Object> item = (Map<String, Object>) child
															.get("data");
													if (item != null) {
														photo
																.setTitle((String) item
																		.get("title"));

														String thumbnail = (String) item
																.get("thumbnail");
														if (!"default"
																.equalsIgnoreCase(thumbnail)) {
															photo
																	.setUrlForSmall(thumbnail);
														}

														String url = (String) item
																.get("url");

														if (-1 != url
																.indexOf("imgur.com/a")
																&& !url
																		.endsWith(".jpg")) {
															// at present, not
															// support gallery:
															photo
																	.setUrlForMedium(photo
																			.getUrlForSmall());
														} else if (-1 != url
																.indexOf("imgur.com")
																&& !url
																		.endsWith(".jpg")) {
															photo
																	.setUrlForMedium(url
																			.replace(
																					"imgur.com",
																					"i.imgur.com")
																			+ ".jpg");
														} else {
															photo
																	.setUrlForMedium(url);
														}

														photo
																.setOwnerName((String) item
																		.get("author"));

														Integer commentsCounter = (Integer) item
																.get("num_comments");
														if (commentsCounter != null) {
															photo
																	.setCommentsCounter(commentsCounter);
														}

														Integer likeCounter = (Integer) item
																.get("ups");
														if (likeCounter != null) {
															photo
																	.setLikeCounter(likeCounter);
														}

														Integer dislikeCounter = (Integer) item
																.get("downs");
														if (dislikeCounter != null) {
															photo
																	.setDislikeCounter(dislikeCounter);
														}
													}
												}
											}

											// Appended to the shown list, including an empty Photo
											// for a null child.
											redditPhotoList.add(photo);
										}
									}

									redditPhotoListAdapter
											.notifyDataSetChanged();
									show_photo_reddit_photo_list_lv
											.stopLoadMore();
									isLoadMoreAvailable = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Same listing and limit as init, continued from the stored cursor.
				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("r/pics.json?limit=8");
				paramsStrBuf.append("&after=");
				paramsStrBuf.append(reddit_after);

				redditConnector.execute(paramsStrBuf.toString());
			}
		}

		/**
		 * Gathers posts starting from the given cursor, or from the top when it is null. After
		 * each page it either applies the gathered posts or asks for the page after this one.
		 */
		private void refreshRedditData(final List<Photo> redditPhotoListRefreshed,
				final String refreshRedditAfter) {
			if (redditPhotoListRefreshed != null) {
				RedditConnector redditConnector = new RedditConnector(ShowPhotoActivity.this);
				redditConnector.setOnlineAvailable(isOnlineAvailable);
				redditConnector.setToRenderListener(new IRedditToRenderListener() {
					public void toRender(Map<String, Object> redditDataSet) {
						try {
							if (redditDataSet != null) {
								Map<String, Object> dataMap = (Map<String, Object>) redditDataSet
										.get("data");
								if (dataMap != null) {
									String after = (String) dataMap
											.get("after");
									// Set when a post in this page has a name equal to the page's
									// own after value.
									boolean isEnough = false;
									if (after == null) {
										// No more data available:
										show_photo_reddit_photo_list_lv
												.setPullLoadEnable(false);
										redditPhotoListAdapter
												.setMoreDataAvailable(false);
									}

									List<Object> children = (List<Object>) dataMap
											.get("children");

									if (children != null) {
										for (int i = 0; i < children.size(); i++) {
											Photo photo = new Photo();

											if (children != null) {
												Map<String, Object> child = (Map<String, Object>) children
														.get(i);
												if (child != null) {
													Map<String, Object> item = (Map<String, Object>) child
															.get("data");
													if (item != null) {
														photo
																.setTitle((String) item
																		.get("title"));

														String thumbnail = (String) item
																.get("thumbnail");
														if (!"default"
																.equalsIgnoreCase(thumbnail)) {
															photo
																	.setUrlForSmall(thumbnail);
														}

														String url = (String) item
																.get("url");

														if (-1 != url
																.indexOf("imgur.com/a")
																&& !url
																		.endsWith(".jpg")) {
															// at present, not
															// support gallery:
															photo
																	.setUrlForMedium(photo
																			.getUrlForSmall());
														} else if (-1 != url
																.indexOf("imgur.com")
																&& !url
																		.endsWith(".jpg")) {
															photo
																	.setUrlForMedium(url
																			.replace(
																					"imgur.com",
																					"i.imgur.com")
																			+ ".jpg");
														} else {
															photo
																	.setUrlForMedium(url);
														}

														photo
																.setOwnerName((String) item
																		.get("author"));

														Integer commentsCounter = (Integer) item
																.get("num_comments");
														if (commentsCounter != null) {
															photo
																	.setCommentsCounter(commentsCounter);
														}

														Integer likeCounter = (Integer) item
																.get("ups");
														if (likeCounter != null) {
															photo
																	.setLikeCounter(likeCounter);
														}

														Integer dislikeCounter = (Integer) item
																.get("downs");
														if (dislikeCounter != null) {
															photo
																	.setDislikeCounter(dislikeCounter);
														}

														// The match compares the post's "name" field with
														// the after value of this same response.
														if (after != null
																&& after
																		.equals((String) item
																				.get("name"))) {
															isEnough = true;
														}
													}
												}
											}

											redditPhotoListRefreshed.add(photo);
										}
									}

									// Without a match, the next page is requested with this page's
									// after, and the posts gathered so far are kept. A null after ends
									// the listing, and so the chain.
									if (isEnough || after == null) {
										redditPhotoList.clear();
										redditPhotoList
												.addAll(redditPhotoListRefreshed);
										redditPhotoListAdapter
												.notifyDataSetChanged();
										// The cursor now reflects the refreshed posts, so the next
										// load-more continues after them.
										reddit_after = after;
										show_photo_reddit_photo_list_lv
												.stopRefresh();
										isRefreshAvailable = true;
										isAutoRefreshTaskAvailable = true;
										SimpleDateFormat df = new SimpleDateFormat(
												"yyyy/MM/dd HH:mm:ss");
										String lastRefreshTime = df
												.format(new Date());
										if (lastRefreshTime != null) {
											((TSIApp) getApplicationContext())
													.setRedditLastRefreshTime(lastRefreshTime);

											if (redditPhotoList != null
													&& redditPhotoList.size() != 0) {
												((TSIApp) getApplicationContext())
														.setRedditNavHomeTriggerImageURL(redditPhotoList
																.get(0)
																.getUrlForSmall());
											}

											show_photo_reddit_photo_list_lv
													.setRefreshTime(lastRefreshTime);
										}
									} else {
										// Passes this page's cursor on so the next request
										// continues the listing.
										refreshRedditData(
												redditPhotoListRefreshed, after);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("r/pics.json?limit=8");

				// The after parameter is left out on the first request of a refresh, so that
				// request reads from the top of the listing.
				if (refreshRedditAfter != null) {
					paramsStrBuf.append("&after=");
					paramsStrBuf.append(refreshRedditAfter);
				}

				redditConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Pull listener for the Facebook list. Refresh re-reads all albums read so far in parallel and
	 * swaps them in together. Load-more asks for the albums after facebookOffset and reads them
	 * one at a time.
	 */
	private class ShowFacebookPhotoXListViewListener implements
			XListView.IXListViewListener {
		/**
		 * Position within the album batch that load-more is reading; reset to -1 before each
		 * batch.
		 */
		private int index = -1;

		// set as true, to use online data:
		private boolean isOnlineAvailable = true;

		private boolean isLoadMoreAvailable = true;

		private boolean isRefreshAvailable = true;

		/**
		 * Asks for as many albums as have been read so far. For example, offset 2 gives limit 3,
		 * covering albums 0, 1 and 2. Then it requests every album's photos at once.
		 */
		@SuppressWarnings("unchecked")
		public void onRefresh() {
			if (isRefreshAvailable && isLoadMoreAvailable) {
				isRefreshAvailable = false;
				isAutoRefreshTaskAvailable = false;

				TSIApp tsiApp = (TSIApp) getApplicationContext();
				final String facebookAccessToken = tsiApp
						.getFacebookAccessToken();

				String lastRefreshTime = tsiApp.getFacebookLastRefreshTime();
				if (lastRefreshTime != null) {
					show_photo_facebook_photo_list_lv
							.setRefreshTime(lastRefreshTime);
				}

				// Photos from all albums collect here, in the order their responses arrive, until
				// the last response swaps them in.
				final List<Photo> facebookPhotoListRefreshed = new ArrayList<Photo>();

				FacebookConnector facebookConnector = new FacebookConnector(
						ShowPhotoActivity.this);
				facebookConnector.setOnlineAvailable(isOnlineAvailable);
				facebookConnector.setToRenderListener(new IFacebookToRenderListener() {
					public void toRender(Map<String, Object> facebookAlbumData) {
						try {
							if (facebookAlbumData != null) {
								List<Object> albumList = (List<Object>) facebookAlbumData
										.get("data");

								if (facebookPhotoList == null) {
									facebookPhotoList = new ArrayList<Photo>();
								}

								if (albumList != null) {
									// Reset when the album list arrives, so only this refresh's
									// photo responses are counted.
									facebookCounterForRefresh = 0;
									// Each album with an entry gets its own connector, and all
									// these requests run at the same time.
									for (int i = 0; i < albumList.size(); i++) {
										Map<String, Object> album = (Map<String, Object>) albumList
												.get(i);
										if (album != null) {
											FacebookConnector albumPhotosConnector = new FacebookConnector(
													ShowPhotoActivity.this);
											albumPhotosConnector
													.setOnlineAvailable(isOnlineAvailable);
											albumPhotosConnector
													.setToRenderListener(new IFacebookToRenderListener() {
														public void toRender(
																Map<String, Object> facebookPhotoData) {
															try {
																if (facebookPhotoData != null) {
																	List<Object> rawPhotoList = (List<Object>) facebookPhotoData
																			.get("data");
																	if (rawPhotoList != null) {
																		for (int j = 0; j < rawPhotoList
																				.size(); j++) {
																			Photo photo = new Photo();
																			Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
																					.get(j);
																			if (rawPhoto != null) {
																				String source = (String) rawPhoto
																						.get("source");
																				if (source != null) {
																					int offsetOfLastSlash = source
																							.lastIndexOf("/");
																					String fileName = source
																							.substring(offsetOfLastSlash + 1);
																					photo
																							.setUrlForOriginal(source);
																					photo
																							.setUrlForLarge("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s2048x2048/"
																									+ fileName);
																					photo
																							.setUrlForMedium("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s600x600/"
																									+ fileName);
																					photo
																							.setUrlForSmall("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s320x320/"
																									+ fileName);
																				}
																				photo
																						.setUrlForThumbnail((String) rawPhoto
																								.get("picture"));
																				photo
																						.setTitle((String) rawPhoto
																								.get("name"));
																				photo
																						.setId((String) rawPhoto
																								.get("id"));
																				photo
																						.setOwnerName((String) album
																								.get("name"));
																				StringBuffer ownerPhotoURLStrBuf = new StringBuffer();
																				ownerPhotoURLStrBuf
																						.append("https://graph.facebook.com/");
																				ownerPhotoURLStrBuf
																						.append((String) album
																								.get("cover_photo"));
																				ownerPhotoURLStrBuf
																						.append("/picture?access_token=");
																				ownerPhotoURLStrBuf
																						.append(facebookAccessToken);
																				photo
																						.setOwnerPhotoURL(ownerPhotoURLStrBuf
																								.toString());
																			}
																			facebookPhotoListRefreshed
																					.add(photo);
																		}
																		// One count per album-photo response that has a data
																		// array.
																		facebookCounterForRefresh++;
																		// When every album has answered, the gathered photos
																		// replace the list in place and the flags and
																		// refresh time are reset.
																		if (facebookCounterForRefresh >= albumList
																				.size()) {
																			facebookPhotoList
																					.clear();
																			facebookPhotoList
																					.addAll(facebookPhotoListRefreshed);
																			facebookPhotoListAdapter
																					.notifyDataSetChanged();
																			show_photo_facebook_photo_list_lv
																					.stopRefresh();
																			isRefreshAvailable = true;
																			isAutoRefreshTaskAvailable = true;
																			SimpleDateFormat df = new SimpleDateFormat(
																					"yyyy/MM/dd HH:mm:ss");
																			String lastRefreshTime = df
																					.format(new Date());
																			if (lastRefreshTime != null) {
																				((TSIApp) getApplicationContext())
																						.setFacebookLastRefreshTime(lastRefreshTime);

																				if (facebookPhotoList != null
																						&& facebookPhotoList
																								.size() != 0) {
																					((TSIApp) getApplicationContext())
																							.setFacebookNavHomeTriggerImageURL(facebookPhotoList
																									.get(
																											0)
																									.getUrlForSmall());
																				}

																				show_photo_facebook_photo_list_lv
																						.setRefreshTime(lastRefreshTime);
																			}
																		}
																	}
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
											StringBuffer albumParamsStrBuf = new StringBuffer();
											albumParamsStrBuf.append(album
													.get("id"));
											albumParamsStrBuf.append("/photos");
											albumParamsStrBuf
													.append("?access_token=");
											albumParamsStrBuf
													.append(facebookAccessToken);
											albumPhotosConnector
													.execute(albumParamsStrBuf
															.toString());
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("me/albums");
				paramsStrBuf.append("?limit=");
				// Albums read so far: facebookOffset is the position of the last one, so one is
				// added.
				paramsStrBuf.append(facebookOffset + 1);
				paramsStrBuf.append("&access_token=");
				paramsStrBuf.append(facebookAccessToken);
				facebookConnector.execute(paramsStrBuf.toString());
			}
		}

		/**
		 * Moves the offset past the last album read and asks for the albums from there on. The
		 * callback then reads them one at a time through loadMoreFacebookAlbumData.
		 */
		@SuppressWarnings("unchecked")
		public void onLoadMore() {
			if (isLoadMoreAvailable) {
				isLoadMoreAvailable = false;

				TSIApp tsiApp = (TSIApp) getApplicationContext();
				final String facebookAccessToken = tsiApp
						.getFacebookAccessToken();
				// For example, after init has read albums 0 to 2 the offset is 2, and this asks
				// for offset 3, the fourth album onward.
				facebookOffset++;
				FacebookConnector facebookConnector = new FacebookConnector(
						ShowPhotoActivity.this);
				facebookConnector.setOnlineAvailable(isOnlineAvailable);
				facebookConnector.setToRenderListener(new IFacebookToRenderListener() {
					public void toRender(Map<String, Object> facebookAlbumData) {
						if (facebookAlbumData != null) {
							try {
								if (facebookPhotoList == null) {
									facebookPhotoList = new ArrayList<Photo>();
								}

								List<Object> albumList = (List<Object>) facebookAlbumData
										.get("data");
								if (albumList != null && albumList.size() != 0) {
									facebookCounterForRefresh = 0;
									// Resets the batch position so the first call reads entry 0 of
									// this batch, which is the album at facebookOffset.
									index = -1;
									loadMoreFacebookAlbumData(albumList,
											isOnlineAvailable, facebookAccessToken);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("me/albums");
				paramsStrBuf.append("?offset=");
				paramsStrBuf.append(facebookOffset);
				paramsStrBuf.append("&access_token=");
				paramsStrBuf.append(facebookAccessToken);
				facebookConnector.execute(paramsStrBuf.toString());
			}
		}

		/**
		 * Reads one album of the batch per call and chains from its callback, appending photos
		 * directly to the shown list. It keeps going while fewer than 8 photos have been appended
		 * and albums remain, then updates the adapter and the offset.
		 */
		@SuppressWarnings("unchecked")
		private void loadMoreFacebookAlbumData(final List<Object> albumList,
				final boolean isOnlineAvailable, final String facebookAccessToken) {
			index++;
			// index is relative to this batch, not to the user's full album list.
			final Map<String, Object> album = (Map<String, Object>) albumList
					.get(index);
			FacebookConnector albumPhotosConnector = new FacebookConnector(
					ShowPhotoActivity.this);
			albumPhotosConnector.setOnlineAvailable(isOnlineAvailable);
			albumPhotosConnector
					.setToRenderListener(new IFacebookToRenderListener() {
						public void toRender(
								Map<String, Object> facebookPhotoData) {
							try {
								if (facebookPhotoData != null) {
									List<Object> rawPhotoList = (List<Object>) facebookPhotoData
											.get("data");
									if (rawPhotoList != null) {
										for (int j = 0; j < rawPhotoList.size(); j++) {
											Photo photo = new Photo();
											Map<String, Object> rawPhoto = (Map<String, Object>) rawPhotoList
													.get(j);
											if (rawPhoto != null) {
												String source = (String) rawPhoto
														.get("source");
												if (source != null) {
													int offsetOfLastSlash = source
															.lastIndexOf("/");
													String fileName = source
															.substring(offsetOfLastSlash + 1);
													photo
															.setUrlForOriginal(source);
													photo
															.setUrlForLarge("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s2048x2048/"
																	+ fileName);
													photo
															.setUrlForMedium("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s600x600/"
																	+ fileName);
													photo
															.setUrlForSmall("http://sphotos-a.xx.fbcdn.net/hphotos-snc6/s320x320/"
																	+ fileName);
												}
												photo
														.setUrlForThumbnail((String) rawPhoto
																.get("picture"));
												photo
														.setTitle((String) rawPhoto
																.get("name"));
												photo
														.setId((String) rawPhoto
																.get("id"));
												photo
														.setOwnerName((String) album
																.get("name"));
												StringBuffer ownerPhotoURLStrBuf = new StringBuffer();
												ownerPhotoURLStrBuf
														.append("https://graph.facebook.com/");
												ownerPhotoURLStrBuf
														.append((String) album
																.get("cover_photo"));
												ownerPhotoURLStrBuf
														.append("/picture?access_token=");
												ownerPhotoURLStrBuf
														.append(facebookAccessToken);
												photo
														.setOwnerPhotoURL(ownerPhotoURLStrBuf
																.toString());
											}
											facebookCounterForLoadingMore++;
											facebookPhotoList.add(photo);
										}
										// The count is compared with 8 to decide whether to read
										// another album before showing what has been appended.
										if (facebookCounterForLoadingMore < 8
												&& index + 1 < albumList.size()) {
											loadMoreFacebookAlbumData(albumList,
													isOnlineAvailable,
													facebookAccessToken);
										} else {
											// The batch ran out when index + 1 reaches its size.
											// Otherwise more albums remain for a later load-more.
											if (index + 1 >= albumList.size()) {
												facebookPhotoListAdapter
														.setMoreDataAvailable(false);
											} else {
												facebookPhotoListAdapter
														.setMoreDataAvailable(true);
											}
											facebookPhotoListAdapter
													.notifyDataSetChanged();
											// After stopLoadMore, the batch index is added to the
											// offset. For example, a batch requested at offset 3
											// that reads entries 0 and 1 leaves the offset at 4,
											// the last album read, and the next load-more asks for
											// 5.
											show_photo_facebook_photo_list_lv
													.stopLoadMore();
											// The next load-more starts after the albums read here.
											facebookOffset += index;
											isLoadMoreAvailable = true;
										}
										// Pull-to-load is turned off once this batch has no more
										// albums.
										if (index + 1 >= albumList.size()) {
											// No more data available:
											show_photo_facebook_photo_list_lv
													.setPullLoadEnable(false);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			// Same request form as the init chain: the album id, /photos and the token.
			StringBuffer albumParamsStrBuf = new StringBuffer();
			albumParamsStrBuf.append(album.get("id"));
			albumParamsStrBuf.append("/photos");
			albumParamsStrBuf.append("?access_token=");
			albumParamsStrBuf.append(facebookAccessToken);

			albumPhotosConnector.execute(albumParamsStrBuf.toString());
		}
	}
}
