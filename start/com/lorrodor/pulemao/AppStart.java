package com.lorrodor.pulemao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrodor.service.PlmService;
import com.nbheyi.util.UrlHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host here (Robolectric) against the stubs/service web-service
 * replacement, walks the first-run guide to MainActivity, then shows each main tab, printing the
 * texts on screen and writing target/screens/<tab>.png. A launcher, not a test.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	static final String[] TABS = { "home", "school", "cart", "mine" };
	static final int[] TAB_IDS = { R.id.main_ll_home, R.id.main_ll_hall, R.id.main_ll_find, R.id.main_ll_mine };

	@Test
	public void start() throws Exception {
		PlmService server = PlmService.start(0);
		UrlHelp.WEB_SERVICE_IP = server.url();
		try {
			// The launcher activity, found as Android finds it: the MAIN/LAUNCHER intent of the manifest.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity guide = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			ViewPager pager = guide.findViewById(R.id.tabpager);
			pager.setCurrentItem(1);
			pager.setCurrentItem(2);
			settle(guide.getWindow().getDecorView());
			guide.findViewById(R.id.welcome_start).performClick();
			Intent next = shadowOf(guide).getNextStartedActivity();
			Activity main = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			File dir = new File("target/screens");
			dir.mkdirs();
			for (int i = 0; i < TABS.length; i++) {
				main.findViewById(TAB_IDS[i]).performClick();
				View decor = main.getWindow().getDecorView();
				Bitmap bitmap = settle(decor);
				System.out.println("==== " + TABS[i] + " ====");
				printTexts(decor);
				FileOutputStream out = new FileOutputStream(new File(dir, TABS[i] + ".png"));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Lets replies and images arrive and page scrolls finish: the main looper runs on between short
	 * waits, and the screen is drawn each time (a pager scrolls as it is drawn). Returns the last frame.
	 */
	static Bitmap settle(View decor) throws InterruptedException {
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			bitmap.eraseColor(0);
			decor.draw(new Canvas(bitmap));
			Thread.sleep(50);
		}
		return bitmap;
	}

	static void printTexts(View v) {
		if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			String text = ((TextView) v).getText().toString().trim();
			if (!text.isEmpty()) {
				System.out.println(text.replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
