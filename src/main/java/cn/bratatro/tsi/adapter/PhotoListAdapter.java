/*
 * Backs a paged photo list: the adapter turns a flat list of photos into full-screen pages, the
 * first holding five photos and every later page eight, and fills each slot by loading the photo's
 * small URL through the shared image loader. getCount derives the number of pages from the list
 * size and the more-data flag. getView maps a page number back to list indexes and reuses a
 * recycled page only when it has the matching layout. A tap on a loaded slot calls
 * showSinglePhoto, which places the whole list and its list view in the application object and
 * starts the single-photo screen with the data source type and the tapped index. The list is held
 * by reference, so photos the caller adds appear once the list asks for its pages again.
 */
package cn.bratatro.tsi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.bratatro.tsi.ShowSinglePhotoActivity2;
import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.common.ITSIImageOnLoadingCompleteListener;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.constant.DataSourceType;
import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * On every page a slot gets its click listener only from its image's completion callback, so
 * opening a photo is tied to its image having loaded.
 */
public class PhotoListAdapter extends BaseAdapter {

	/**
	 * Used to inflate pages and to start the single-photo screen; getView casts it to Activity to
	 * read the display size, so it has to be an Activity.
	 */
	private Context photoListContext;
	/**
	 * Held by reference, and the same list is handed to the application object on a tap; its size
	 * drives both the page count and which slots are visible. getView reads its size without a
	 * null check, which holds only because getCount returns 0 pages for a null list.
	 */
	private List<Photo> photoList;
	/**
	 * Not used for display here; it is only passed on to the application object when a photo is
	 * opened.
	 */
	private XListView photoListView;
	/**
	 * Drawable shown for an empty URI and set into each slot before its load starts.
	 */
	private int imagePlaceholderResouceID = R.drawable.image_placeholder;
	/**
	 * Shared by every photo slot: placeholder on an empty URI, disk and memory caching, and
	 * IN_SAMPLE_INT decoding, so large images are subsampled by a whole-number factor.
	 */
	private DisplayImageOptions displayImageOptions;
	/**
	 * Same caching and scaling as displayImageOptions, but with the owner placeholder for an empty
	 * URI.
	 */
	private DisplayImageOptions displayOwnerPhotoOptions;
	private int photoDescBackgroundColor;
	/**
	 * One of the DataSourceType constants; it chooses the placeholder and is forwarded to the
	 * single-photo screen.
	 */
	private int dataSourceType;
	/**
	 * Starts true; decides whether a partly filled trailing page is counted (see getCount).
	 */
	private boolean isMoreDataAvailable = true;

	/**
	 * Stores its inputs and builds both image option sets once, so every getView call reuses the
	 * same options.
	 */
	public PhotoListAdapter(Context photoListContext, List<Photo> photoList,
			int photoDescBackgroundColor, int dataSourceType,
			XListView photoListView) {
		this.photoListContext = photoListContext;
		this.photoList = photoList;
		this.photoDescBackgroundColor = photoDescBackgroundColor;
		this.dataSourceType = dataSourceType;
		this.photoListView = photoListView;

		// Picks the placeholder by data source; a type not listed keeps the field's initial
		// drawable.
		switch (dataSourceType) {
		case DataSourceType.FLICKR:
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
		}
		// Built after the switch because it captures the chosen placeholder id.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(imagePlaceholderResouceID).cacheOnDisc()
				.cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// Kept apart from displayImageOptions only for its own empty-URI drawable.
		displayOwnerPhotoOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.owner_photo_placeholder).cacheOnDisc()
				.cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
	}

	/**
	 * Changes the page count only when getCount runs again; set it to false once the source has no
	 * more photos so that the last partial page is shown.
	 */
	public void setMoreDataAvailable(boolean isMoreDataAvailable) {
		this.isMoreDataAvailable = isMoreDataAvailable;
	}

	/**
	 * Each list row is a whole page of photos, so the count is of pages, not photos.
	 */
	@Override
	public int getCount() {
		// A null list gives zero pages; any non-null list, even an empty one, gives at least the
		// first page.
		int counter = 0;
		if (photoList != null) {
			counter = 1;
			// the first page holds 5 photos, every further page 8
			if (photoList.size() > 5) {
				// While more photos may arrive, only complete pages of 8 are counted: 20 photos
				// give (20 - 5) / 8 = 1.875, floored to 1, so 2 pages, and photos 13 to 19 wait
				// for the next load.
				if (isMoreDataAvailable) {
					counter += (int) Math.floor((photoList.size() - 5) / 8.0f);
				} else {
					// With no more data the trailing partial page is counted: the same 20 photos
					// give ceil(1.875) = 2, so 3 pages, the last showing indexes 13 to 19 with its
					// eighth slot hidden.
					counter += (int) Math.ceil((photoList.size() - 5) / 8.0f);
				}
			}
		}
		return counter;
	}

	@Override
	public Object getItem(int position) {
		// Returns the page number itself, boxed, not a Photo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The page number doubles as the row id.
		return position;
	}

	/**
	 * Builds or refills one page. Every slot gets the placeholder, starts an asynchronous load and
	 * is made visible; when the list has no photo for a slot, that slot is hidden instead.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View showPhotoListItemView = null;
		// Page 0 uses the five-slot layout and all later pages the eight-slot one. Both share a
		// single view type, so a recycled view is reused only if it contains an id unique to the
		// wanted layout; otherwise a new one is inflated.
		if (position == 0) {
			// first page
			if (convertView != null
					&& (ImageView) convertView
							.findViewById(R.id.show_photo_list_item_first_image_1_iv) != null) {
				showPhotoListItemView = convertView;
			} else {
				// Inflated without a parent; the layout params set at the end of this method
				// supply its size.
				showPhotoListItemView = View.inflate(photoListContext,
						R.layout.show_photo_list_item_first, null);
			}
			// Page 0's first photo uses two views: its small image in the thumbnail view and, once
			// that loads, its medium image in the large view.
			final ImageView show_photo_list_item_first_thumbnail_1_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_thumbnail_1_iv);
			final ImageView show_photo_list_item_first_image_1_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_image_1_iv);
			// With an empty list the thumbnail is hidden and no load starts.
			if (photoList.size() > 0) {
				// The placeholder replaces whatever a recycled view showed until the new image
				// arrives.
				show_photo_list_item_first_thumbnail_1_iv
						.setImageResource(imagePlaceholderResouceID);
				// The medium load is started only from the thumbnail's completion callback, so the
				// larger image never starts loading before the small one has finished.
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(0).getUrlForSmall(),
								show_photo_list_item_first_thumbnail_1_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_first_thumbnail_1_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap thumbnailBitmap) {
												// Tapping the thumbnail opens photo 0 at index 0.
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(0),
																		0);
															}
														});
												// Placeholder first, so the large view does not keep
												// showing an earlier image while the medium one
												// loads.
												show_photo_list_item_first_image_1_iv
														.setImageResource(imagePlaceholderResouceID);
												ImageLoader
														.getInstance()
														.displayImage(
																photoList.get(0)
																		.getUrlForMedium(),
																show_photo_list_item_first_image_1_iv,
																displayImageOptions,
																new DefaultTSIImageLoadingListener(
																		photoListContext,
																		show_photo_list_item_first_image_1_iv,
																		new ITSIImageOnLoadingCompleteListener() {

																			@Override
																			public void onLoadingComplete(
																					ImageView imageView,
																					Bitmap bitmap) {
																				// Both views of photo 0 open the same photo at the
																				// same index.
																				imageView
																						.setOnClickListener(new OnClickListener() {

																							@Override
																							public void onClick(
																									View v) {
																								showSinglePhoto(
																										photoList
																												.get(0),
																										0);
																							}
																						});
																			}
																		}));

											}
										}));
				// Made visible right after the load starts, so the placeholder shows while
				// loading; a recycled page may have had it hidden.
				show_photo_list_item_first_thumbnail_1_iv
						.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_first_thumbnail_1_iv
						.setVisibility(View.GONE);
			}

			// Slots 2 to 5 of page 0 show photos 1 to 4 by their small URLs, each hidden when the
			// list is too short: a list of 3 photos fills the thumbnail, the large view and slots
			// 2 and 3, and hides slots 4 and 5.
			final ImageView show_photo_list_item_first_image_2_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_image_2_iv);
			if (photoList.size() > 1) {
				show_photo_list_item_first_image_2_iv
						.setImageResource(imagePlaceholderResouceID);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(1).getUrlForSmall(),
								show_photo_list_item_first_image_2_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_first_image_2_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(1),
																		1);
															}
														});

											}
										}));
				// Made visible again because a recycled page may have had this slot hidden for a
				// shorter list.
				show_photo_list_item_first_image_2_iv
						.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_first_image_2_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_first_image_3_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_image_3_iv);
			if (photoList.size() > 2) {
				show_photo_list_item_first_image_3_iv
						.setImageResource(imagePlaceholderResouceID);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(2).getUrlForSmall(),
								show_photo_list_item_first_image_3_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_first_image_3_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(2),
																		2);
															}
														});

											}
										}));
				show_photo_list_item_first_image_3_iv
						.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_first_image_3_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_first_image_4_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_image_4_iv);
			if (photoList.size() > 3) {
				show_photo_list_item_first_image_4_iv
						.setImageResource(imagePlaceholderResouceID);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(3).getUrlForSmall(),
								show_photo_list_item_first_image_4_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_first_image_4_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(3),
																		3);
															}
														});

											}
										}));
				show_photo_list_item_first_image_4_iv
						.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_first_image_4_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_first_image_5_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_first_image_5_iv);
			if (photoList.size() > 4) {
				show_photo_list_item_first_image_5_iv
						.setImageResource(imagePlaceholderResouceID);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(4).getUrlForSmall(),
								show_photo_list_item_first_image_5_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_first_image_5_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(4),
																		4);
															}
														});

											}
										}));
				show_photo_list_item_first_image_5_iv
						.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_first_image_5_iv.setVisibility(View.GONE);
			}
		} else {
			// Same layout check as on page 0, keyed on an id that only the eight-slot layout has.
			if (convertView != null
					&& (ImageView) convertView
							.findViewById(R.id.show_photo_list_item_image_1_iv) != null) {
				showPhotoListItemView = convertView;
			} else {
				showPhotoListItemView = View.inflate(photoListContext,
						R.layout.show_photo_list_item, null);
			}
			// Page n starts after the 5 photos of page 0 and the 8 of each page in between: page 1
			// starts at 5, and page 2 at (2 - 1) * 8 + 5 = 13, showing indexes 13 to 20.
			final int startIndex = (position - 1) * 8 + 5;
			final ImageView show_photo_list_item_image_1_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_1_iv);
			// Each of the eight slots shows photo startIndex + k when the list is long enough and
			// is hidden otherwise, so on a short last page the trailing slots disappear.
			if (photoList.size() > startIndex) {
				show_photo_list_item_image_1_iv
						.setImageResource(imagePlaceholderResouceID);
				// A reused page loses the tap of the photo it showed before until this one loads.
				show_photo_list_item_image_1_iv.setOnClickListener(null);
				// startIndex is final so the click callback can capture it; the list is read again
				// at tap time, so a tap opens whatever photo is at that index by then.
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex).getUrlForSmall(),
								show_photo_list_item_image_1_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_1_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex),
																		startIndex);
															}
														});

											}
										}));
				// Made visible again for the same reason as on page 0: this page may be a recycled
				// one that had the slot hidden.
				show_photo_list_item_image_1_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_1_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_2_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_2_iv);
			if (photoList.size() > startIndex + 1) {
				show_photo_list_item_image_2_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_2_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 1).getUrlForSmall(),
								show_photo_list_item_image_2_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_2_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 1),
																		startIndex + 1);
															}
														});

											}
										}));
				show_photo_list_item_image_2_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_2_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_3_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_3_iv);
			if (photoList.size() > startIndex + 2) {
				show_photo_list_item_image_3_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_3_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 2).getUrlForSmall(),
								show_photo_list_item_image_3_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_3_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 2),
																		startIndex + 2);
															}
														});

											}
										}));
				show_photo_list_item_image_3_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_3_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_4_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_4_iv);
			if (photoList.size() > startIndex + 3) {
				show_photo_list_item_image_4_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_4_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 3).getUrlForSmall(),
								show_photo_list_item_image_4_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_4_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 3),
																		startIndex + 3);
															}
														});

											}
										}));
				show_photo_list_item_image_4_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_4_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_5_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_5_iv);
			if (photoList.size() > startIndex + 4) {
				show_photo_list_item_image_5_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_5_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 4).getUrlForSmall(),
								show_photo_list_item_image_5_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_5_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 4),
																		startIndex + 4);
															}
														});

											}
										}));
				show_photo_list_item_image_5_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_5_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_6_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_6_iv);
			if (photoList.size() > startIndex + 5) {
				show_photo_list_item_image_6_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_6_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 5).getUrlForSmall(),
								show_photo_list_item_image_6_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_6_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 5),
																		startIndex + 5);
															}
														});

											}
										}));
				show_photo_list_item_image_6_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_6_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_7_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_7_iv);
			if (photoList.size() > startIndex + 6) {
				show_photo_list_item_image_7_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_7_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 6).getUrlForSmall(),
								show_photo_list_item_image_7_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_7_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 6),
																		startIndex + 6);
															}
														});

											}
										}));
				show_photo_list_item_image_7_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_7_iv.setVisibility(View.GONE);
			}

			final ImageView show_photo_list_item_image_8_iv = (ImageView) showPhotoListItemView
					.findViewById(R.id.show_photo_list_item_image_8_iv);
			// Eighth and last slot, index startIndex + 7; the next page begins at startIndex + 8,
			// so no photo is shown twice or skipped.
			if (photoList.size() > startIndex + 7) {
				show_photo_list_item_image_8_iv
						.setImageResource(imagePlaceholderResouceID);
				show_photo_list_item_image_8_iv.setOnClickListener(null);
				ImageLoader.getInstance()
						.displayImage(
								photoList.get(startIndex + 7).getUrlForSmall(),
								show_photo_list_item_image_8_iv,
								displayImageOptions,
								new DefaultTSIImageLoadingListener(
										photoListContext,
										show_photo_list_item_image_8_iv,
										new ITSIImageOnLoadingCompleteListener() {

											@Override
											public void onLoadingComplete(
													ImageView imageView,
													Bitmap bitmap) {
												imageView
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																showSinglePhoto(
																		photoList
																				.get(startIndex + 7),
																		startIndex + 7);
															}
														});

											}
										}));
				show_photo_list_item_image_8_iv.setVisibility(View.VISIBLE);
			} else {
				show_photo_list_item_image_8_iv.setVisibility(View.GONE);
			}

		}

		// Every page, whichever layout it uses, is sized to the screen: the full width, and the
		// screen height less 48 density-independent pixels.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) photoListContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// On a 1080 by 1920 screen at density 3.0, a page is 1080 wide and 1920 - 48 * 3.0 = 1776
		// high; the cast to int drops any fraction.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				dm.widthPixels, (int) (dm.heightPixels - 48 * dm.density));
		// Set on every call so that recycled and freshly inflated pages alike get the current
		// size; the params are AbsListView's because the page is a row of a list view.
		showPhotoListItemView.setLayoutParams(layoutParams);

		return showPhotoListItemView;
	}

	/**
	 * show single photo
	 */
	private void showSinglePhoto(Photo photo, int photoIndex) {
		// The list and the list view travel through the application object rather than the intent,
		// so the single-photo screen works on the same list instance; the bundle carries only the
		// source type and the index.
		Intent intent = new Intent();
		intent.setClass(photoListContext, ShowSinglePhotoActivity2.class);

		Bundle args = new Bundle();

		((TSIApp) photoListContext.getApplicationContext())
				.setSharedPhotoList(photoList);
		((TSIApp) photoListContext.getApplicationContext())
				.setSharedPhotoListView(photoListView);

		// The receiving screen has to read these values under these exact key strings.
		args.putInt("DataSourceType", dataSourceType);
		// photoIndex is the position in the whole list, not within the page: for example 14 for
		// the second slot of page 2.
		args.putInt("PhotoIndex", photoIndex);

		intent.putExtras(args);
		// Started from the adapter's context, which getView already requires to be an Activity, so
		// no new-task flag is added.
		photoListContext.startActivity(intent);
	}
}
