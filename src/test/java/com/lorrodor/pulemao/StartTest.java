/*
 * Checks the launch path. On first start the launcher found through the manifest is the guide
 * pager: its two dots follow the page and hide on the last page, and its start button stores
 * isFirstRun false and opens MainActivity, whose hot-goods grid must list the server's two hot
 * goods. A later launch finishes at once and opens the WelcomeActivity splash, which starts
 * MainActivity only after 1500 ms of main-looper time.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartWalksTheGuideToHotGoodsThenLaterStartsUseTheSplash() {
		Activity guide = launcher();
		assertTrue(guide instanceof WelcomeFirstRunActivity);
		ViewPager pager = guide.findViewById(R.id.tabpager);
		pager.setCurrentItem(1);
		assertEquals(R.drawable.dot_brown_light, dot(guide, R.id.welcome_dotOne));
		assertEquals(R.drawable.dot_brown_deep, dot(guide, R.id.welcome_dotTwo));
		pager.setCurrentItem(2);
		assertEquals(View.GONE, guide.findViewById(R.id.welcome_ll_dot).getVisibility());
		pager.setCurrentItem(0);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.welcome_ll_dot).getVisibility());
		assertEquals(R.drawable.dot_brown_deep, dot(guide, R.id.welcome_dotOne));
		assertEquals(R.drawable.dot_brown_light, dot(guide, R.id.welcome_dotTwo));
		pager.setCurrentItem(2);
		click(guide, R.id.welcome_start);
		assertTrue(guide.isFinishing());
		// The flag is read with default true, so false here means the guide wrote it.
		assertFalse(guide.getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));

		Activity main = start(nextStarted(guide), MainActivity.class);
		GridView hot = main.findViewById(R.id.tabHome_gv_hotCommodity);
		await(() -> hot.getChildCount() == 2);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < hot.getChildCount(); i++) {
			names.add(text(hot.getChildAt(i), R.id.item_home_commodityName));
		}
		assertEquals(Arrays.asList("有机米粉", "果蔬泥"), names);

		Activity again = launcher();
		// With isFirstRun now false, the launcher activity finishes immediately and hands on to
		// the splash.
		assertTrue(again.isFinishing());
		Activity splash = start(nextStarted(again), WelcomeActivity.class);
		// Nothing is started before the main looper advances; idleFor then runs the splash's
		// delayed start.
		assertEquals(null, nextStarted(splash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		start(nextStarted(splash), MainActivity.class);
		assertTrue(splash.isFinishing());
	}

	/**
	 * Resolves the launcher class from the manifest's launch intent and builds it through setup
	 * (create, start, resume). A missing class is rethrown as AssertionError, so callers need not
	 * handle a checked exception.
	 */
	private Activity launcher() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Asserts the intent targets the expected class before launching that class with the same
	 * intent.
	 */
	private Activity start(Intent intent, Class<? extends Activity> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from (via its shadow), so dot
	 * states are compared as drawable ids.
	 */
	private static int dot(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
