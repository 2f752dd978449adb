/*
 * Treats each display width of horizontal scroll as one page, like a pager. Each scroll change
 * recomputes the current page and tells the change listener when it differs, and it also drives a
 * bound scroll view at 100 dp per page. Lifting the finger schedules a smooth snap to the current
 * page, and mostly horizontal flings are consumed. Both paths cast the context to an Activity, so
 * the view must live in one.
 */
package cn.bratatro.tsi.gallery2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ContentHorizontalScrollView extends HorizontalScrollView{
	private GestureDetector contentHorizontalScrollViewGestureDetector;
	
	private HorizontalScrollView bindingHorizontalScrollView;
	
	/**
	 * Written only by onScrollChanged and read by the delayed snap, so the snap targets whatever
	 * page the scroll has rounded to after 200 ms.
	 */
	private int currentContentID = 0;
	
	/**
	 * Created on the constructing thread, so the snap runnable runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	private IContentChangedListener contentChangedListener;
	
	private class ContentHorizontalScrollViewOnGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Either event can be null; the fling is then not claimed.
            if(e1==null||e2==null)return false;
            // Horizontal travel must beat vertical travel; returning true makes the touch listener
            // consume that ACTION_UP, so only the delayed snap settles the page.
            if(Math.abs(e1.getX()-e2.getX())>Math.abs(e1.getY()-e2.getY())){
            	return true;
            }else{
                return false;
            }
        }
    }
	
	public interface IContentScrollingCompletedListener {
		public abstract void onContentScrollingCompleted(int contentID);
	}
	
	public interface IContentChangedListener {
		public abstract void onContentChanged(int contentID);
	}
	
	public ContentHorizontalScrollView(Context context) {
		super(context);
		init();
	}
	
	public ContentHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setBindingHorizontalScrollView(HorizontalScrollView bindingHorizontalScrollView) {
		this.bindingHorizontalScrollView = bindingHorizontalScrollView;
	}
	
	public void setContentChangedListener(IContentChangedListener contentChangedListener) {
		this.contentChangedListener = contentChangedListener; 
	}
	
	private void init() {
		contentHorizontalScrollViewGestureDetector = new GestureDetector(new ContentHorizontalScrollViewOnGestureListener());
		this.setLongClickable(true);
		this.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					// Snap to the current page shortly after the finger is lifted
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							DisplayMetrics dm = new DisplayMetrics(); 
			                ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
			                // Pages are assumed one display width wide: width 1080 and page 2
			                // scroll to x = 2160.
			                smoothScrollTo(dm.widthPixels*currentContentID, 0);
						}
					}, 200);
				}
				// A true result stops the scroll view's own onTouchEvent for this event.
				return contentHorizontalScrollViewGestureDetector.onTouchEvent(event);
			}
			
		});
	}
	
	@Override   
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		DisplayMetrics dm = new DisplayMetrics(); 
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: width 1080 px, density 3, l = 1620 moves the bound view to 100*3*1620/1080 =
        // 450 px.
        if(bindingHorizontalScrollView!=null)
        	bindingHorizontalScrollView.scrollTo((int)(100*dm.density*l/dm.widthPixels), 0);
        // Rounds to the nearest page, so the same l = 1620 (1.5 pages) gives page 2.
        int newCurrentContentID = Math.round((float)l/dm.widthPixels);
        // The listener fires only on a change, so the starting page 0 is not reported at first.
        if(newCurrentContentID!=currentContentID){
        	currentContentID = newCurrentContentID;
        	if(contentChangedListener!=null)
        		contentChangedListener.onContentChanged(currentContentID);
        }
	}
}
