package com.nbheyi.util;

import android.widget.AbsListView;

/**
 * 列表停在最后一行时加载下一页;加载完成前(setFinishLoding)不再请求
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {
	private AutoLoadCallBack callBack;
	private boolean isLoading = false;

	public AutoLoadListener(AutoLoadCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount() > 0 keeps an empty list from triggering a load, since there both the last
		// visible position and count - 1 would be -1.
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && view.getCount() > 0
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			// The flag is set before the callback runs. If setFinishLoding is never called, no
			// further loads happen.
			isLoading = true;
			callBack.execute();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	// 本页加载完成
	public void setFinishLoding() {
		isLoading = false;
	}

	public interface AutoLoadCallBack {
		void execute();
	}
}
