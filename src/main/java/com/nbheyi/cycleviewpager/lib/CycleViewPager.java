/*
 * Fragment hosting a ViewPager of caller-supplied image views, with one indicator dot per real
 * picture. setData must run after onCreateView, because it uses the inflated pager and dot layout;
 * it installs pages, dots and click handlers and selects the first real page. The page-change
 * listener keeps currentPosition on a real page and repaints the dots. It either posts or runs
 * jumpToTwin, so that coming to rest on an end page moves without animation to that page's twin.
 */
package com.nbheyi.cycleviewpager.lib;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrodor.pulemao.R;
import com.nbheyi.bean.ADInfo;
import com.nbheyi.util.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel of ad pictures with a row of dots. With cycle on, the page list is
 * [last, 0..n-1, first]: coming to rest on an end page jumps to its twin, so the pages wrap.
 */
public class CycleViewPager extends Fragment {
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<ADInfo> infos;
	/**
	 * Empty until setData runs, so setIndicator does nothing before data arrives.
	 */
	private ImageView[] indicators = new ImageView[0];
	private ImageCycleViewListener mImageCycleViewListener;
	/**
	 * Must be set before setData, which reads it to size the dots and pick the start page.
	 */
	private boolean isCycle = false;
	/**
	 * Pager index of the real page being shown; with cycle on, the picture index is
	 * currentPosition - 1.
	 */
	private int currentPosition = 0;
	/**
	 * Last scroll state reported by the listener; it tells whether an idle callback will still
	 * follow a selection.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager_contet, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.layout_viewager_content);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_viewpager_indicator);
		viewPager.addOnPageChangeListener(new MyPageChangeListener());
		return view;
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	public void setData(List<ImageView> views, List<ADInfo> list, ImageCycleViewListener listener) {
		mImageCycleViewListener = listener;
		infos = list;
		// Copies the caller's list, so later changes to that list do not alter the pages.
		imageViews = new ArrayList<ImageView>(views);

		// One dot for each real picture (the two twin pages have none).
		int dotCount = isCycle ? Math.max(0, imageViews.size() - 2) : imageViews.size();
		// With cycle on and 5 views, 3 dots are made; Math.max keeps the count at 0 when there are
		// fewer than 2 views.
		indicatorLayout.removeAllViews();
		indicators = new ImageView[dotCount];
		// A 5 dp margin converted to pixels, e.g. 10 px at density 2.
		int margin = (int) (5 * indicatorLayout.getResources().getDisplayMetrics().density);
		for (int i = 0; i < dotCount; i++) {
			ImageView dot = new ImageView(indicatorLayout.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			indicatorLayout.addView(dot, params);
			indicators[i] = dot;
		}

		for (ImageView v : imageViews) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps the pager index to a picture: with cycle on, index 1 is infos[0], so
					// infos must hold one entry per real picture.
					ADInfo info = infos.get(isCycle ? currentPosition - 1 : currentPosition);
					mImageCycleViewListener.onImageClick(info, currentPosition, v);
				}
			});
		}
		viewPager.setAdapter(new MyPagerAdapter(new ArrayList<View>(imageViews)));
		// Starts on index 1, the first real picture, when cycle is on and there are more than 2
		// views; otherwise it starts on index 0.
		currentPosition = isCycle && imageViews.size() > 2 ? 1 : 0;
		viewPager.setCurrentItem(currentPosition, false);
		// With cycle on, the dot index is one less than the pager index.
		setIndicator(isCycle ? currentPosition - 1 : currentPosition);
	}

	private void setIndicator(int selected) {
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setImageResource(i == selected ? R.drawable.dot_focus : R.drawable.dot_blur);
		}
	}

	/**
	 * Moves to currentPosition without animation when the pager rests on a twin page. It does
	 * nothing if the pager is already there, so running it twice is harmless.
	 */
	private final Runnable jumpToTwin = new Runnable() {
		@Override
		public void run() {
			if (viewPager.getCurrentItem() != currentPosition) {
				viewPager.setCurrentItem(currentPosition, false);
			}
		}
	};

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// With 5 views, max is 4: selecting 0 maps to 3 (the last picture) and selecting 4
			// maps to 1 (the first picture).
			int max = imageViews.size() - 1;
			currentPosition = position;
			// max >= 2 needs at least 3 views, that is, one real page between the twins.
			if (isCycle && max >= 2) {
				if (position == 0) {
					currentPosition = max - 1;
				} else if (position == max) {
					currentPosition = 1;
				}
			}
			setIndicator(isCycle ? currentPosition - 1 : currentPosition);
			// A selection made without a drag or an animation never ends in an idle state
			// change, so the jump to the twin page is posted here.
			if (currentPosition != position && scrollState == ViewPager.SCROLL_STATE_IDLE) {
				viewPager.post(jumpToTwin);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			// Jumps only once scrolling has fully stopped, so the page swap never cuts into a
			// running drag or settle animation.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				jumpToTwin.run();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	}

	/**
	 * On a tap, position is the pager index, not the picture index.
	 */
	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}
}
