/*
 * Updates a target image view and its optional companion views when an image load reported through
 * ImageLoadingListener succeeds or fails. Each constructor sets a different subset of the views,
 * the completion callback and the editable flag. Anything left unset stays null or false and is
 * skipped by the null checks. A completed load with a bitmap hides the progress container, shows
 * the image and ornament, sets the edit ornament from isEditable, forwards the bitmap to the
 * callback and centres a gesture-capable view. A failed load only hides the progress container and
 * sets the edit ornament; start and cancel change nothing.
 */
package cn.bratatro.tsi.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.tsi.imageview2.ImageViewGestureSupported;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class DefaultTSIImageLoadingListener implements ImageLoadingListener {

	/*
	 * ===========================================================
	 * Constructors
	 * ===========================================================
	 */
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView) {
		// Minimal form: on completion only the image view is made visible, with no progress,
		// ornament or callback handling.
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, ITSIImageOnLoadingCompleteListener loadingCompleteListener) {
		// The callback receives the image view and bitmap after the visibility changes have been
		// applied.
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.loadingCompleteListener = loadingCompleteListener;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewLoadingProgressBarContainerView) {
		// The progress container passed here is hidden on both completion and failure.
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewLoadingProgressBarContainerView, ITSIImageOnLoadingCompleteListener loadingCompleteListener) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
		this.loadingCompleteListener = loadingCompleteListener;
	}


	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewOrnament, View imageViewLoadingProgressBarContainerView) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		// The ornament is made visible only on successful completion; a failure leaves it as it
		// was.
		this.imageViewOrnament = imageViewOrnament;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewOrnament, View imageViewLoadingProgressBarContainerView, ITSIImageOnLoadingCompleteListener loadingCompleteListener) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewOrnament = imageViewOrnament;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
		this.loadingCompleteListener = loadingCompleteListener;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewLoadingProgressBarContainerView, View imageViewEditOrnament, boolean isEditable) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
		this.imageViewEditOrnament = imageViewEditOrnament;
		// isEditable decides whether the edit ornament becomes VISIBLE or GONE once loading ends,
		// whether the load succeeded or failed.
		this.isEditable = isEditable;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, View imageViewOrnament, View imageViewLoadingProgressBarContainerView, View imageViewEditOrnament, boolean isEditable) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewOrnament = imageViewOrnament;
		this.imageViewLoadingProgressBarContainerView = imageViewLoadingProgressBarContainerView;
		this.imageViewEditOrnament = imageViewEditOrnament;
		this.isEditable = isEditable;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext,
			ImageView imageView, TextView imageViewOwnerNameTextView, ImageView imageViewOwnerPhotoImageView) {
		this.notApplicationContext = notApplicationContext;
		this.imageView = imageView;
		this.imageViewOwnerNameTextView = imageViewOwnerNameTextView;
		this.imageViewOwnerPhotoImageView = imageViewOwnerPhotoImageView;
	}
	
	public DefaultTSIImageLoadingListener(Context notApplicationContext, ITSIImageOnLoadingCompleteListener loadingCompleteListener) {
		// With this constructor imageView stays null, so onLoadingComplete changes no views and
		// does not reach the callback.
		this.notApplicationContext = notApplicationContext;
		this.loadingCompleteListener = loadingCompleteListener;
	}

	/*
	 * ===========================================================
	 * Fields
	 * ===========================================================
	 */
	private Context notApplicationContext;
	private ImageView imageView;
	private View imageViewLoadingProgressBarContainerView;
	private View imageViewOrnament;
	private View imageViewEditOrnament;
	private TextView imageViewOwnerNameTextView;
	private ImageView imageViewOwnerPhotoImageView;
	/**
	 * Invoked from onLoadingComplete only when imageView is also set.
	 */
	private ITSIImageOnLoadingCompleteListener loadingCompleteListener;
	private boolean isEditable;
	
	/* (non-Javadoc)
	 * @see com.nostra13.universalimageloader.core.assist.ImageLoadingListener#onLoadingCancelled()
	 */
	@Override
	public final void onLoadingCancelled() {
		

	}

	/* (non-Javadoc)
	 * @see com.nostra13.universalimageloader.core.assist.ImageLoadingListener#onLoadingComplete(android.graphics.Bitmap)
	 */
	@Override
	public final void onLoadingComplete(Bitmap bitmap){
		// A null bitmap counts as nothing loaded: no view changes, so the progress container keeps
		// its current visibility.
		if(bitmap != null) {
			if(imageViewLoadingProgressBarContainerView != null) {
				imageViewLoadingProgressBarContainerView.setVisibility(View.GONE);
			}
			if(imageView != null) {
				imageView.setVisibility(View.VISIBLE);
			}
			if(imageViewOrnament != null) {
				imageViewOrnament.setVisibility(View.VISIBLE);
			}
			if(imageViewEditOrnament != null) {
				if(isEditable){
					imageViewEditOrnament.setVisibility(View.VISIBLE);
				} else {
					imageViewEditOrnament.setVisibility(View.GONE);
				}
			}
			// Runs after the visibility changes, so the callback sees the image already shown. It
			// is skipped when there is no image view, even if a callback was supplied.
			if(loadingCompleteListener != null && imageView != null) {
				loadingCompleteListener.onLoadingComplete(imageView, bitmap);
			}
			
			// Only a gesture-capable view is centred, using the bitmap's pixel size; for example,
			// an 800x600 bitmap passes 800 and 600.
			if(imageView != null && imageView instanceof ImageViewGestureSupported && bitmap != null){
				((ImageViewGestureSupported)imageView).layoutCenter(bitmap.getWidth(), bitmap.getHeight());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.nostra13.universalimageloader.core.assist.ImageLoadingListener#onLoadingFailed(com.nostra13.universalimageloader.core.assist.FailReason)
	 */
	@Override
	public final void onLoadingFailed(FailReason failReason) {
		// No reason has its own case, so every FailReason takes the default branch.
		switch (failReason){
			
		default:
			// On failure the image view and ornament keep their visibility; only the progress
			// container and edit ornament change.
			if(imageViewLoadingProgressBarContainerView != null){
				imageViewLoadingProgressBarContainerView.setVisibility(View.GONE);
			}
			if(imageViewEditOrnament != null) {
				if(isEditable){
					imageViewEditOrnament.setVisibility(View.VISIBLE);
				} else {
					imageViewEditOrnament.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.nostra13.universalimageloader.core.assist.ImageLoadingListener#onLoadingStarted()
	 */
	@Override
	public final void onLoadingStarted() {
		

	}

}
