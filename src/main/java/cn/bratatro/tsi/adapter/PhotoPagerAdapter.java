/*
 * Builds one ViewPager page per Photo in a shared list, for one photo source that is fixed when
 * the adapter is created. instantiateItem inflates the page and calls renderPhoto, which sets the
 * per-source styling fields and, for some sources, starts network requests whose callbacks write
 * counts, owner data and descriptions back into the Photo and the page's views. It then loads the
 * small image and, once that completes, the medium image on top, and asks the app's shared list to
 * load more photos as paging nears the end. Taps open a full-screen activity by index, and the
 * share button reads the cached small image.
 */
package cn.bratatro.tsi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.tsi.ShowSinglePhotoFullScreenActivity;
import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.common.ITSIImageOnLoadingCompleteListener;
import cn.bratatro.tsi.common.ShareAppChooserDialog;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.constant.DataSourceType;
import cn.bratatro.tsi.facebook.conn.FacebookConnector;
import cn.bratatro.tsi.facebook.conn.IFacebookToRenderListener;
import cn.bratatro.tsi.flickr.conn.FlickrConnector;
import cn.bratatro.tsi.flickr.conn.IFlickrToRenderListener;
import cn.bratatro.tsi.imgur.conn.IImgurToRenderListener;
import cn.bratatro.tsi.imgur.conn.ImgurConnector;
import cn.bratatro.tsi.object.Photo;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Pages are the inflated views themselves, so instantiateItem returns the view and
 * isViewFromObject compares by equality.
 */
public class PhotoPagerAdapter extends PagerAdapter {

	private Context photoPagerContext;

	/**
	 * Zero means no background colour has been chosen yet; renderPhoto replaces it with a non-zero
	 * colour for every source, including the default branch.
	 */
	private int photoDescBackgroundColor = 0;

	/**
	 * Source id compared against DataSourceType constants; it picks the styling and fetch branch
	 * in renderPhoto and whether the dislike controls show.
	 */
	private int dataSourceType = -1;

	private List<Photo> photoList;

	/**
	 * Rewritten by renderPhoto on each page build; every branch currently assigns the same
	 * placeholder.
	 */
	private int imagePlaceholderResouceID = R.drawable.image_placeholder;

	private int titleBarDividerResouceID = R.drawable.title_bar_divider_1;

	private ViewPager viewPager;

	/**
	 * Latch that lets only one load-more request fire until paging moves far enough back to re-arm
	 * it; see the index check in instantiateItem.
	 */
	private boolean isLoadMoreAvailable = true;

	private Handler handler = new Handler();

	/**
	 * Options for the owner avatar, shared by every page and by the Flickr getInfo callback; an
	 * empty URI shows the owner placeholder, and results are cached on disc and in memory.
	 */
	private DisplayImageOptions displayOwnerPhotoOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.owner_photo_placeholder)
			.cacheOnDisc().cacheInMemory()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

	/**
	 * The list is held by reference, so photos added to it by a load-more appear once the pager is
	 * notified of the change.
	 */
	public PhotoPagerAdapter(Context photoPagerContext, List<Photo> photoList,
			int dataSourceType, ViewPager viewPager) {
		this.photoPagerContext = photoPagerContext;
		this.photoList = photoList;
		this.dataSourceType = dataSourceType;
		this.viewPager = viewPager;
	}

	@Override
	public int getCount() {
		// A null list yields zero pages instead of failing.
		int counter = 0;
		if (null != photoList) {
			counter = photoList.size();
		}
		return counter;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		View photoPageView = View.inflate(photoPagerContext,
				R.layout.show_single_photo_list_item, null);
		// Precondition: position must be below photoList.size(), which getCount guarantees for
		// pager calls.
		final Photo photo = photoList.get(position);
		// Must run before the colour check below: renderPhoto sets photoDescBackgroundColor, which
		// starts at zero, so without this call the first page would keep the layout's own
		// background.
		this.renderPhoto(photo, this.dataSourceType, photoPageView);

		if (0 != this.photoDescBackgroundColor) {
			LinearLayout show_single_photo_list_item_top_desc_ll = (LinearLayout) photoPageView
					.findViewById(R.id.show_single_photo_list_item_top_desc_ll);
			show_single_photo_list_item_top_desc_ll
					.setBackgroundColor(this.photoDescBackgroundColor);
		}

		// Owner fields are optional; when null, the layout's own views are left unchanged.
		if (null != photo.getOwnerPhotoURL()) {
			ImageView show_single_photo_list_item_top_desc_owner_photo_iv = (ImageView) photoPageView
					.findViewById(R.id.show_single_photo_list_item_top_desc_owner_photo_iv);
			ImageLoader.getInstance().displayImage(photo.getOwnerPhotoURL(),
					show_single_photo_list_item_top_desc_owner_photo_iv,
					this.displayOwnerPhotoOptions,
					new DefaultTSIImageLoadingListener(photoPagerContext,
							show_single_photo_list_item_top_desc_owner_photo_iv));
		}

		if (null != photo.getOwnerName()) {
			TextView show_single_photo_list_item_top_desc_owner_name_tv = (TextView) photoPageView
					.findViewById(R.id.show_single_photo_list_item_top_desc_owner_name_tv);
			show_single_photo_list_item_top_desc_owner_name_tv.setText(photo
					.getOwnerName());
		}

		if (null != photo.getTitle()) {
			TextView show_single_photo_list_item_top_desc_title_tv = (TextView) photoPageView
					.findViewById(R.id.show_single_photo_list_item_top_desc_title_tv);
			show_single_photo_list_item_top_desc_title_tv.setText(photo
					.getTitle());
		}

		// The context must be an Activity, or this cast throws ClassCastException.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) photoPagerContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// Both image views get full width and a height of the screen width minus 54dp. Example:
		// 720 px wide at density 2.0 gives 720 − 108 = 612 px high.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				(int) (displayMetrics.widthPixels - 54f * displayMetrics.density));

		final ImageView show_single_photo_list_item_thumbnail_iv = (ImageView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_thumbnail_iv);
		// The placeholder shows until the loader replaces it, and a reused placeholder ID keeps
		// the page from showing an empty area.
		show_single_photo_list_item_thumbnail_iv
				.setImageResource(this.imagePlaceholderResouceID);
		show_single_photo_list_item_thumbnail_iv.setLayoutParams(layoutParams);

		final ImageView show_single_photo_list_item_image_iv = (ImageView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_image_iv);
		show_single_photo_list_item_image_iv
				.setImageResource(this.imagePlaceholderResouceID);
		show_single_photo_list_item_image_iv.setLayoutParams(layoutParams);

		// Built per page because the placeholder ID can change with each renderPhoto call.
		final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(this.imagePlaceholderResouceID)
				.cacheOnDisc().cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Pages built off-screen only warm the caches: the small image is fetched, then the medium
		// one, with no view attached. The current page skips this because the display calls below
		// load the same URLs into views.
		if (position != this.viewPager.getCurrentItem()) {
			ImageLoader.getInstance().loadImage(this.photoPagerContext,
					photo.getUrlForSmall(), displayImageOptions,
					new DefaultTSIImageLoadingListener(photoPagerContext,
							new ITSIImageOnLoadingCompleteListener() {

								@Override
								public void onLoadingComplete(
										ImageView imageView, Bitmap bitmap) {

									// The null listener means the medium bitmap is only cached,
									// not shown.
									ImageLoader.getInstance().loadImage(
											PhotoPagerAdapter.this.photoPagerContext,
											photo.getUrlForMedium(),
											displayImageOptions, null);
								}
							}));
		}

		// The thumbnail view gets the small image first; only after it completes does the medium
		// request start, so the larger image never races ahead of the thumbnail.
		ImageLoader.getInstance().displayImage(
				photo.getUrlForSmall(),
				show_single_photo_list_item_thumbnail_iv,
				displayImageOptions,
				new DefaultTSIImageLoadingListener(photoPagerContext,
						show_single_photo_list_item_thumbnail_iv,
						new ITSIImageOnLoadingCompleteListener() {

							@Override
							public void onLoadingComplete(ImageView imageView,
									Bitmap bitmap) {
								// The tap handler is attached only after the thumbnail loads, so a
								// page still showing its placeholder does not open the full-screen
								// view.
								imageView
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												PhotoPagerAdapter.this
														.showSinglePhotoFullScreen(position);
											}
										});

								// The medium image goes into the second view; its listener also
								// gets the thumbnail view.
								ImageLoader
										.getInstance()
										.displayImage(
												photo.getUrlForMedium(),
												show_single_photo_list_item_image_iv,
												displayImageOptions,
												new DefaultTSIImageLoadingListener(
														PhotoPagerAdapter.this.photoPagerContext,
														show_single_photo_list_item_image_iv,
														show_single_photo_list_item_thumbnail_iv,
														new ITSIImageOnLoadingCompleteListener() {

															@Override
															public void onLoadingComplete(
																	ImageView imageView,
																	Bitmap bitmap) {
																// The medium view gets the same tap handler once its
																// own load finishes.
																imageView
																		.setOnClickListener(new View.OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {
																				PhotoPagerAdapter.this
																						.showSinglePhotoFullScreen(position);
																			}
																		});
															}
														}));
							}
						}));

		// Measures the position against the largest multiple of 8 not above the page count.
		// Example with 24 pages: position 20 gives 21 − 24 = −3, position 16 gives −7, position 10
		// gives −13.
		int index = position + 1 - (getCount() / 8) * 8;
		// Positions whose index is above −7 (17 and up when there are 24 pages) ask the app's
		// shared photo list view to load more, once, then clear the latch so neighbouring pages do
		// not repeat the request.
		if (index > -7) {
			if (this.isLoadMoreAvailable) {
				this.isLoadMoreAvailable = false;

				((TSIApp) photoPagerContext.getApplicationContext())
						.getSharedPhotoListView().startLoadMore();
			}
		} else if (index < -7) {
			// Only pages well before that window (index below −7, such as position 10 of 24)
			// re-arm the latch; an index of exactly −7 leaves it unchanged.
			this.isLoadMoreAvailable = true;
		}

		// The description is rendered as HTML, and the text view is made visible only when a
		// description exists.
		if (null != photo.getDesc()) {
			TextView show_single_photo_list_item_bottom_desc_desc_tv = (TextView) photoPageView
					.findViewById(R.id.show_single_photo_list_item_bottom_desc_desc_tv);
			show_single_photo_list_item_bottom_desc_desc_tv.setText(Html
					.fromHtml(photo.getDesc()));
			show_single_photo_list_item_bottom_desc_desc_tv
					.setVisibility(View.VISIBLE);
		}

		TextView show_single_photo_list_item_top_desc_like_counter_tv = (TextView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_like_counter_tv);
		// Counters use −1 for 'not yet known'; any negative value is shown as 0 until a fetch
		// fills it in.
		if (photo.getLikeCounter() >= 0) {
			show_single_photo_list_item_top_desc_like_counter_tv.setText(Integer
					.toString(photo.getLikeCounter()));
		} else {
			show_single_photo_list_item_top_desc_like_counter_tv.setText("0");
		}

		ImageView show_single_photo_list_item_top_desc_dislike_trigger_iv = (ImageView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_dislike_trigger_iv);

		TextView show_single_photo_list_item_top_desc_dislike_counter_tv = (TextView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_dislike_counter_tv);
		// Dislike controls appear only for Imgur and Reddit. They are hidden for every other
		// source.
		if (DataSourceType.IMGUR == this.dataSourceType || DataSourceType.REDDIT == this.dataSourceType) {
			show_single_photo_list_item_top_desc_dislike_trigger_iv
					.setVisibility(View.VISIBLE);
			show_single_photo_list_item_top_desc_dislike_counter_tv
					.setVisibility(View.VISIBLE);

			if (photo.getDislikeCounter() >= 0) {
				show_single_photo_list_item_top_desc_dislike_counter_tv
						.setText(Integer.toString(photo.getDislikeCounter()));
			} else {
				show_single_photo_list_item_top_desc_dislike_counter_tv
						.setText("0");
			}
		} else {
			show_single_photo_list_item_top_desc_dislike_trigger_iv
					.setVisibility(View.GONE);
			show_single_photo_list_item_top_desc_dislike_counter_tv
					.setVisibility(View.GONE);
		}

		TextView show_single_photo_list_item_top_desc_comments_counter_tv = (TextView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_comments_counter_tv);
		// The Imgur, Facebook and Flickr fetches update this same view when a comment count
		// arrives.
		if (photo.getCommentsCounter() >= 0) {
			show_single_photo_list_item_top_desc_comments_counter_tv
					.setText(Integer.toString(photo.getCommentsCounter()));
		} else {
			show_single_photo_list_item_top_desc_comments_counter_tv
					.setText("0");
		}

		ImageView show_single_photo_list_item_top_desc_title_bar_divider_iv = (ImageView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_title_bar_divider_iv);
		// The divider drawable comes from the renderPhoto branch for the current source.
		show_single_photo_list_item_top_desc_title_bar_divider_iv
				.setImageResource(this.titleBarDividerResouceID);

		ImageView show_single_photo_list_item_top_desc_share_trigger_iv = (ImageView) photoPageView
				.findViewById(R.id.show_single_photo_list_item_top_desc_share_trigger_iv);
		// Each page's share button is bound to that page's Photo.
		show_single_photo_list_item_top_desc_share_trigger_iv
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PhotoPagerAdapter.this.sharePhoto(photo);
					}
				});

		((ViewPager) container).addView(photoPageView, 0);

		// The view was added to the container above; destroyItem later removes this same object.
		return photoPageView;
	}

	/**
	 * Shares only when the disc cache returns a file for the small image URL; otherwise a tap does
	 * nothing.
	 */
	private void sharePhoto(Photo photo) {
		String sharePhotoURL = photo.getUrlForSmall();
		// The URL is encoded with the listed characters left as they are, and the result is the
		// key used for the disc cache lookup.
		File file = ImageLoader.getInstance().getDiscCache()
				.get(Uri.encode(sharePhotoURL, "@#&=*+-_.,:!?()/~'%"));
		if (null != file) {
			ShareAppChooserDialog.Builder shareAppChooserDialogBuilder = new ShareAppChooserDialog.Builder(
					photoPagerContext, file, sharePhotoURL);
			shareAppChooserDialogBuilder.create().show();
		}
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		return view.equals(object);
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so after recreation the pager rebuilds pages from photoList.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * Sets the per-source colors and drawables, then starts any fetches that source needs.
	 * Instagram, 500px and Reddit only set styling. Unknown types fall back to Flickr's styling.
	 */
	private void renderPhoto(final Photo photo, int dataSourceType,
			final View photoPageView) {

		// Styling fields are overwritten on each call; because dataSourceType is fixed per
		// adapter, every page gets the same values.
		switch (dataSourceType) {
		case DataSourceType.FLICKR:
			this.photoDescBackgroundColor = 0xFF33B5E5;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_1;
			this.renderFlickrPhoto(photo, photoPageView);
			break;
		case DataSourceType.INSTAGRAM:
			this.photoDescBackgroundColor = 0xFF669900;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_2;
			break;
		case DataSourceType.PX500:
			this.photoDescBackgroundColor = 0xFFFF8800;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_3;
			break;

		case DataSourceType.IMGUR:
			this.photoDescBackgroundColor = 0xFFFF4444;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_4;
			this.renderImgurPhoto(photo, photoPageView);
			break;
		case DataSourceType.REDDIT:
			this.photoDescBackgroundColor = 0xFF33B5E5;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_1;
			break;

		case DataSourceType.FACEBOOK:
			this.photoDescBackgroundColor = 0xFF669900;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_2;
			this.renderFacebookPhoto(photo, photoPageView);
			break;
		default:
			this.photoDescBackgroundColor = 0xFF33B5E5;
			this.imagePlaceholderResouceID = R.drawable.image_placeholder;
			this.titleBarDividerResouceID = R.drawable.title_bar_divider_1;
			break;
		}

	}

	/**
	 * Fills in Imgur data missing from the Photo; each request runs only while its field is still
	 * unknown.
	 */
	private void renderImgurPhoto(final Photo photo, final View photoPageView) {
		if (null != photo.getId()) {
			// −1 marks an unknown comment count; the request path is
			// gallery/image/<id>/comments/count.
			if (-1 == photo.getCommentsCounter()) {
				ImgurConnector imgurConnector = new ImgurConnector(
						this.photoPagerContext);
				imgurConnector
						.setToRenderListener(new IImgurToRenderListener() {

							@Override
							public void toRender(Map<String, Object> result) {
								if (null != result) {
									try {
										Integer status = (Integer) result
												.get("status");
										Boolean success = (Boolean) result
												.get("success");
										// The count is used only when status is 200 and success is
										// true; a missing key or a value of the wrong type aborts
										// the callback through the caught exception.
										if (null != status && 200 == status
												&& null != success && success) {
											Integer commentsCounter = (Integer) result
													.get("data");
											if (null != commentsCounter) {
												photo.setCommentsCounter(commentsCounter);
												TextView show_single_photo_list_item_top_desc_comments_counter_tv = (TextView) photoPageView
														.findViewById(R.id.show_single_photo_list_item_top_desc_comments_counter_tv);
												show_single_photo_list_item_top_desc_comments_counter_tv
														.setText(Integer.toString(photo
																.getCommentsCounter()));
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("gallery/image/");
				paramsStrBuf.append(photo.getId());
				paramsStrBuf.append("/comments/count");

				imgurConnector.execute(paramsStrBuf.toString());
			}

			// Requests image/<id> for the description; the callback only stores it on the Photo,
			// and it appears when the page is next built.
			if (null == photo.getDesc()) {
				ImgurConnector imgurConnector = new ImgurConnector(
						this.photoPagerContext);
				imgurConnector
						.setToRenderListener(new IImgurToRenderListener() {

							@SuppressWarnings("unchecked")
							@Override
							public void toRender(Map<String, Object> result) {
								if (null != result) {
									try {
										Integer status = (Integer) result
												.get("status");
										Boolean success = (Boolean) result
												.get("success");
										if (null != status && 200 == status
												&& null != success && success) {
											Map<String, Object> data = (Map<String, Object>) result
													.get("data");
											if (null != data) {
												String description = (String) data
														.get("description");
												// A missing description is stored as an empty
												// string, so the null check above stops the request
												// from repeating when the page is built again.
												if (null != description) {
													photo.setDesc(description);
												} else {
													photo.setDesc("");
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf.append("image/");
				paramsStrBuf.append(photo.getId());

				imgurConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Fetches like and comment counts through one FQL query when either count is still −1; the
	 * query embeds the photo id and the app's Facebook access token.
	 */
	private void renderFacebookPhoto(final Photo photo, final View photoPageView) {
		if (null != photo.getId()) {
			if (-1 == photo.getLikeCounter()
					|| -1 == photo.getCommentsCounter()) {
				FacebookConnector facebookConnector = new FacebookConnector(
						this.photoPagerContext);
				facebookConnector
						.setToRenderListener(new IFacebookToRenderListener() {

							@SuppressWarnings("unchecked")
							@Override
							public void toRender(Map<String, Object> result) {
								if (null != result) {
									try {
										// Reads only the first row of the data list; an empty or
										// missing list leaves both counts unchanged.
										List<Object> dataList = (List<Object>) result
												.get("data");
										if (null != dataList
												&& dataList.size() != 0) {
											Map<String, Object> data = (Map<String, Object>) dataList
													.get(0);
											if (null != data) {
												Map<String, Object> like_info = (Map<String, Object>) data
														.get("like_info");
												if (null != like_info) {
													Integer like_count = (Integer) like_info
															.get("like_count");
													if (null != like_count) {
														photo.setLikeCounter(like_count);
														TextView show_single_photo_list_item_top_desc_like_counter_tv = (TextView) photoPageView
																.findViewById(R.id.show_single_photo_list_item_top_desc_like_counter_tv);
														show_single_photo_list_item_top_desc_like_counter_tv
																.setText(Integer.toString(photo
																		.getLikeCounter()));
													}
												}

												// Like and comment info are handled independently,
												// so one can update even if the other is absent.
												Map<String, Object> comment_info = (Map<String, Object>) data
														.get("comment_info");
												if (null != comment_info) {
													Integer comment_count = (Integer) comment_info
															.get("comment_count");
													if (null != comment_count) {
														photo.setCommentsCounter(comment_count);
														TextView show_single_photo_list_item_top_desc_comments_counter_tv = (TextView) photoPageView
																.findViewById(R.id.show_single_photo_list_item_top_desc_comments_counter_tv);
														show_single_photo_list_item_top_desc_comments_counter_tv
																.setText(Integer.toString(photo
																		.getCommentsCounter()));
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						});

				StringBuffer paramsStrBuf = new StringBuffer();
				paramsStrBuf
						.append("fql?q=SELECT+comment_info+,+like_info+FROM+photo+WHERE+object_id='");
				paramsStrBuf.append(photo.getId());
				paramsStrBuf.append("'&access_token=");
				paramsStrBuf.append(TSIApp.getFacebookAccessToken());

				facebookConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Two independent Flickr requests: getFavorites for the like count, and getInfo for owner,
	 * description and comments.
	 */
	@SuppressWarnings("unchecked")
	private void renderFlickrPhoto(final Photo photo, final View photoPageView) {
		if (null != photo.getId()) {
			// Only the favourites total is read, so one favourite per page is enough to get it.
			if (-1 == photo.getLikeCounter()) {
				FlickrConnector flickrLikeConnector = new FlickrConnector(
						this.photoPagerContext);
				flickrLikeConnector
						.setToRenderListener(new IFlickrToRenderListener() {

							@Override
							public void toRender(Map<String, Object> result) {
								try {
									if (null != result) {
										String stat = (String) result
												.get("stat");
										// Results are used only when stat is "ok"; the total
										// arrives as a string and is parsed, and a parse failure
										// is caught and leaves the counter at −1.
										if ("ok".equals(stat)) {
											Map<String, Object> rawPhoto = (Map<String, Object>) result
													.get("photo");
											if (null != rawPhoto) {
												photo.setLikeCounter(Integer
														.parseInt((String) rawPhoto
																.get("total")));

												TextView show_single_photo_list_item_top_desc_like_counter_tv = (TextView) photoPageView
														.findViewById(R.id.show_single_photo_list_item_top_desc_like_counter_tv);
												show_single_photo_list_item_top_desc_like_counter_tv
														.setText(Integer
																.toString(photo
																		.getLikeCounter()));
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						});

				StringBuffer likeParamsStrBuf = new StringBuffer();
				likeParamsStrBuf.append("&method=flickr.photos.getFavorites");
				likeParamsStrBuf.append("&page=");
				likeParamsStrBuf.append(1);
				likeParamsStrBuf.append("&per_page=");
				likeParamsStrBuf.append(1);
				likeParamsStrBuf.append("&photo_id=");
				likeParamsStrBuf.append(photo.getId());

				flickrLikeConnector.execute(likeParamsStrBuf.toString());
			}

			// getInfo runs if either the description or the comment count is missing, and it
			// overwrites both plus the owner fields.
			if (null == photo.getDesc() || -1 == photo.getCommentsCounter()) {
				FlickrConnector flickrConnector = new FlickrConnector(
						this.photoPagerContext);
				flickrConnector
						.setToRenderListener(new IFlickrToRenderListener() {

							@Override
							public void toRender(Map<String, Object> result) {
								try {
									if (null != result) {
										String stat = (String) result.get("stat");
										if ("ok".equals(stat)) {
											Map<String, Object> rawPhoto = (Map<String, Object>) result
													.get("photo");
											if (null != rawPhoto) {
												// The owner name is overwritten even when username
												// is absent, which sets it to null.
												Map<String, Object> owner = (Map<String, Object>) rawPhoto.get("owner");
												if (null != owner) {
													String username = (String) owner.get("username");
													photo.setOwnerName(username);

													TextView show_single_photo_list_item_top_desc_owner_name_tv = (TextView) photoPageView
															.findViewById(R.id.show_single_photo_list_item_top_desc_owner_name_tv);
													show_single_photo_list_item_top_desc_owner_name_tv.setText(photo
															.getOwnerName());


													Integer iconfarm = (Integer) owner.get("iconfarm");
													// The avatar URL is built only when iconfarm is
													// present.
													if (null != iconfarm) {
														StringBuffer ownerPhotoUrlStrBuf = new StringBuffer();
														String iconserver = (String) owner.get("iconserver");
														// An iconserver of "0" uses Flickr's default buddy
														// icon instead of a per-user one.
														if ("0".equals(iconserver)) {
															ownerPhotoUrlStrBuf.append("http://www.flickr.com/images/buddyicon.gif");
														} else {
															// Otherwise the URL joins the farm number,
															// iconserver and nsid. Example: iconfarm 5,
															// iconserver "1234", nsid "x" gives host farm5 and
															// path 1234/buddyicons/x.jpg.
															ownerPhotoUrlStrBuf.append("http://farm");
															ownerPhotoUrlStrBuf.append(iconfarm);
															ownerPhotoUrlStrBuf.append(".staticflickr.com/");
															ownerPhotoUrlStrBuf.append(iconserver);
															ownerPhotoUrlStrBuf.append("/buddyicons/");
															ownerPhotoUrlStrBuf.append((String) owner.get("nsid"));
															ownerPhotoUrlStrBuf.append(".jpg");
														}

														photo.setOwnerPhotoURL(ownerPhotoUrlStrBuf.toString());

														ImageView show_single_photo_list_item_top_desc_owner_photo_iv = (ImageView) photoPageView
																.findViewById(R.id.show_single_photo_list_item_top_desc_owner_photo_iv);

														ImageLoader.getInstance().displayImage(photo.getOwnerPhotoURL(), show_single_photo_list_item_top_desc_owner_photo_iv,
																PhotoPagerAdapter.this.displayOwnerPhotoOptions,
																new DefaultTSIImageLoadingListener(photoPagerContext,
																		show_single_photo_list_item_top_desc_owner_photo_iv));
													}
												}

												// The description text comes from the _content field
												// and is rendered as HTML.
												Map<String, Object> description = (Map<String, Object>) rawPhoto
														.get("description");
												if (null != description) {
													photo.setDesc((String) description.get("_content"));

													TextView show_single_photo_list_item_bottom_desc_desc_tv = (TextView) photoPageView
															.findViewById(R.id.show_single_photo_list_item_bottom_desc_desc_tv);
													show_single_photo_list_item_bottom_desc_desc_tv.setText(Html
															.fromHtml(photo.getDesc()));
													show_single_photo_list_item_bottom_desc_desc_tv
															.setVisibility(View.VISIBLE);
												}

												Map<String, Object> comments = (Map<String, Object>) rawPhoto
														.get("comments");
												// The comment count arrives as a string in _content;
												// a non-numeric value throws, is caught, and leaves
												// the counter as it was.
												if (null != comments) {
													photo.setCommentsCounter(Integer
															.parseInt((String) comments
																	.get("_content")));
													TextView show_single_photo_list_item_top_desc_comments_counter_tv = (TextView) photoPageView
															.findViewById(R.id.show_single_photo_list_item_top_desc_comments_counter_tv);
													show_single_photo_list_item_top_desc_comments_counter_tv
															.setText(Integer.toString(photo.getCommentsCounter()));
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
				paramsStrBuf.append("&method=flickr.photos.getInfo");
				paramsStrBuf.append("&photo_id=");
				paramsStrBuf.append(photo.getId());

				flickrConnector.execute(paramsStrBuf.toString());
			}
		}
	}

	/**
	 * Opens the full-screen activity and passes the tapped page position as the "PhotoIndex"
	 * extra.
	 */
	private void showSinglePhotoFullScreen(int photoIndex) {

		Intent intent = new Intent();
		intent.setClass(photoPagerContext,
				ShowSinglePhotoFullScreenActivity.class);

		Bundle args = new Bundle();
		args.putInt("PhotoIndex", photoIndex);
		intent.putExtras(args);

		photoPagerContext.startActivity(intent);
	}
}
