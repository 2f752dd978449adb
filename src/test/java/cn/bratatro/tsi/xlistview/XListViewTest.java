/*
 * Tests XListView's header and footer gestures. A list built in code holds three strings and a
 * listener that records each onRefresh and onLoadMore in calls, so the assertions check which
 * callbacks fired and in what order. Touch pulls and the code calls startRefresh and startLoadMore
 * are tried while the list is idle, while it is busy and with each direction turned off.
 */
package cn.bratatro.tsi.xlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.alvetro.pixelverse.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pull-to-refresh and load-more of XListView, by touch and from code. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private XListView list;
	/**
	 * Records listener calls in order; the tests compare it with the exact list they expect.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Built in code with no attributes, so pull-refresh and pull-load take their defaults.
		list = new XListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("loadMore");
			}
		});
		activity.setContentView(list);
		// Runs the layout, so the header and rows get real sizes before any pull.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down at the top of the list, moved by dy in two steps, then lifted. */
	private void pull(float dy) {
		long t = SystemClock.uptimeMillis();
		// Every pull starts at (10, 10); a positive dy drags down, a negative one up.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 10 + dy / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void headerTakesRoomOnlyWhileRefreshing() {
		// Child 0 is the header, which has no height while no refresh is running.
		assertEquals(0, list.getChildAt(0).getHeight());
		list.startRefresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getChildAt(0).getHeight() > 0);
		list.stopRefresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getChildAt(0).getHeight());
	}

	@Test
	public void pullDownPastHeaderRefreshesAndShortPullDoesNot() {
		// A 60 px pull stays short of the header's threshold.
		pull(60);
		assertEquals(List.of(), calls);
		pull(300);
		assertEquals(List.of("refresh"), calls);
		// while refreshing, neither a pull nor startRefresh asks again
		pull(300);
		list.startRefresh();
		assertEquals(List.of("refresh"), calls);
		list.stopRefresh();
		// Once stopRefresh has run, startRefresh reports a refresh again.
		list.startRefresh();
		assertEquals(List.of("refresh", "refresh"), calls);
	}

	@Test
	public void pullUpAtEndOrFooterTapLoadsMore() {
		// Three rows leave the end in view, so dragging up 300 px starts a load.
		pull(-300);
		assertEquals(List.of("loadMore"), calls);
		// Each stopLoadMore ends the running load, so the next footer tap or startLoadMore can
		// fire again.
		list.stopLoadMore();
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(List.of("loadMore", "loadMore"), calls);
		list.stopLoadMore();
		list.startLoadMore();
		assertEquals(List.of("loadMore", "loadMore", "loadMore"), calls);
	}

	@Test
	public void disabledDirectionsDoNothing() {
		// With both turned off, no pull, footer tap or code call reaches the listener.
		list.setPullRefreshEnable(false);
		list.setPullLoadEnable(false);
		pull(300);
		pull(-300);
		list.startRefresh();
		list.startLoadMore();
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(List.of(), calls);
	}
}
