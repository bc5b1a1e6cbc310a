/*
 * A vertical LinearLayout that puts an inflated header above its ListView child and turns downward
 * drags on that list into a pull-to-refresh gesture. onTouch moves the header by changing its top
 * margin and moves currentStatus between pull, release, refreshing and finished. updateHeaderView
 * then redraws the arrow, spinner, label and last-update text from that status. Releasing past the
 * full header height calls onRefresh, and the caller must later call finishRefreshing.
 * finishRefreshing saves the time in the default SharedPreferences under a key ending in the
 * listener's id, then hides the header. Touches only work after the first layout, which finds the
 * list and measures the header.
 */
package com.evtavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

//下拉刷新的控件: 头部藏在列表上方, 列表在顶部时下拉即可刷新.
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	/**
	 * Runs from the list's touch handling when a release starts a refresh; the header stays open
	 * and the spinner shows until finishRefreshing is called.
	 */
	public interface PullToRefreshListener {
		void onRefresh();
	}

	static final int STATUS_PULL_TO_REFRESH = 0;
	static final int STATUS_RELEASE_TO_REFRESH = 1;
	static final int STATUS_REFRESHING = 2;
	static final int STATUS_REFRESH_FINISHED = 3;
	/**
	 * Durations in milliseconds; a month is a fixed 30 days and a year is 12 of those (360 days),
	 * so updatedAtText gives approximate spans.
	 */
	static final long ONE_MINUTE = 60 * 1000;
	static final long ONE_HOUR = 60 * ONE_MINUTE;
	static final long ONE_DAY = 24 * ONE_HOUR;
	static final long ONE_MONTH = 30 * ONE_DAY;
	static final long ONE_YEAR = 12 * ONE_MONTH;
	/**
	 * Key prefix; mId is appended, giving "updated_at0" for id 0 or "updated_at-1" before any
	 * listener is set.
	 */
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private ListView listView;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	private LinearLayout.LayoutParams headerLayoutParams;
	private int mId = -1;
	/**
	 * Negative header height, e.g. -100 for a 100 px header: as a top margin it hides the header
	 * exactly, and its negation is the pull distance needed to reach the release state.
	 */
	private int hideHeaderHeight;
	/**
	 * Starting as finished makes onTouch ignore moves below touchSlop until a pull begins.
	 */
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private int touchSlop;
	/**
	 * Decided on each ACTION_DOWN and read by the move and up cases, so a gesture that began away
	 * from the list top is never taken over.
	 */
	private boolean ableToPull;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Inflating with this as parent but not attached gives the header
		// LinearLayout.LayoutParams, which onLayout casts. Adding it at index 0 makes the XML list
		// child 1.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = header.findViewById(R.id.progress_bar);
		arrow = header.findViewById(R.id.arrow);
		description = header.findViewById(R.id.description);
		updateAt = header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addView(header, 0);
		updateHeaderView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A null listView marks the first layout, the first point where the header has a measured
		// height. Later layouts, including those caused by setHeaderTopMargin, skip this block.
		if (listView == null) {
			hideHeaderHeight = -header.getHeight();
			// The params must be stored before the next call, because setHeaderTopMargin does
			// nothing while they are null.
			headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
			setHeaderTopMargin(hideHeaderHeight);
			listView = (ListView) getChildAt(1);
			listView.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A null first child means an empty list, which can always be pulled. Otherwise item 0
			// must be visible and flush with the top, and no refresh may be running.
			View firstChild = listView.getChildAt(0);
			ableToPull = currentStatus != STATUS_REFRESHING && (firstChild == null
					|| (listView.getFirstVisiblePosition() == 0 && firstChild.getTop() == 0));
			// Raw screen Y is used because the list itself moves down as the header margin grows,
			// and that would skew view-relative coordinates.
			yDown = event.getRawY();
			// Returning false lets the list still receive the down event for its own scrolling and
			// clicks.
			return false;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			// While finished, moves shorter than the slop, upward ones included, stay with the
			// list. Once pulling has begun, moving back up is still handled, so the header can
			// shrink again.
			if (!ableToPull || (distance < touchSlop && currentStatus == STATUS_REFRESH_FINISHED)) {
				return false;
			}
			currentStatus = distance >= -hideHeaderHeight ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			// The distance is clamped to 0..header height and then shifted down by that height.
			// For a 100 px header, 50 gives -50 (half shown), 105 gives 0, and -20 gives -100.
			setHeaderTopMargin(Math.max(0, Math.min(distance, -hideHeaderHeight)) + hideHeaderHeight);
			updateHeaderView();
			return true;
		case MotionEvent.ACTION_UP:
			if (!ableToPull) {
				return false;
			}
			// Cleared so that a later up event without a new down is passed through.
			ableToPull = false;
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				currentStatus = STATUS_REFRESHING;
				setHeaderTopMargin(0);
				updateHeaderView();
				if (mListener != null) {
					mListener.onRefresh();
				}
				return true;
			} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
				finishRefreshing();
				return true;
			}
			// Still finished, meaning the drag never passed the slop, so the list handles the up
			// event.
			return false;
		}
		return false;
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
		// Redrawn so the last-update text reads the key for the new id.
		updateHeaderView();
	}

	public void finishRefreshing() {
		// The time is stored only when a refresh was really running, so a short pull or a second
		// call leaves it unchanged.
		if (currentStatus == STATUS_REFRESHING) {
			preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		currentStatus = STATUS_REFRESH_FINISHED;
		setHeaderTopMargin(hideHeaderHeight);
		updateHeaderView();
	}

	private void setHeaderTopMargin(int margin) {
		// Does nothing before the first layout, such as during construction.
		if (headerLayoutParams != null) {
			headerLayoutParams.topMargin = margin;
			header.setLayoutParams(headerLayoutParams);
		}
	}

	private void updateHeaderView() {
		boolean refreshing = currentStatus == STATUS_REFRESHING;
		arrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		arrow.setRotation(currentStatus == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
		description.setText(refreshing ? R.string.refreshing
				: currentStatus == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
		// A missing key reads as -1, which updatedAtText shows as never updated.
		updateAt.setText(updatedAtText(preferences.getLong(UPDATED_AT + mId, -1), System.currentTimeMillis()));
	}

	String updatedAtText(long lastUpdateTime, long now) {
		long timePassed = now - lastUpdateTime;
		// -1 is checked before the sign of timePassed, so "never updated" wins over a negative
		// difference.
		if (lastUpdateTime == -1) {
			return getResources().getString(R.string.not_updated_yet);
		} else if (timePassed < 0) {
			return getResources().getString(R.string.time_error);
		} else if (timePassed < ONE_MINUTE) {
			return getResources().getString(R.string.updated_just_now);
		}
		long[] units = { ONE_YEAR, ONE_MONTH, ONE_DAY, ONE_HOUR, ONE_MINUTE };
		int[] names = { R.string.year, R.string.month, R.string.day, R.string.hour, R.string.minute };
		int i = 0;
		// Finds the largest unit not above timePassed. It stops by index 4 at the latest, because
		// timePassed is at least ONE_MINUTE here. For example, ONE_YEAR minus 1 ms is below a year
		// but not below a month, so i is 1 and the value is 11.
		while (timePassed < units[i]) {
			i++;
		}
		String value = (timePassed / units[i]) + getResources().getString(names[i]);
		return getResources().getString(R.string.updated_at, value);
	}
}
