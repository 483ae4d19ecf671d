/*
 * Shows the sleep tab: last night's sleep segments in a custom day view, or week and month per-day
 * sleep as stacked bars, with totals or averages above. Data comes from the DataManager singleton
 * for the selected tab. The screen redraws on a tab change, on a successful device sync, or
 * through onDataChanged. If the fragment is not resumed at that moment, mNeedUpdateUI defers the
 * redraw to onResume. Pull-to-refresh starts a sync on HtDeviceManager, and the device callback
 * stops the spinner. The toolbar share item opens the OnekeyShare dialog with a capture of the
 * root view.
 */
package cn.lorrovel.htwatch.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrovel.basic.fragment.EasyFragment;
import cn.lorrovel.basic.widget.v4.SwipeRefreshLayout;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.DisplayData;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.ble.SleepDayData;
import cn.lorrovel.htwatch.ble.SleepWeekMonthData;
import cn.lorrovel.htwatch.ui.activity.BaseActivity;
import cn.lorrovel.htwatch.utils.Utils;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SleepFragment extends EasyFragment {
    private SwipeRefreshLayout mSwipeLayout;

    private TabLayout mTabLayout;
    private TextView mTimeTipsTv;
    private LinearLayout mTimeTotalLayout;
    private TextView mHourTv, mMinuteTv;
    private TextView mDeepTv, mLightTv;

    private View mDayLayout;
    private SleepDayView mSleepDayView;
    private BarChart mChart;

    /**
     * Starts true so the first onResume fills the screen; afterwards it is set only when data
     * changes while the fragment is not resumed.
     */
    private boolean mNeedUpdateUI = true;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_sleep;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean created) {
        ((BaseActivity) getActivity()).setStatusBarColor(R.color.tab_color_three);
        // Views are looked up and listeners attached only when created is true, so this setup runs
        // just for a newly built layout.
        if (created) {
            initView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered for the whole fragment lifetime, not just the view's, so a
        // sync can report before initView has run; stopRefreshIfNecessary therefore null-checks
        // mSwipeLayout.
        HtDeviceManager.getInstance().addOnDeviceCallBack(mOnDeviceCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HtDeviceManager.getInstance().removeOnDeviceCallBack(mOnDeviceCallback);
    }

    private SimpleCallback mOnDeviceCallback = new SimpleCallback() {
        @Override
        public void onConnectStateChanged(ConnectState connectState) {
            // Only a disconnect ends the refresh spinner here; other state changes leave it
            // running until onSync reports.
            if (connectState == ConnectState.DISCONNECTED) {
                stopRefreshIfNecessary();
            }
        }

        @Override
        public void onSync(boolean isSuccess) {
            stopRefreshIfNecessary();
            // A failed sync only stops the spinner and keeps the values already shown; a success
            // redraws now if resumed, or flags a redraw for onResume.
            if (isSuccess) {
                if (isResumed()) {
                    updateUI();
                } else {
                    mNeedUpdateUI = true;
                }
            }
        }
    };

    /**
     * The day totals changed (MainActivity calls it on the main thread): reloads as after a sync.
     */
    public void onDataChanged() {
        if (isResumed()) {
            updateUI();
        } else {
            mNeedUpdateUI = true;
        }
    }

    private void stopRefreshIfNecessary() {
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_color_three));
        toolbar.setNavigationIcon(null);
        TextView titleTv = (TextView) findViewById(R.id.tool_bar_title_tv);
        titleTv.setText(R.string.tab_sleep);
        toolbar.inflateMenu(R.menu.menu_share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Unknown menu items return false so the toolbar can pass them on; the share item
                // is consumed.
                boolean handle = false;
                switch (menuItem.getItemId()) {
                    case R.id.menu_share:
                        showShare();
                        handle = true;
                        break;
                }
                return handle;
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until the device callback reports the sync result or a
                // disconnect.
                HtDeviceManager.getInstance().syncStart();
            }
        });

        mTimeTipsTv = (TextView) findViewById(R.id.time_tips_tv);
        mTimeTotalLayout = (LinearLayout) findViewById(R.id.time_total_layout);
        mHourTv = (TextView) findViewById(R.id.hour_tv);
        mMinuteTv = (TextView) findViewById(R.id.minute_tv);
        mDeepTv = (TextView) findViewById(R.id.deep_tv);
        mLightTv = (TextView) findViewById(R.id.light_tv);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab order is day, week, month; updateUI maps the selected position to a DataManager time
        // constant, so the order must match positionToTime.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.day));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.week));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.month));
        // Only a selection change redraws; reselecting the current tab does nothing.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateUI();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mDayLayout = findViewById(R.id.day_layout);
        mSleepDayView = (SleepDayView) findViewById(R.id.sleep_day_view);

        initCharts();
    }

    private void initCharts() {
        // Opaque grey in ARGB, used for the description, axis lines and label text.
        int NORMAL_COLOR = 0xFF676767;

        mChart = (BarChart) findViewById(R.id.chart);

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");
        mChart.setNoDataText("");
        mChart.setNoDataTextDescription(getString(R.string.no_record));
        mChart.setDescriptionColor(NORMAL_COLOR);

        // The bars are a static summary, so touch, dragging and zooming are all turned off.
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        mChart.setBackgroundColor(Color.WHITE);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(NORMAL_COLOR);
        xAxis.setTextColor(NORMAL_COLOR);
        xAxis.setTextSize(12f);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

        // Auto-zero is off here, but updateChart pins the left axis to 0–18 each time it draws
        // data.
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setGridColor(NORMAL_COLOR);
        leftAxis.setTextColor(NORMAL_COLOR);

        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setTextSize(12f);

        mChart.getAxisRight().setEnabled(false);

        mChart.getLegend().setEnabled(false);

        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setHighlightEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a redraw deferred while the fragment was not resumed, then clears the flag.
        if (mNeedUpdateUI) {
            updateUI();
            mNeedUpdateUI = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any running refresh indicator when the screen stops, so it does not show again on
        // return while no sync result is pending.
        mSwipeLayout.setRefreshing(false);
        mSwipeLayout.setRefreshingGone();
    }

    private void updateUI() {
        // Maps the selected tab to a time range and reads the matching sleep records. The casts
        // below assume DataManager returns SleepDayData[] for the day range and
        // SleepWeekMonthData[] for the others.
        int time = DataManager.positionToTime(mTabLayout.getSelectedTabPosition());
        DisplayData[] tempDatas = DataManager.getInstance().getDatas(DataManager.TYPE_SLEEP, time);
        if (time == DataManager.TIME_DAY) {
            SleepDayData[] datas = (SleepDayData[]) tempDatas;
            mTimeTipsTv.setText(R.string.last_night_sleep_time);
            if (datas != null && datas.length > 0) {
                showCenterViews(true);
                int totalTime = 0, deepTime = 0, lightTime = 0;
                for (int i = 0; i < datas.length; i++) {
                    // Each segment's length is its end time minus its start time. All segments add
                    // to the total, but only deep and light ones add to the two breakdown lines,
                    // so segments of any other status raise the total alone.
                    int duration = datas[i].endTime - datas[i].startTime;
                    totalTime += duration;
                    // 1 = deep sleep, 2 = light sleep
                    if (datas[i].value == DataManager.SLEEP_STATUS_DEEP) {
                        deepTime += duration;
                    } else if (datas[i].value == DataManager.SLEEP_STATUS_LIGHT) {
                        lightTime += duration;
                    }
                }
                mHourTv.setText(String.valueOf(Utils.getHour(totalTime)));
                mMinuteTv.setText(String.valueOf(Utils.getMinute(totalTime)));

                mDeepTv.setText(getString(R.string.deep_sleep_time, Utils.getHour(deepTime), Utils.getMinute(deepTime)));
                mLightTv.setText(getString(R.string.light_sleep_time, Utils.getHour(lightTime), Utils.getMinute(lightTime)));
            } else {
                // With no segments the summary views are hidden, but the day view still gets the
                // null or empty array below.
                showCenterViews(false);
            }

            mDayLayout.setVisibility(View.VISIBLE);
            mChart.setVisibility(View.GONE);

            mSleepDayView.setSleepDayDatas(datas);
        } else {
            SleepWeekMonthData[] datas = (SleepWeekMonthData[]) tempDatas;
            mTimeTipsTv.setText(R.string.avg_night_sleep_time);
            if (datas != null && datas.length > 0) {
                int totalTime = 0, deepTime = 0, lightTime = 0, count = 0;
                for (int i = 0; i < datas.length; i++) {
                    // Days with a zero value are skipped, so missing nights do not lower the
                    // average. Example: values 28000, 0, 30000 give count 2 and an average of
                    // 29000.
                    if (datas[i].value > 0) {
                        count++;
                        totalTime += datas[i].value;
                        deepTime += datas[i].deepValue;
                        lightTime += datas[i].lightValue;
                    }
                }
                // Every day was zero, so no average exists and the summary stays hidden, which
                // also avoids dividing by zero.
                if (count == 0) {
                    showCenterViews(false);
                } else {
                    showCenterViews(true);
                    // Integer division truncates, so each average rounds down.
                    totalTime = totalTime / count;
                    deepTime = deepTime / count;
                    lightTime = lightTime / count;
                    mHourTv.setText(String.valueOf(Utils.getHour(totalTime)));
                    mMinuteTv.setText(String.valueOf(Utils.getMinute(totalTime)));
                    mDeepTv.setText(getString(R.string.deep_sleep_time, Utils.getHour(deepTime), Utils.getMinute(deepTime)));
                    mLightTv.setText(getString(R.string.light_sleep_time, Utils.getHour(lightTime), Utils.getMinute(lightTime)));
                }
            } else {
                showCenterViews(false);
            }

            mDayLayout.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);

            updateChart(time, datas);

        }
    }

    /**
     * INVISIBLE rather than GONE keeps the summary's space, so the layout does not shift between
     * the data and no-data states.
     */
    private void showCenterViews(boolean isShow) {
        if (isShow) {
            mTimeTotalLayout.setVisibility(View.VISIBLE);
            mDeepTv.setVisibility(View.VISIBLE);
            mLightTv.setVisibility(View.VISIBLE);
        } else {
            mTimeTotalLayout.setVisibility(View.INVISIBLE);
            mDeepTv.setVisibility(View.INVISIBLE);
            mLightTv.setVisibility(View.INVISIBLE);
        }
    }

    private void updateChart(int time, SleepWeekMonthData[] datas) {
        // The old data is cleared first; when datas is null the chart stays empty and shows its
        // no-data text.
        mChart.clear();
        if (datas != null) {
            // A fixed 0–18 range with exactly 7 forced labels puts a grid line every 3 units (0,
            // 3, … 18).
            mChart.getAxisLeft().setAxisMaxValue(18);
            mChart.getAxisLeft().setAxisMinValue(0);

            mChart.getAxisLeft().setLabelCount(7, true);

            String timeTitleFormat = "M.d";

            // Month views have more bars, so they get wider label spacing than week views to keep
            // the x labels from crowding.
            if (time == DataManager.TIME_WEEK) {
                // week
                mChart.getXAxis().setSpaceBetweenLabels(0);
            } else {
                // month
                mChart.getXAxis().setSpaceBetweenLabels(3);
            }

            ArrayList<String> xVals = new ArrayList<String>();

            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

            SimpleDateFormat timeFormat = new SimpleDateFormat(timeTitleFormat, Locale.getDefault());

            for (int i = 0; i < datas.length; i++) {
                SleepWeekMonthData data = datas[i];
                // In the week view the second-last bar is labelled yesterday and the last bar
                // today. Every other bar shows its month and day from the record's time.
                if (i == (datas.length - 2) && time == DataManager.TIME_WEEK) {
                    xVals.add(getString(R.string.yesterday));
                } else if (i == (datas.length - 1) && time != DataManager.TIME_DAY) {
                    xVals.add(getString(R.string.today));
                } else {
                    // The time is in seconds; multiplying by the long 1000L gives milliseconds for
                    // Date and keeps the product from overflowing int.
                    xVals.add(timeFormat.format(new Date(data.time * 1000L)));
                }
                // Each bar is a stack of two values, deep sleep and then the rest of that day's
                // total, both divided by 3600 to fit the 0–18 axis. Example: value 28800 and
                // deepValue 10800 stack as 3.0 over 5.0, a bar 8.0 high.
                yVals1.add(new BarEntry(new float[]{data.deepValue / 3600f, (data.value - data.deepValue) / 3600f}, i));
            }

            BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
            set1.setDrawValues(false);
            // Stack colors go in entry order: the first color is the deep part, the second is the
            // remainder.
            set1.setColors(new int[]{getResources().getColor(R.color.sleep_level_1_color), getResources().getColor(R.color.sleep_level_2_color)});
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(xVals, dataSets);
            mChart.setData(data);
        }
    }

    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        // QZone, WeChat Favorites and Twitter are always hidden from the share list; the others
        // below depend on whether the device language is Simplified Chinese.
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.addHiddenPlatform(Twitter.NAME);

        // Final so the button listener below can read it; the same flag decides both the hidden
        // platforms and the pruning of the checked list.
        final boolean isZh = Utils.is_zh_cn(getActivity());
        if (isZh) {
            oks.addHiddenPlatform(Facebook.NAME);
        } else {
            oks.addHiddenPlatform(SinaWeibo.NAME);
            oks.addHiddenPlatform(QQ.NAME);
            oks.addHiddenPlatform(Wechat.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
        }
        oks.disableSSOWhenAuthorize();

        // 令编辑页面显示为Dialog模式
        oks.setDialogMode();

        // Non-silent sharing shows the edit page (set to dialog mode above) before posting.
        oks.setSilent(false);


        // 启动分享回调
        oks.setCallback(new PlatformActionListener() {
            // The three share results are only logged.
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.e("share_debug", "onComplete");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e("share_debug", "onError");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.e("share_debug", "onCancel");
            }
        });

        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
            @Override
            public void onClick(View v, List<Object> checkPlatforms) {
                // Removes platforms from the checked list in place before the share goes out.
                // After a removal, i-- makes the next pass recheck the same index, which now holds
                // the following element. Example: with Facebook at 0 and QQ at 1, removing
                // Facebook puts QQ at 0 and it is still checked.
                for (int i = 0; i < checkPlatforms.size(); i++) {
                    if (checkPlatforms.get(i) instanceof Platform) {
                        Platform plat = (Platform) checkPlatforms.get(i);
                        if (isZh && (Facebook.NAME.equals(plat.getName()) || Twitter.NAME.equals(plat.getName()))) {
                            // Facebook Twitter 要翻墙才能用
                            checkPlatforms.remove(i);
                            i--;
                        } else if (!isZh && SinaWeibo.NAME.equals(plat.getName())) {
                            // 非中文用户 屏蔽新浪微博
                            checkPlatforms.remove(i);
                            i--;
                        }
                    }
                }
            }
        });

        // 设置要分享的View
        oks.setViewToShare(getRootView());

        // The shared content is the screen capture set above, with an empty text body and the app
        // name as title.
        oks.setText("");


        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(getString(R.string.app_name));

        // The title link and site link are set to the same address. The second setSiteUrl call
        // repeats the first with the same value.
        oks.setTitleUrl("http://www.watchmaker.example/");
        oks.setSiteUrl("http://www.watchmaker.example/");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl("http://www.watchmaker.example/");

        // 启动分享GUI
        oks.show(getActivity());
    }
}
