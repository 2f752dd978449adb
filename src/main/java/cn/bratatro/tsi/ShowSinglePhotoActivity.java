/*
 * Shows one photo and its details from values the caller put in the intent extras. Titles, owner
 * name, owner avatar, main image and description are each filled in only when their value is
 * present. renderPhoto runs first, before the main image is bound, so the placeholder it chooses
 * is set when the image view is prepared. For Flickr, renderPhoto also starts a
 * flickr.photos.getInfo request, and its callback later replaces the description text. The back
 * arrow and the top icon both finish the activity. The magnifier opens the full-screen activity
 * with the second URL.
 */
package cn.bratatro.tsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.constant.DataSourceType;
import cn.bratatro.tsi.flickr.conn.FlickrConnector;
import cn.bratatro.tsi.flickr.conn.IFlickrToRenderListener;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class ShowSinglePhotoActivity extends Activity {
	// photo of a source
	private String photoID = null;
	/**
	 * A null field means the caller did not pass that value, and its section is skipped below.
	 */
	private String photoURL = null;
	private String photoURL2 = null;
	private String photoTitle = null;
	private String photoDesc = null;
	// owner of the photo
	private String ownerName = null;
	private String ownerPhotoURL = null;
	/**
	 * A value of 0 means no color was given. getInt returns 0 for a missing key, so a fully
	 * transparent color can never be applied.
	 */
	private int photoDescBackgroundColor = 0;

	/**
	 * Stays -1 only when there are no extras at all. If extras exist but lack the key, getInt sets
	 * it to 0.
	 */
	private int dataSourceType = -1;
	/**
	 * Written by renderPhoto before it is read by setImageResource further down in onCreate.
	 */
	private int imagePlaceholderResouceID = R.drawable.image_placeholder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_single_photo);

		// 1.hook Extras
		Bundle args = this.getIntent().getExtras();
		// Without extras, every field keeps its default and renderPhoto falls through to its
		// default branch.
		if (args != null) {
			photoID = args.getString("PhotoID");
			photoURL = args.getString("PhotoURL");
			photoURL2 = args.getString("PhotoURL2");
			photoTitle = args.getString("PhotoTitle");
			photoDesc = args.getString("PhotoDesc");

			ownerName = args.getString("OwnerName");
			ownerPhotoURL = args.getString("OwnerPhotoURL");

			photoDescBackgroundColor = args.getInt("PhotoDescBackgroundColor");

			dataSourceType = args.getInt("DataSourceType");
		}

		// 2.show the top-left arrow/back if clicked then pop the activity back
		ImageView show_single_photo_go_back_iv = (ImageView) this
				.findViewById(R.id.show_single_photo_go_back_iv);
		show_single_photo_go_back_iv
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// finish returns the user to the previous activity on the back stack.
						popBack();
					}
				});

		// 3.show the middle top icon if clicked then pop the activity
		// back
		ImageView show_single_photo_top_icon_iv = (ImageView) this
				.findViewById(R.id.show_single_photo_top_icon_iv);
		show_single_photo_top_icon_iv
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popBack();
					}
				});

		// 4.render images/texts of the photo
		{
			// the main photo
			renderPhoto(photoID, dataSourceType);

			// the photo user who posts the photo
			if (photoDescBackgroundColor != 0) {
				// Colors the top description bar only when a nonzero color was passed.
				LinearLayout show_single_photo_top_desc_ll = (LinearLayout) this
						.findViewById(R.id.show_single_photo_top_desc_ll);
				show_single_photo_top_desc_ll
						.setBackgroundColor(photoDescBackgroundColor);
			}

			// This call passes no display options, unlike the home screen's thumbnails.
			if (ownerPhotoURL != null) {
				ImageView show_single_photo_top_desc_owner_photo_iv = (ImageView) this
						.findViewById(R.id.show_single_photo_top_desc_owner_photo_iv);

				ImageLoader.getInstance().displayImage(ownerPhotoURL,
						show_single_photo_top_desc_owner_photo_iv,
						new DefaultTSIImageLoadingListener(this,
								show_single_photo_top_desc_owner_photo_iv));
			}

			if (ownerName != null) {
				TextView show_single_photo_top_desc_owner_name_tv = (TextView) this
						.findViewById(R.id.show_single_photo_top_desc_owner_name_tv);
				show_single_photo_top_desc_owner_name_tv.setText(ownerName);
			}

			// the photo title
			if (photoTitle != null) {
				// The same title is written to both the top and the bottom title views.
				TextView show_single_photo_top_desc_title_tv = (TextView) this
						.findViewById(R.id.show_single_photo_top_desc_title_tv);
				show_single_photo_top_desc_title_tv.setText(photoTitle);

				TextView show_single_photo_bottom_desc_title_tv = (TextView) this
						.findViewById(R.id.show_single_photo_bottom_desc_title_tv);
				show_single_photo_bottom_desc_title_tv.setText(photoTitle);
			}

			// the main photo
			if (photoURL != null) {
				// initialize layout properties of the photo
				DisplayMetrics displayMetrics = new DisplayMetrics();
				// The image area height is the screen width minus 54 dp. For example, 720 px at
				// density 2 gives 720 - 108 = 612 px. The progress container and the image both
				// get this height.
				this.getWindowManager().getDefaultDisplay()
						.getMetrics(displayMetrics);

				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels - 54 * displayMetrics.density));
				LinearLayout show_single_photo_image_pb_ll = (LinearLayout) this
						.findViewById(R.id.show_single_photo_image_pb_ll);
				show_single_photo_image_pb_ll.setLayoutParams(layoutParams2);

				// RelativeLayout.LayoutParams means the image view's parent must be a
				// RelativeLayout.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels - 54 * displayMetrics.density));
				ImageView show_single_photo_image_iv = (ImageView) this
						.findViewById(R.id.show_single_photo_image_iv);
				// Shows the placeholder until the loader replaces it with the downloaded photo.
				show_single_photo_image_iv.setImageResource(imagePlaceholderResouceID);
				show_single_photo_image_iv.setLayoutParams(layoutParams);
				
				// click the magnifier to show the fullscreen single photo
				ImageView show_single_photo_magnifier_iv = (ImageView) this
						.findViewById(R.id.show_single_photo_magnifier_iv);
				// photoURL2 is read when the tap happens and is passed on unchanged, even if it is
				// null.
				show_single_photo_magnifier_iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSinglePhotoFullScreen(photoURL2);
					}
				});

				// display the main photo
				ImageLoader
						.getInstance()
						.displayImage(
								photoURL,
								show_single_photo_image_iv,
								new DefaultTSIImageLoadingListener(
										this, 
										show_single_photo_image_iv,
										show_single_photo_magnifier_iv,
										show_single_photo_image_pb_ll));
			}

			// the photo title/desc
			if (photoDesc != null) {
				// Html.fromHtml renders the markup in the description, and the view is made
				// visible only when text exists. A later Flickr result can overwrite this text.
				TextView show_single_photo_bottom_desc_desc_tv = (TextView) this
						.findViewById(R.id.show_single_photo_bottom_desc_desc_tv);
				show_single_photo_bottom_desc_desc_tv.setText(Html
						.fromHtml(photoDesc));
				show_single_photo_bottom_desc_desc_tv
						.setVisibility(View.VISIBLE);
			}
		}
	}

	private void renderPhoto(String photoID, int dataSourceType) {
		// Only the FLICKR case does extra work. Every branch, including the literal cases 6 and 7
		// and the default, sets the same placeholder.
		switch (dataSourceType) {
			case DataSourceType.FLICKR:
				renderFlickrPhoto(photoID);
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case DataSourceType.INSTAGRAM:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case DataSourceType.PX500:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case DataSourceType.IMGUR:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case DataSourceType.REDDIT:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case DataSourceType.FACEBOOK:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case 6:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			case 7:
				
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
			default:
				imagePlaceholderResouceID = R.drawable.image_placeholder;
				break;
		}
	}
	
	private void popBack() {
		// Closes this screen. Both top controls use it.
		this.finish();
	}

	/**
	 * render the text photo description of flickr's
	 */
	private void renderFlickrPhoto(String photoID) {
		// A null id sends no request, so the description comes only from the extras.
		if (photoID != null) {
			FlickrConnector flickrConnector = new FlickrConnector(this);
			// The listener is attached before execute, so it is in place before any result can be
			// delivered.
			flickrConnector
					.setToRenderListener(new IFlickrToRenderListener() {
						@Override
						public void toRender(Map<String, Object> result) {
							// The result map is read as Flickr getInfo JSON: "stat" must be "ok",
							// and then the text is taken from photo, then description, then
							// "_content".
							String stat = (String) result.get("stat");

							if ("ok".equals(stat)) {
								@SuppressWarnings("unchecked")
								Map<String, Object> description = (Map<String, Object>) ((Map<String, Object>) result
										.get("photo")).get("description");

								if (description != null) {
									TextView show_single_photo_bottom_desc_desc_tv = (TextView) ShowSinglePhotoActivity.this
											.findViewById(R.id.show_single_photo_bottom_desc_desc_tv);
									show_single_photo_bottom_desc_desc_tv
											.setText(Html
													.fromHtml((String) description
															.get("_content")));
									show_single_photo_bottom_desc_desc_tv
											.setVisibility(View.VISIBLE);
								}
							}
						}
					});

			// The request parameters are built as "&method=flickr.photos.getInfo&photo_id=<id>",
			// with the id appended without URL encoding.
			StringBuffer paramsStrBuf = new StringBuffer();
			paramsStrBuf.append("&method=flickr.photos.getInfo");
			paramsStrBuf.append("&photo_id=");
			paramsStrBuf.append(photoID);

			flickrConnector.execute(paramsStrBuf.toString());
		}
	}
 
	/**
	 * Starts the full-screen activity, passing the URL under the "PhotoURL" key.
	 */
	private void showSinglePhotoFullScreen(String photoURLForFullScreen) {
		// 1.准备Intent
		Intent intent = new Intent();
		intent.setClass(this, ShowSinglePhotoFullScreenActivity.class);

		// 2.准备Bundle
		Bundle args = new Bundle();
		args.putString("PhotoURL", photoURLForFullScreen);
		intent.putExtras(args);

		// 3.打开ShowSinglePhotoFullScreenActivity
		startActivity(intent);
	}
}
