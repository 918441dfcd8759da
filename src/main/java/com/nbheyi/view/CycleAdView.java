/*
 * Builds ADInfo entries from the image URLs, plus a matching list of page views, and hands both to
 * a CycleViewPager switched to cycle mode. The view list has two more entries than the info list
 * so the pager can wrap.
 */
package com.nbheyi.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.nbheyi.bean.ADInfo;
import com.nbheyi.cycleviewpager.lib.CycleViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a CycleViewPager with one picture per URL, in cycle mode.
 */
public class CycleAdView {
	private final Activity context;
	private final String[] imageUrls;

	public CycleAdView(Activity context, View view, String[] imageUrls) {
		this.context = context;
		this.imageUrls = imageUrls;
	}

	public void initialize(CycleViewPager cycleViewPager, CycleViewPager.ImageCycleViewListener listener) {
		List<ADInfo> infos = new ArrayList<ADInfo>();
		for (String url : imageUrls) {
			ADInfo info = new ADInfo();
			info.setUrl(url);
			infos.add(info);
		}

		// Page list [last, 0..n-1, first]: each twin needs its own ImageView.
		List<ImageView> views = new ArrayList<ImageView>();
		// With no URLs, get(0) would throw, so both lists are left empty.
		if (!infos.isEmpty()) {
			views.add(getImageView(infos.get(infos.size() - 1).getUrl()));
			for (ADInfo info : infos) {
				views.add(getImageView(info.getUrl()));
			}
			views.add(getImageView(infos.get(0).getUrl()));
		}

		cycleViewPager.setCycle(true);
		cycleViewPager.setData(views, infos, listener);
	}

	private ImageView getImageView(String url) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The shared ImageLoader loads the picture asynchronously, and the view shows it once it
		// arrives.
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
