/*
 * Shows a three-page image pager that auto-advances every 2 seconds and wraps back to the first
 * page. The Handler's message loop does the advancing; each step reschedules itself. onResume
 * starts the loop, onPause stops it, and touching the pager pauses it until the finger lifts. A
 * row of three dot images marks the selected page.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lorrovel.htwatch.R;

public class SeekHelpDesActivity extends ToolbarActivity {
    private ImageView[] mPageDots;
    private ViewPager mViewPager;
    // Advances to the next page (wrapping around) and schedules the next step
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int current = mViewPager.getCurrentItem();
            int total = mViewPager.getAdapter().getCount();
            if(++current >= total){
                current = 0;
            }
            mViewPager.setCurrentItem(current,true);
            startScroll();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seek_help_des);
        initView();
    }

    private void startScroll(){
        // Only the 2000 ms delay matters here; the message is handled the same whatever its value.
        mHandler.sendEmptyMessageDelayed(1,2000);
    }

    private void endScroll(){
        // Removes every pending message, which breaks the self-repeating loop until startScroll is
        // called again.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new MyPagerAdapter());
        // Three dots to match the adapter's three pages; onPageSelected indexes this array by page
        // position.
        mPageDots = new ImageView[3];
        mPageDots[0] = (ImageView) findViewById(R.id.page1_img);
        mPageDots[1] = (ImageView) findViewById(R.id.page2_img);
        mPageDots[2] = (ImageView) findViewById(R.id.page3_img);

        /**
         * 注册页面监听器
         */
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks only the dot at the selected position as focused and resets all the
                // others.
                for (int i = 0; i < mPageDots.length; i++) {
                    if (i == position) {
                        mPageDots[i].setImageResource(R.drawable.bg_page_focus);
                    } else {
                        mPageDots[i].setImageResource(R.drawable.bg_page_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Pause auto-scrolling while the user touches the pager
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the loop on touch down and restarts it on release, so the pager does not
                // move under the user's finger.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    endScroll();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startScroll();
                }
                // Returns false so the ViewPager still receives the touch and can handle swipes.
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        startScroll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        endScroll();
    }

    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Caches one ImageView per page; its length also sets the page count. Views are built on
         * first use and reused afterwards.
         */
        private ImageView[] mGuideImgs = new ImageView[3];
        @Override
        public int getCount() {
            return mGuideImgs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the pager but keeps it in mGuideImgs, so instantiateItem adds
            // the same view back later.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = mGuideImgs[position];
            if (imageView == null) {
                imageView = new ImageView(mContext);
                mGuideImgs[position] = imageView;
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The position picks the picture; the last branch covers position 2.
                if (position == 0) {
                    imageView.setImageResource(R.drawable.pic_help01);
                } else if (position == 1) {
                    imageView.setImageResource(R.drawable.pic_help02);
                } else {
                    imageView.setImageResource(R.drawable.pic_help03);
                }
            }
            container.addView(imageView);
            return imageView;
        }
    }

    @Override
    public int toolbarTitle() {
        return R.string.fast_help_des;
    }
}
