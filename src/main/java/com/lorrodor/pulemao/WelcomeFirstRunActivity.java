/*
 * Decides on launch whether to show the three-page intro: a stored isFirstRun flag, true by
 * default, sends returning users straight to WelcomeActivity. On first run a ViewPager shows three
 * inflated pages while a page listener updates the indicator dots. Reaching the third page hides
 * the dots and wires the start button, whose click stores isFirstRun as false and opens
 * MainActivity, so later launches skip the intro.
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 欢迎页，滑动
 *
 */
public class WelcomeFirstRunActivity extends Activity {
	/** 引导图页面的容器变量 */
	private ViewPager mTabPager;
	/**
	 * Kept from onCreate so the start button's click can write the flag into the same "share"
	 * preferences.
	 */
	SharedPreferences.Editor editor;
	Button btn;
	ImageView iv;
	LinearLayout ll;
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_first_run); 
		//判断是否第一次启动
		SharedPreferences sharedPreferences = getSharedPreferences("share",MODE_PRIVATE);  
		boolean isFirstRun=sharedPreferences.getBoolean("isFirstRun",true);  
		editor=sharedPreferences.edit();

		//如果不是第一次启动直接进入应用
		if(!isFirstRun){
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			// finish removes this screen, so going back from WelcomeActivity does not return here.
			finish();
		}else {//如果是第一次启动显示引导页
			//设置viewpager监听
			mTabPager = (ViewPager) findViewById(R.id.tabpager);		
			mTabPager.addOnPageChangeListener(new MyOnPageChangeListener());
			//LayoutInflater类是代码实现中用到的类，主要是对一个界面的载入。
			LayoutInflater mLi = LayoutInflater.from(this);
			//关联布局文件,相当于获取一个布局文件中的所有控件
			View viewOne = mLi.inflate(R.layout.welcome_one, null);			
			View viewTwo = mLi.inflate(R.layout.welcome_two, null);
			View viewThree = mLi.inflate(R.layout.welcome_three, null);	
			//准备要添加的数据源
			final ArrayList<View> views = new ArrayList<View>();
			views.add(viewOne);
			views.add(viewTwo);
			views.add(viewThree);
			
			//创建数据适配器,注意是V4包 
			PagerAdapter mPagerAdapter = new PagerAdapter() {			
				@Override
				public boolean isViewFromObject(View view, Object object) {
					// instantiateItem returns the page view itself, so identity comparison is
					// enough to match a page to its key.
					return view == object;
				}
	
				@Override
				public int getCount() {
					return views.size();
				}
	
				@Override
				public void destroyItem(View container, int position, Object object) {
					((ViewPager) container).removeView(views.get(position));
				}
	
				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(views.get(position));
					return views.get(position);
				}
			};
			//设置适配器
			mTabPager.setAdapter(mPagerAdapter);
		}
	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				setDot(R.id.welcome_dotOne);
				break;
			case 1:
				setDot(R.id.welcome_dotTwo);
				break;			
			case 2:
				setDot(R.id.welcome_dotThree);
				break;

			default:
				break;
			}
		}
		/**
		 * 设置底部小点选中状态
		 * @param id 需要设置为选中状态的小点ID
		 */
		private void setDot(int id){
			// The first two dots are reset to the light image before one is highlighted; the third
			// dot is never reset because the whole row is hidden whenever it would be selected.
			iv = (ImageView) findViewById(R.id.welcome_dotOne);
			iv.setImageResource(R.drawable.dot_brown_light);
			iv = (ImageView) findViewById(R.id.welcome_dotTwo);
			iv.setImageResource(R.drawable.dot_brown_light);
			if(id==R.id.welcome_dotThree){
				ll = (LinearLayout)findViewById(R.id.welcome_ll_dot);
				ll.setVisibility(View.GONE);
				initBtn();
			}else{
				ll = (LinearLayout)findViewById(R.id.welcome_ll_dot);
				ll.setVisibility(View.VISIBLE);
				iv = (ImageView) findViewById(id);
				iv.setImageResource(R.drawable.dot_brown_deep);
			}
		}
		/**
		 * The start button only gets its listener here, so it does nothing until the third page
		 * has been selected at least once.
		 */
		public void initBtn(){
			btn = (Button)findViewById(R.id.welcome_start);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//记录已启动过，进入主页
					editor.putBoolean("isFirstRun", false);  
					// commit writes synchronously, so the flag is stored before MainActivity
					// starts.
					editor.commit();
					Intent intent = new Intent(WelcomeFirstRunActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}
}
