/*
 * LinearLayout that puts a refresh header above its children, hidden by a negative top margin
 * equal to the header's measured height. onInterceptTouchEvent claims downward drags only while
 * the contained AdapterView is at its top and no refresh is running. onTouchEvent then moves the
 * header by half the finger's travel, and on release either starts a refresh or hides the header.
 * The listener must call onHeaderRefreshComplete, or the header stays open and further pulls are
 * ignored.
 */
package com.selvovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvovel.R;

/**
 * A vertical layout around a list: pulling the list down from its top shows the refresh_header;
 * letting go past the header's height starts a refresh, which the listener ends with
 * onHeaderRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	private View header;
	private TextView tvLabel;
	private TextView tvUpdatedAt;
	private ProgressBar progress;
	private View arrow;
	private int headerHeight;
	private int lastY;
	private boolean refreshing;
	private OnHeaderRefreshListener listener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// Inflated against this view but not attached, so it gets LinearLayout.LayoutParams, which
		// the margin helpers cast to.
		header = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		tvLabel = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		tvUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		arrow = header.findViewById(R.id.pull_to_refresh_image);
		// Measured unconstrained before any layout, so headerHeight is known at once.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		// Index 0 keeps it above the children inflated from XML, which are added after the
		// constructor.
		addView(header, 0);
		setHeaderTopMargin(-headerHeight);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.listener = listener;
	}

	/** Ends a refresh and shows when it happened. */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		tvUpdatedAt.setText(lastUpdated);
		tvUpdatedAt.setVisibility(View.VISIBLE);
		onHeaderRefreshComplete();
	}

	/** Ends a refresh: the header hides again. */
	public void onHeaderRefreshComplete() {
		refreshing = false;
		progress.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		tvLabel.setText(R.string.pull_to_refresh_pull_label);
		setHeaderTopMargin(-headerHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Only a downward move is taken. Once this returns true, the rest of the gesture goes
			// to onTouchEvent and the list receives ACTION_CANCEL.
			return !refreshing && y - lastY > 0 && listAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Half the finger's travel: with a header 80 px high, the margin starts at -80 and
			// reaches 0 after a 160 px pull.
			int margin = headerTopMargin() + (y - lastY) / 2;
			lastY = y;
			// Clamped below so an upward drag can't hide the header further; there is no upper
			// bound.
			setHeaderTopMargin(Math.max(margin, -headerHeight));
			tvLabel.setText(margin >= 0 ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Released at margin 0 or more, that is after pulling at least the header's full
			// height, the header snaps to 0 and the listener runs; otherwise it springs back
			// hidden.
			if (headerTopMargin() >= 0) {
				// Set before the listener runs, so an onHeaderRefreshComplete call made inside it
				// leaves refreshing false.
				refreshing = true;
				setHeaderTopMargin(0);
				arrow.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				tvLabel.setText(R.string.pull_to_refresh_refreshing_label);
				if (listener != null) {
					listener.onHeaderRefresh(this);
				}
			} else {
				setHeaderTopMargin(-headerHeight);
			}
			return true;
		}
		return super.onTouchEvent(e);
	}

	private boolean listAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) getChildAt(i);
				View first = list.getChildAt(0);
				// At the top means position 0 is shown and not scrolled above the list's top edge;
				// an empty list counts as at the top.
				return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
			}
		}
		// With no AdapterView child, any downward drag may start a pull.
		return true;
	}

	private int headerTopMargin() {
		return ((LayoutParams) header.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int margin) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.topMargin = margin;
		// setLayoutParams requests a new layout, and that layout moves the header and the views
		// below it.
		header.setLayoutParams(params);
	}
}
