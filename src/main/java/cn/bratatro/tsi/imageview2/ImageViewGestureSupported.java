/*
 * Runs a small touch state machine over the image matrix. ACTION_DOWN saves the current matrix and
 * enters DRAG. A second finger far enough away enters ZOOM around the fingers' midpoint. Each move
 * rebuilds the matrix from the saved copy plus the offset or scale since the gesture began.
 * layoutCenter and onSizeChanged share bitmapWidth and bitmapHeight, so the fit is redone whenever
 * the view is resized.
 */
package cn.bratatro.tsi.imageview2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView whose image is dragged with one finger and zoomed by pinching with two, through the
 * image matrix.
 */
public class ImageViewGestureSupported extends ImageView {
	/**
	 * Gesture modes: NONE ignores moves, DRAG translates and ZOOM scales.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/** Finger spacing in pixels below which a pinch is ignored. */
	private static final float MIN_PINCH_SPACING = 10f;

	private Matrix matrix = new Matrix();
	/**
	 * Matrix at the start of the current gesture. Every move applies its change to a copy of it,
	 * so changes never pile up from event to event.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldSpacing = 1f;
	private int mode = NONE;

	/** Bitmap size from the last layoutCenter, applied again whenever the view size changes. */
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;

	public ImageViewGestureSupported(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only has a visible effect when the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Fits the image inside the view, keeping its aspect, and centres it. Before the view has a
	 * size this is done in onSizeChanged.
	 */
	public void layoutCenter(int bitmapWidth, int bitmapHeight) {
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		if (getWidth() > 0 && getHeight() > 0) {
			center();
		}
	}

	private void center() {
		// Until layoutCenter has given a size, a resize leaves the matrix untouched.
		if (bitmapWidth <= 0 || bitmapHeight <= 0) {
			return;
		}
		// Example: a 1000x500 bitmap in a 500x500 view gives min(0.5, 1.0) = 0.5. The image is
		// then 500x250 and is shifted by (0, 125) to centre it vertically.
		float scale = Math.min((float) getWidth() / bitmapWidth, (float) getHeight() / bitmapHeight);
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmapWidth * scale) / 2, (getHeight() - bitmapHeight * scale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		center();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			// Drag offsets are measured from this first-finger position, not from the previous
			// move.
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch only starts when the fingers are more than 10 px apart; below that the mode
			// stays as it was. Later scale ratios divide by this spacing.
			oldSpacing = spacing(event);
			if (oldSpacing > MIN_PINCH_SPACING) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// Example: down at (100,100) and a move to (150,130) add a translation of (50,30)
				// on top of the saved matrix.
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				setImageMatrix(matrix);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newSpacing = spacing(event);
				if (newSpacing > MIN_PINCH_SPACING) {
					matrix.set(savedMatrix);
					// Ratio to the spacing at pinch start: fingers 100 px apart that spread to 200
					// px give 2, applied about the midpoint saved at that time.
					float scale = newSpacing / oldSpacing;
					matrix.postScale(scale, scale, mid.x, mid.y);
					setImageMatrix(matrix);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any finger ends the gesture. A finger still down then does nothing until a
			// new ACTION_DOWN.
			mode = NONE;
			break;
		}
		// Returning true keeps this view receiving the rest of every gesture it saw start.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
