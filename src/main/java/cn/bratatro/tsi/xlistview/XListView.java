/*
 * Extends ListView with a header and footer whose size follows the finger. onTouchEvent turns
 * vertical movement into header height at the top, or into the footer's bottom margin at the end.
 * On release it compares that size with a threshold and calls startRefresh or startLoadMore. The
 * pullRefreshing and pullLoading flags block a second start until stopRefresh or stopLoadMore, and
 * the enable flags gate both the pulls and the public start methods. lastY carries the previous
 * raw Y between events, so each move adds only its own delta.
 */
package cn.bratatro.tsi.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetro.pixelverse.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling the top down past the
 * header content and releasing calls onRefresh; pulling the end up past PULL_LOAD_MORE_DELTA or
 * tapping the footer calls onLoadMore. The listener ends each with stopRefresh or stopLoadMore.
 */
public class XListView extends ListView {

	/**
	 * Both callbacks are called directly from the start methods, so they run on whatever thread
	 * calls those methods or delivers touches. The listener must later call the matching stop
	 * method, or the busy flag keeps blocking new starts.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** Pull distance in pixels that arms load-more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/** Finger movement is divided by this, so the header follows at a slower pace. */
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * May be null, in which case the start methods only change the views.
	 */
	private IXListViewListener listener;

	private View headerView;
	private View headerContent;
	private View headerArrow;
	private View headerProgressBar;
	private TextView headerHintTextView;
	private TextView headerTimeTextView;
	/** Visible header height while the user pulls it down. */
	private int headerPullHeight = 0;

	private View footerContent;
	private View footerProgressBar;
	private TextView footerHintTextView;
	/** Footer bottom margin while the user pulls the end up. */
	private int footerPullMargin = 0;

	private boolean enablePullRefresh = true;
	private boolean enablePullLoad = true;
	/**
	 * True from startRefresh until stopRefresh. While set, header pulls and further refresh starts
	 * are ignored.
	 */
	private boolean pullRefreshing = false;
	private boolean pullLoading = false;

	/**
	 * -1 means no gesture is being tracked. onTouchEvent seeds it from the first event it sees.
	 */
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgressBar = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHintTextView = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTimeTextView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// A list measures a header of height 0 by its content, so the header sits in a frame that
		// holds it to the height set here.
		LinearLayout headerFrame = new LinearLayout(context);
		headerFrame.addView(headerView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// false makes the header unselectable. The header frame is adapter position 0, so
		// getFirstVisiblePosition() == 0 means the top of the list is reached.
		addHeaderView(headerFrame, null, false);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgressBar = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHintTextView = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// Tapping the footer goes through the same guards as a pull, so a tap does nothing while
		// loading or while load-more is turned off.
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer is the last adapter position, which the end check getLastVisiblePosition() ==
		// getCount() - 1 relies on.
		addFooterView(footerView, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// The header frame stays in the list; only its content is hidden or shown.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Turning it off hides the footer and ends a running load-more.
	 */
	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Runs even when enabling, so any load still shown as running is reset.
		stopLoadMore();
		setFooterPullMargin(0);
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		headerTimeTextView.setText(time);
	}

	/**
	 * Shows the header refreshing and calls onRefresh, as a released pull does.
	 */
	public void startRefresh() {
		if (!enablePullRefresh || pullRefreshing) {
			return;
		}
		pullRefreshing = true;
		headerArrow.setVisibility(View.INVISIBLE);
		headerProgressBar.setVisibility(View.VISIBLE);
		headerHintTextView.setText(R.string.xlistview_header_hint_loading);
		// WRAP_CONTENT lets the header take its content's full height while the refresh is shown.
		setHeaderHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Scrolls back to the header so the refreshing state is seen even if the list was scrolled
		// down.
		setSelection(0);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		// Calls made while no refresh is running do nothing.
		if (pullRefreshing) {
			pullRefreshing = false;
			headerArrow.setVisibility(View.VISIBLE);
			headerProgressBar.setVisibility(View.INVISIBLE);
			headerHintTextView.setText(R.string.xlistview_header_hint_normal);
			// Clearing the pull height means a later pull grows from zero, not from the old
			// height.
			headerPullHeight = 0;
			setHeaderHeight(0);
		}
	}

	/**
	 * Shows the footer loading and calls onLoadMore, as a released pull or a footer tap does.
	 */
	public void startLoadMore() {
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		// pullLoading is already true here, so setFooterPullMargin zeroes the margin without
		// touching the hint text.
		setFooterPullMargin(0);
		footerHintTextView.setVisibility(View.INVISIBLE);
		footerProgressBar.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		// Unlike stopRefresh, this resets the footer unconditionally, which setPullLoadEnable
		// relies on.
		pullLoading = false;
		footerProgressBar.setVisibility(View.INVISIBLE);
		footerHintTextView.setVisibility(View.VISIBLE);
		footerHintTextView.setText(R.string.xlistview_footer_hint_normal);
	}

	private void setHeaderHeight(int height) {
		// headerView's params are the LinearLayout.LayoutParams it was given when added to
		// headerFrame, so a height of 0 collapses it.
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		lp.height = height;
		headerView.setLayoutParams(lp);
	}

	/** Height of the header content, from its layout_height in the layout. */
	private int getHeaderContentHeight() {
		// Read from layout params rather than measured, so it is available before the header has
		// ever been laid out.
		return headerContent.getLayoutParams().height;
	}

	private void setFooterPullMargin(int margin) {
		footerPullMargin = margin;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = margin;
		footerContent.setLayoutParams(lp);
		// While a load runs, the hint is hidden and its text is left alone.
		if (!pullLoading) {
			// Example: a margin of 51 shows the ready hint, and 50 the normal one.
			footerHintTextView.setText(margin > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no ACTION_DOWN has seeded lastY, this event seeds it, so its delta is 0 rather than
		// the full raw Y.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw Y is relative to the screen, so deltas stay right while the list itself moves
			// under the finger.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// When both ends are visible, for example in a list short enough to show everything,
			// the header branch wins.
			if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
					&& (headerPullHeight > 0 || deltaY > 0)) {
				// Example: a 90 px downward move adds 90 / 1.8 = 50 px of header. Moving back up
				// shrinks it but never below 0. The int cast truncates, so a move under 1.8 px
				// adds nothing.
				headerPullHeight = Math.max(0, headerPullHeight + (int) (deltaY / OFFSET_RATIO));
				setHeaderHeight(headerPullHeight);
				headerHintTextView.setText(headerPullHeight > getHeaderContentHeight() ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Keeps the list pinned to the top, so the growing header pushes rows down instead
				// of scrolling the list.
				setSelection(0);
			} else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
					&& (footerPullMargin > 0 || deltaY < 0)) {
				// deltaY is negative when pulling up, so subtracting it grows the margin: a 90 px
				// upward move adds 50.
				setFooterPullMargin(Math.max(0, footerPullMargin - (int) (deltaY / OFFSET_RATIO)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pull released past its mark starts the request; any other pull springs back.
			boolean release = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
			lastY = -1;
			if (headerPullHeight > 0) {
				boolean ready = release && headerPullHeight > getHeaderContentHeight();
				// Cleared before startRefresh, which then sets the header to WRAP_CONTENT. Later
				// pulls are blocked by pullRefreshing until stopRefresh.
				headerPullHeight = 0;
				if (ready) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (footerPullMargin > 0) {
				boolean ready = release && footerPullMargin > PULL_LOAD_MORE_DELTA;
				// pullLoading is still false at this point, so the hint resets to normal before
				// startLoadMore hides it.
				setFooterPullMargin(0);
				if (ready) {
					startLoadMore();
				}
			}
			break;
		}
		// Always passed on, so ListView still scrolls and handles taps alongside the pull.
		return super.onTouchEvent(ev);
	}
}
