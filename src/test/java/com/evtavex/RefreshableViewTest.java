/*
 * Robolectric tests send made-up touch events to the list inside MainActivity's RefreshableView
 * and check the header's top margin, labels and arrow, then the list contents after a refresh.
 * setUp types B2002 into the search field, and the first test shows that the activity's refresh
 * fills the list with that device. The last test calls updatedAtText directly with chosen times.
 */
package com.evtavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshableViewTest {

	MainActivity activity;
	View header;

	@Before
	public void setUp() throws Exception {
		activity = MainActivityTest.start();
		((EditText) activity.findViewById(R.id.deviceid)).setText("B2002");
		header = activity.findViewById(R.id.pull_to_refresh_head);
	}

	/**
	 * MotionEvent.obtain sets the raw Y equal to y, so the view's pull distance is just the
	 * difference of the y values passed here.
	 */
	void touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.list_view).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
	}

	String text(int id) {
		return ((TextView) header.findViewById(id)).getText().toString();
	}

	int margin() {
		return ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin;
	}

	@Test
	public void pullPastHeaderAndReleaseRefreshesList() {
		int height = header.getHeight();
		assertEquals(-height, margin());
		touch(MotionEvent.ACTION_DOWN, 10);
		// Five pixels past the header height reaches the release state, and the margin is clamped
		// at 0.
		touch(MotionEvent.ACTION_MOVE, 10 + height + 5);
		assertEquals(0, margin());
		assertEquals("释放立即刷新", text(R.id.description));
		assertEquals(180f, header.findViewById(R.id.arrow).getRotation(), 0);
		touch(MotionEvent.ACTION_UP, 10 + height + 5);
		assertEquals("正在刷新…", text(R.id.description));
		assertEquals(View.VISIBLE, header.findViewById(R.id.progress_bar).getVisibility());
		// Idling lets the search finish, after which the activity ends the refresh, so the header
		// returns to -height and the time is stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivityTest.B2002, MainActivityTest.listed(activity));
		assertEquals(-height, margin());
		assertEquals("刚刚更新", text(R.id.updated_at));
	}

	@Test
	public void releaseBeforeHeaderIsOutCallsNothing() {
		int height = header.getHeight();
		touch(MotionEvent.ACTION_DOWN, 10);
		// Half the header height stays in the pull state, so releasing hides the header without
		// calling the listener.
		touch(MotionEvent.ACTION_MOVE, 10 + height / 2);
		assertEquals("下拉可以刷新", text(R.id.description));
		touch(MotionEvent.ACTION_UP, 10 + height / 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-height, margin());
		assertEquals("", MainActivityTest.listed(activity));
		// "updated_at0" is the key a completed refresh would store for id 0, so its absence shows
		// nothing finished.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("updated_at0"));
	}

	@Test
	public void updatedAtTellsHowLongAgo() {
		RefreshableView view = activity.findViewById(R.id.refreshable_view);
		// A large now keeps the subtracted times positive, away from the -1 marker.
		long now = 100L * RefreshableView.ONE_YEAR;
		assertEquals("暂未更新过", view.updatedAtText(-1, now));
		assertEquals("时间有问题", view.updatedAtText(now + 1, now));
		assertEquals("刚刚更新", view.updatedAtText(now - 59 * 1000, now));
		// One millisecond short of a year falls to months: 360 days minus 1 ms divided by 30 days
		// is 11.
		assertEquals("上次更新于11个月前", view.updatedAtText(now - RefreshableView.ONE_YEAR + 1, now));
	}
}
