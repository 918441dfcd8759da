/*
 * Hosts the four main tabs in a ViewPager whose pages are views inflated up front, each also
 * handed to a tab object that fills it. Tapping a tab's layout or icon moves the pager through
 * MyOnClickListener, and the page-change listener then swaps icons and reloads that tab's data.
 * currIndex carries the selected page between these calls and decides which icon to dim and which
 * tab onRestart reloads. The back key exits only on a second press within two seconds.
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	ViewPager mViewPager;
	TabHomeActivity home;
	TabSchoolActivity hall;
	TabShoppingcartActivity shoppingcart;
	TabMineActivity mine;
	private ImageView ivHome, ivFind, ivMine, ivHall;
	private LinearLayout mTabHome, mTabFind, mTabMine, mTabHall;
	/**
	 * Selected page, 0 to 3; it starts at 0 to match the pager's first page.
	 */
	protected int currIndex = 0;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
	 * the first press always shows it.
	 */
	long exitTime = 0;
	Boolean isBack = false;
	
	//app里的qq番号
	protected String qqNum = "123456";
	//app里的电话
	protected String tel = "15100000000";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.main_tabpager);
		mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());

		ivHome = (ImageView) findViewById(R.id.main_iv_home);
		ivFind = (ImageView) findViewById(R.id.main_iv_find);
		ivMine = (ImageView) findViewById(R.id.main_iv_mine);
		ivHall = (ImageView) findViewById(R.id.main_iv_hall);

		mTabHome = (LinearLayout) findViewById(R.id.main_ll_home);
		mTabFind = (LinearLayout) findViewById(R.id.main_ll_find);
		mTabMine = (LinearLayout) findViewById(R.id.main_ll_mine);
		mTabHall = (LinearLayout) findViewById(R.id.main_ll_hall);

		// Indices follow the order the views are added below: 0 home, 1 hall, 2 shopping cart
		// (reached through the Find controls), 3 mine.
		mTabHome.setOnClickListener(new MyOnClickListener(0));
		mTabHall.setOnClickListener(new MyOnClickListener(1));
		mTabFind.setOnClickListener(new MyOnClickListener(2));
		mTabMine.setOnClickListener(new MyOnClickListener(3));

		ivHome.setOnClickListener(new MyOnClickListener(0));
		ivHall.setOnClickListener(new MyOnClickListener(1));
		ivFind.setOnClickListener(new MyOnClickListener(2));
		ivMine.setOnClickListener(new MyOnClickListener(3));

		LayoutInflater mLi = LayoutInflater.from(this);
		View viewHome = mLi.inflate(R.layout.tab_home, null);
		View viewHall = mLi.inflate(R.layout.tab_school, null);
		View viewShoppingcart = mLi.inflate(R.layout.tab_shoppingcart, null);
		View viewMine = mLi.inflate(R.layout.tab_mine, null);

		home = new TabHomeActivity(viewHome, this);
		hall = new TabSchoolActivity(viewHall, this);
		shoppingcart = new TabShoppingcartActivity(viewShoppingcart, this);
		mine = new TabMineActivity(viewMine, this);

		final ArrayList<View> views = new ArrayList<View>();
		views.add(viewHome);
		views.add(viewHall);
		views.add(viewShoppingcart);
		views.add(viewMine);

		// 各标签页的适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the key, so an identity comparison is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

		};

		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// When this screen comes back into view, it reloads the cart or mine tab only if that tab
		// is showing; home and hall are not reloaded here.
		if (currIndex == 3) {
			mine.init();
		}
		if (currIndex == 2) {
			shoppingcart.init();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// 按返回键并且事件类型为按下
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再次点击退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int position) {
			// Highlights the new page's icon (the ...1 drawable) and resets only the previous
			// page's icon (...0), read from currIndex before it is overwritten. Pages 1 to 3 then
			// call init, and page 0 does not. For example, going from 0 to 2 sets ivFind to
			// ico_tab31 and ivHome to ico_tab10, then runs shoppingcart.init().
			switch (position) {
			case 0:
				ivHome.setImageResource(R.drawable.ico_tab11);
				if (currIndex == 1) {
					ivHall.setImageResource(R.drawable.ico_tab20);
				} else if (currIndex == 2) {
					ivFind.setImageResource(R.drawable.ico_tab30);
				} else if (currIndex == 3) {
					ivMine.setImageResource(R.drawable.ico_tab40);
				}
				break;
			case 1:
				ivHall.setImageResource(R.drawable.ico_tab21);
				if (currIndex == 0) {
					ivHome.setImageResource(R.drawable.ico_tab10);
				} else if (currIndex == 2) {
					ivFind.setImageResource(R.drawable.ico_tab30);
				} else if (currIndex == 3) {
					ivMine.setImageResource(R.drawable.ico_tab40);
				}
				hall.init();
				break;
			case 2:
				ivFind.setImageResource(R.drawable.ico_tab31);
				if (currIndex == 0) {
					ivHome.setImageResource(R.drawable.ico_tab10);
				} else if (currIndex == 1) {
					ivHall.setImageResource(R.drawable.ico_tab20);
				} else if (currIndex == 3) {
					ivMine.setImageResource(R.drawable.ico_tab40);
				}
				shoppingcart.init();
				break;
			case 3:
				ivMine.setImageResource(R.drawable.ico_tab41);
				if (currIndex == 0) {
					ivHome.setImageResource(R.drawable.ico_tab10);
				} else if (currIndex == 1) {
					ivHall.setImageResource(R.drawable.ico_tab20);
				} else if (currIndex == 2) {
					ivFind.setImageResource(R.drawable.ico_tab30);
				}
				mine.init();
				break;
			}
			// Must stay after the switch, which reads the old value to know which icon to reset.
			currIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			// Only moves the pager; the icon changes and reloads follow from onPageSelected.
			mViewPager.setCurrentItem(index);
		}
	}
}
