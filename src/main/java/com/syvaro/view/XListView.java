/*
 * Adds a footer row to a list that starts a page load through a listener and shows a progress bar
 * until the owner ends it. A tap on the footer, the scroll coming to rest with the footer last,
 * and a touch lifted after an upward drag all reach startLoadMore. Each path passes the same
 * guard, so a load starts only when enabled, idle and with a listener set.
 */
package com.syvaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaro.activity.R;

/**
 * 上拉加载更多的列表: a footer under the rows loads the next page when it is tapped, when the list
 * is scrolled to its end, or when the list is pulled up past its end; pulling down at the top
 * asks for a refresh, if that is enabled. The listener does the loading, and stopLoadMore ends it.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 触发拉动的距离 (dp) */
	private static final int PULL_DISTANCE = 50;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View footerContent, footerProgress;
	private TextView footerHint;
	/**
	 * loading is set by startLoadMore and cleared only by stopLoadMore; if the owner never calls
	 * stopLoadMore, no later load can start.
	 */
	private boolean pullLoadEnable, pullRefreshEnable, loading;
	/**
	 * Y of the last ACTION_DOWN in pixels; pull distances are measured from it.
	 */
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// 在设置适配器之前加入, as older platforms require
		addFooterView(footer);
		// Must come after the findViewById calls because it uses footerContent; the footer row
		// stays in the list and only its content is hidden.
		setPullLoadEnable(false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	/** 加载完成: the footer shows its hint again and the next page may be asked for. */
	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(INVISIBLE);
		footerHint.setVisibility(VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// One guard for all three triggers, so repeated idle-scroll events or taps during a load
		// never call onLoadMore twice.
		if (!pullLoadEnable || loading || listener == null) {
			return;
		}
		loading = true;
		footerHint.setVisibility(INVISIBLE);
		footerProgress.setVisibility(VISIBLE);
		listener.onLoadMore();
	}

	private boolean atEnd() {
		// getCount counts the footer too, so this holds when the footer row is the last visible
		// position.
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Positive when the finger moved up, in dp: at density 2 a 120 px move gives 60, which is
		// over PULL_DISTANCE. On ACTION_DOWN this value comes from the previous gesture and is
		// ignored.
		float pull = (downY - ev.getY()) / getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pullLoadEnable && !loading && atEnd()) {
				footerHint.setText(pull > PULL_DISTANCE ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pull > PULL_DISTANCE && atEnd()) {
				startLoadMore();
			} else if (-pull > PULL_DISTANCE && pullRefreshEnable && getFirstVisiblePosition() == 0
					&& listener != null) {
				listener.onRefresh();
			}
			break;
		}
		// The event still reaches ListView, so ordinary scrolling and row clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && atEnd()) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
