/*
 * Builds a home screen with a logo on top and six square source thumbnails in three rows of two,
 * sized from the screen's metrics. Each thumbnail is filled with a remote image and opens the
 * photo list for its source when tapped. onCreate only inflates the layout, and onStart does all
 * the sizing and binding, so that work runs again each time the activity becomes visible. The logo
 * height comes from the screen width. The square edge comes from the height left over, split into
 * three rows. Side margins then center two squares plus one column gap. Each click passes a
 * DataSourceType value to showPhoto, which starts ShowPhotoActivity with it.
 */
package cn.bratatro.tsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.constant.DataSourceType;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ShowDataSourceNavHomeActivity extends Activity {
	/**
	 * Margins and gaps are given in dp and are multiplied by the display density before use, then
	 * truncated to whole pixels.
	 */
	private static final int show_data_source_nav_home_triggers_container_ll_layout_margin_bottom = 30;
	private static final int show_data_source_nav_home_triggers_container_ll_layout_margin_top = 30;
	/**
	 * Width of the gap between the two columns, in dp. It is used both for the divider views and
	 * in the side-margin formula, so the two must stay in step for the grid to stay centered.
	 */
	private static final int show_data_source_nav_home_triggers_column_divider_length = 30;
	/**
	 * Vertical gap between rows, in dp. It is applied as a top margin on the second and third row
	 * containers only, so no gap appears above the first row.
	 */
	private static final int show_data_source_nav_home_triggers_row_divider_length = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only inflation happens here. onStart runs after onCreate, so every view it looks up
		// already exists.
		setContentView(R.layout.show_data_source_nav_home);
	}

	@Override
	protected void onStart() {
		super.onStart();

		DisplayMetrics dm = new DisplayMetrics();
		// Fills dm with the default display's pixel width, height and density, which every size
		// below is derived from.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 设置顶部logo的高度
		int show_data_source_nav_home_top_logo_height = dm.widthPixels * 342 / 800;
		// Logo height is width * 342 / 800 in integer math, which keeps an 800:342 shape. For
		// example, a width of 720 gives 246240 / 800 = 307 (307.8 truncated).
		LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, show_data_source_nav_home_top_logo_height);
		ImageView show_data_source_nav_home_top_logo_iv = (ImageView) this
				.findViewById(R.id.show_data_source_nav_home_top_logo_iv);
		show_data_source_nav_home_top_logo_iv.setLayoutParams(logoLayoutParams);

		{
			// 设置每个trigger缩略图的大小（命名为trigger_edge_length，是其边长），灰色方向的模块为正方形
			int trigger_edge_length = (int) ((dm.heightPixels - show_data_source_nav_home_top_logo_height - 120 * dm.density) / 3);

			// 设置trigger容器的左右margin（命名为show_data_source_nav_home_triggers_container_ll_layout_margin_left/show_data_source_nav_home_triggers_container_ll_layout_margin_right），之所以算得比较紧凑 是为了让容器局中
			int show_data_source_nav_home_triggers_container_ll_layout_margin_left = (int) ((dm.widthPixels - 2 * trigger_edge_length - show_data_source_nav_home_triggers_column_divider_length * dm.density) / 2);
			// The edge is what remains of the height after the logo and a fixed 120 dp, divided by
			// 3. The 120 is a literal, separate from the margin constants, so changing those
			// constants does not change the edge. Example at 1280 px high, density 2, logo 307:
			// (1280 - 307 - 240) / 3 = 244. The left margin is then (720 - 2*244 - 60) / 2 = 86,
			// and the right margin copies it so the pair sits centered.
			int show_data_source_nav_home_triggers_container_ll_layout_margin_right = show_data_source_nav_home_triggers_container_ll_layout_margin_left;

			// 初始化trigger容器的位置
			LinearLayout.LayoutParams triggers_container_layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// With MATCH_PARENT width, these equal side margins leave exactly two edges plus one
			// column gap, give or take the pixels lost to truncation.
			triggers_container_layoutParams.leftMargin = show_data_source_nav_home_triggers_container_ll_layout_margin_left;
			triggers_container_layoutParams.rightMargin = show_data_source_nav_home_triggers_container_ll_layout_margin_right;
			// Top and bottom margins are converted from dp to pixels here.
			triggers_container_layoutParams.topMargin = (int) (show_data_source_nav_home_triggers_container_ll_layout_margin_top * dm.density);
			triggers_container_layoutParams.bottomMargin = (int) (show_data_source_nav_home_triggers_container_ll_layout_margin_bottom * dm.density);

			LinearLayout show_data_source_nav_home_triggers_container_ll = (LinearLayout) this
					.findViewById(R.id.show_data_source_nav_home_triggers_container_ll);
			// LinearLayout.LayoutParams is used, so the container's parent must be a LinearLayout.
			show_data_source_nav_home_triggers_container_ll.setLayoutParams(triggers_container_layoutParams);
			
			// 初始化渠道之间分隔的位置
			LinearLayout.LayoutParams trigger_divider_layoutParams = new LinearLayout.LayoutParams(
					(int) (show_data_source_nav_home_triggers_column_divider_length * dm.density), LinearLayout.LayoutParams.MATCH_PARENT);
			
			LinearLayout show_data_source_nav_home_flickr_instagram_divider_ll = (LinearLayout) this
					.findViewById(R.id.show_data_source_nav_home_flickr_instagram_divider_ll);
			// One params object is shared by all three column dividers: a fixed width and full row
			// height. Editing it later would change all three at once.
			show_data_source_nav_home_flickr_instagram_divider_ll.setLayoutParams(trigger_divider_layoutParams);
			
			LinearLayout show_data_source_nav_home_px500_imgur_divider_ll = (LinearLayout) this
					.findViewById(R.id.show_data_source_nav_home_px500_imgur_divider_ll);
			show_data_source_nav_home_px500_imgur_divider_ll.setLayoutParams(trigger_divider_layoutParams);
			
			LinearLayout show_data_source_nav_home_reddit_facebook_divider_ll = (LinearLayout) this
					.findViewById(R.id.show_data_source_nav_home_reddit_facebook_divider_ll);
			show_data_source_nav_home_reddit_facebook_divider_ll.setLayoutParams(trigger_divider_layoutParams);
			
			// 初始化Px500/Igmur/Reddit/Facebook容器的上下间距
			LinearLayout.LayoutParams px500_imgur_reddit_facebook_container_layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The same top-margin params go to the second and third rows, which creates the row
			// gaps. The first row keeps the margin from its own layout.
			px500_imgur_reddit_facebook_container_layoutParams.topMargin = (int) (show_data_source_nav_home_triggers_row_divider_length * dm.density);
			
			LinearLayout show_data_source_nav_home_px500_imgur_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_px500_imgur_container_ll);
			show_data_source_nav_home_px500_imgur_container_ll.setLayoutParams(px500_imgur_reddit_facebook_container_layoutParams);
			
			LinearLayout show_data_source_nav_home_reddit_facebook_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_reddit_facebook_container_ll);
			show_data_source_nav_home_reddit_facebook_container_ll.setLayoutParams(px500_imgur_reddit_facebook_container_layoutParams);

			// 初始化trigger_thumbnail的位置
			LinearLayout.LayoutParams trigger_container_layoutParams = new LinearLayout.LayoutParams(
					trigger_edge_length, trigger_edge_length);

			// All six thumbnail containers share this single square params instance, so every
			// thumbnail has the same edge length.
			LinearLayout show_data_source_nav_home_flickr_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_flickr_trigger_container_ll);
			show_data_source_nav_home_flickr_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
			
			
			LinearLayout show_data_source_nav_home_instagram_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_instagram_trigger_container_ll);
			show_data_source_nav_home_instagram_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
			
			
			LinearLayout show_data_source_nav_home_px500_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_px500_trigger_container_ll);
			show_data_source_nav_home_px500_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
			
			
			LinearLayout show_data_source_nav_home_imgur_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_imgur_trigger_container_ll);
			show_data_source_nav_home_imgur_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
			
			
			LinearLayout show_data_source_nav_home_reddit_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_reddit_trigger_container_ll);
			show_data_source_nav_home_reddit_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
			
			
			LinearLayout show_data_source_nav_home_facebook_trigger_container_ll = (LinearLayout) this.findViewById(R.id.show_data_source_nav_home_facebook_trigger_container_ll);
			show_data_source_nav_home_facebook_trigger_container_ll.setLayoutParams(trigger_container_layoutParams);
		}

		// flickr
		{
			ImageView show_data_source_nav_home_flickr_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_flickr_trigger_iv);
			// Tapping opens the photo list for Flickr. The five blocks below repeat this pattern,
			// changing only the view id, the URL getter, the fallback icon and the DataSourceType
			// value.
			show_data_source_nav_home_flickr_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.FLICKR);
				}
			});

			// The URL is read from the application object each time onStart runs, so a changed
			// value shows up the next time the screen becomes visible.
			String flickrNavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getFlickrNavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions flickrDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.flickr_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			// The image loads asynchronously, is cached in memory and on disk, and is decoded with
			// integer subsampling. When the URL is null or empty, the bundled Flickr icon is shown
			// instead.
			ImageLoader.getInstance().displayImage(flickrNavHomeTriggerImageURL,
					show_data_source_nav_home_flickr_trigger_iv, flickrDisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_flickr_trigger_iv));
		}
		
		// instagram
		{
			// Same steps as the Flickr block, but for Instagram.
			ImageView show_data_source_nav_home_instagram_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_instagram_trigger_iv);
			show_data_source_nav_home_instagram_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.INSTAGRAM);
				}
			});

			String instagramNavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getInstagramNavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions instagramDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.instagram_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoader.getInstance().displayImage(instagramNavHomeTriggerImageURL,
					show_data_source_nav_home_instagram_trigger_iv, instagramDisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_instagram_trigger_iv));
		}
    	
		// px500
		{
			// Same steps as the Flickr block, but for the PX500 source.
			ImageView show_data_source_nav_home_px500_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_px500_trigger_iv);
			show_data_source_nav_home_px500_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.PX500);
				}
			});

			String px500NavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getPX500NavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions px500DisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.px500_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoader.getInstance().displayImage(px500NavHomeTriggerImageURL,
					show_data_source_nav_home_px500_trigger_iv, px500DisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_px500_trigger_iv));
		}
		
		// imgur
		{
			// Same steps as the Flickr block, but for Imgur.
			ImageView show_data_source_nav_home_imgur_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_imgur_trigger_iv);
			show_data_source_nav_home_imgur_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.IMGUR);
				}
			});

			String imgurNavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getImgurNavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions imgurDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.imgur_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoader.getInstance().displayImage(imgurNavHomeTriggerImageURL,
					show_data_source_nav_home_imgur_trigger_iv, imgurDisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_imgur_trigger_iv));
		}
		
		// reddit
		{
			// Same steps as the Flickr block, but for Reddit.
			ImageView show_data_source_nav_home_reddit_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_reddit_trigger_iv);
			show_data_source_nav_home_reddit_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.REDDIT);
				}
			});

			String redditNavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getRedditNavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions redditDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.reddit_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoader.getInstance().displayImage(redditNavHomeTriggerImageURL,
					show_data_source_nav_home_reddit_trigger_iv, redditDisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_reddit_trigger_iv));
		}
		
		// facebook
		{
			// Same steps as the Flickr block, but for Facebook.
			ImageView show_data_source_nav_home_facebook_trigger_iv = (ImageView) this.findViewById(R.id.show_data_source_nav_home_facebook_trigger_iv);
			show_data_source_nav_home_facebook_trigger_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoto(DataSourceType.FACEBOOK);
				}
			});

			String facebookNavHomeTriggerImageURL = ((TSIApp) getApplicationContext()).getFacebookNavHomeTriggerImageURL();
			// 初始化DisplayImageOptions
			DisplayImageOptions facebookDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.facebook_nav_icon).cacheOnDisc().cacheInMemory()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoader.getInstance().displayImage(facebookNavHomeTriggerImageURL,
					show_data_source_nav_home_facebook_trigger_iv, facebookDisplayImageOptions,
					new DefaultTSIImageLoadingListener(this, show_data_source_nav_home_facebook_trigger_iv));
		}
	}

	/**
	 * Receives one of the DataSourceType values bound by the thumbnail clicks above.
	 */
	private void showPhoto(int dataSourceType) {
		// 1.准备Intent
		Intent intent = new Intent();
		intent.setClass(this, ShowPhotoActivity.class);

		// 2.准备Bundle
		Bundle args = new Bundle();
		// "DataSourceType" is the same extras key that the single-photo activities in this package
		// read.
		args.putInt("DataSourceType", dataSourceType);
		intent.putExtras(args);

		// 3.打开ShowPhotoActivity
		startActivity(intent);
	}
}
