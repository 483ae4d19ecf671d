/*
 * Shows calories burned from step records for a day, week or month, with a bar chart of those
 * records and, in the day view only, a wave gauge of progress toward the stored target. updateUI
 * takes the selected tab's time range, fetches step records from DataManager, and sums them. It
 * turns the total into calories and kilometres through DataManagerHelper, then hands the same
 * records to updateChart. A device callback, registered in onCreate and removed in onDestroy,
 * stops the pull-to-refresh spinner after a sync. It then either redraws at once or sets
 * mNeedUpdateUI so onResume redraws later. initView must run before updateUI, because updateUI
 * reads the tabs, chart and wave helper that initView creates.
 */
package cn.lorrovel.htwatch.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.lorrovel.basic.fragment.EasyFragment;
import cn.lorrovel.basic.widget.v4.SwipeRefreshLayout;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.DataManagerHelper;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.NormalData;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.ui.activity.BaseActivity;
import cn.lorrovel.htwatch.utils.ConfigSp;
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 运动Fragment.
 */
public class ExerciseFragment extends EasyFragment {
    private TextView mCaloriesTv;
    private TextView mCaloriesDetailTv;
    private TabLayout mTabLayout;
    private BarChart mChart;
    private TextView mTargetTv;
    private WaveHelper mWaveHelper;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Calories of the last day-range draw, kept so updateWave can recompute the gauge when the
     * target changes even while week or month is shown; it is 0 until a day view has been drawn.
     */
    private float mDayCalories;
    /**
     * Starts true so the first onResume draws the data; it is set again whenever new data arrives
     * while the fragment is not resumed.
     */
    private boolean mNeedUpdateUI = true;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_exercise;
    }

    /**
     * Registered from onCreate to onDestroy rather than only while visible, so a sync that
     * finishes in the background is deferred through mNeedUpdateUI instead of touching a hidden
     * screen.
     */
    private SimpleCallback mOnDeviceCallback = new SimpleCallback() {
        @Override
        public void onConnectStateChanged(ConnectState newState) {
            // A disconnect ends any pending sync, so the spinner is stopped; every other state is
            // ignored.
            if (newState == ConnectState.DISCONNECTED) {
                stopRefreshIfNecessary();
            }
        }

        @Override
        public void onSync(boolean success) {
            // The spinner stops whether or not the sync succeeded; only a successful sync reloads
            // the data.
            stopRefreshIfNecessary();
            if (success) {
                if (isResumed()) {
                    updateUI();
                } else {
                    mNeedUpdateUI = true;
                }
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences
            .OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the target key matters: a new target changes the percentage, so the gauge is
            // recomputed from mDayCalories without reloading any records.
            if ("target".equals(key)) {
                updateWave();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HtDeviceManager.getInstance().addOnDeviceCallBack(mOnDeviceCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HtDeviceManager.getInstance().removeOnDeviceCallBack(mOnDeviceCallback);
        // Stops the wave animation and drops the preference listener that initView registered.
        mWaveHelper.cancel();
        ConfigSp.getInstance().unregisterSpChangeListener(mOnSharedPreferenceChangeListener);
    }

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
        // mSwipeLayout is null until initView has run, and device callbacks are already registered
        // from onCreate.
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);//动画结束,重置状态
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        ((BaseActivity) getActivity()).setStatusBarColor(R.color.tab_color_one);
        // The status bar takes this tab's colour every time the view is shown, but widgets and
        // listeners are set up only when create is true, so tabs and listeners are not added
        // twice.
        if (create) {
            initView();
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_color_one));
        toolbar.setNavigationIcon(null);
        ((TextView) findViewById(R.id.tool_bar_title_tv)).setText(R.string.calories);
        // The share menu item is the only item handled; any other id returns false and is left to
        // other handlers.
        toolbar.inflateMenu(R.menu.menu_share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handle = false;
                switch (item.getItemId()) {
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
                // Pulling down only starts a device sync; the spinner is stopped later by onSync
                // or by a disconnect in mOnDeviceCallback.
                HtDeviceManager.getInstance().syncStart();
            }
        });

        mCaloriesTv = (TextView) findViewById(R.id.calories_tv);
        mCaloriesDetailTv = (TextView) findViewById(R.id.calories_detail_tv);
        mTargetTv = (TextView) findViewById(R.id.target_tv);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab order is day, week, month, and DataManager.positionToTime maps the selected position
        // back to a time range, so this order and that mapping must agree.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.day));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.week));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.month));

        WaveView waveView = (WaveView) findViewById(R.id.wave_view);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setWaveColor(
                0x55FFCA28,
                0x33FFCA28);
        // The gauge starts empty; updateWave just below sets it from mDayCalories, which is still
        // 0 on first creation.
        waveView.setWaterLevelRatio(0);
        mWaveHelper = new WaveHelper(waveView);

        updateWave();

        // Switching tabs reloads the records for the new range; reselecting the current tab does
        // nothing.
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

        initCharts();

        // Registered last, after mTargetTv and mWaveHelper exist, so a target change can reach
        // updateWave only once its widgets are ready; it is unregistered in onDestroy.
        ConfigSp.getInstance().registerSpChangeListener(mOnSharedPreferenceChangeListener);
    }

    private void initCharts() {
        final int normalColor = 0xFF676767;

        mChart = (BarChart) findViewById(R.id.chart);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");
        mChart.setNoDataText("");
        mChart.setNoDataTextDescription(getString(R.string.no_record));
        mChart.setDescriptionColor(normalColor);

        // The chart is display only: touch, drag, scaling and pinch zoom are all turned off.
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);
        mChart.setBackgroundColor(Color.WHITE);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(normalColor);
        xAxis.setTextColor(normalColor);
        xAxis.setTextSize(12);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid
        // overlapping lines
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setGridColor(normalColor);
        leftAxis.setTextColor(normalColor);

        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        leftAxis.setTextSize(12);

        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                String text;
                // Labels below 1000 are shown as whole numbers; larger ones are shown in
                // thousands, truncated and padded with spaces. For example, 4000 becomes " 4k "
                // and 2500 becomes " 2k ".
                if (value < 1000f) {
                    text = String.valueOf((int) value);
                } else {
                    text = " " + (int) (value / 1000f) + "k ";
                }
                return text;
            }
        });

        mChart.getAxisRight().setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        mChart.setDoubleTapToZoomEnabled(false);

        mChart.setHighlightEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws only on the first resume or when data arrived while hidden, then clears the
        // flag.
        if (mNeedUpdateUI) {
            updateUI();
            mNeedUpdateUI = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels any spinner still running, so it is not left spinning on
        // return.
        mSwipeLayout.setRefreshing(false);
        mSwipeLayout.setRefreshingGone();
    }

    private void updateWave() {
        int target = ConfigSp.getInstance().getTarget();
        // Percentage of the target reached, rounded with BigDecimal.ROUND_UP at 0 places and
        // capped at 100. For example, 1234 calories against a target of 3000 is 41.13, which
        // becomes 42.
        float val = mDayCalories * 100.0f / target;
        val = (float) DataManagerHelper.round(val,0,BigDecimal.ROUND_UP);
        if (val > 100f) {
            val = 100f;
        }

        // Either widget may be null if this runs before initView has created it.
        if (mTargetTv != null) {
            mTargetTv.setText(getString(R.string.has_completed_percentage, String.valueOf((int) val)));
        }

        if (mWaveHelper != null) {
            // The helper takes a 0 to 1 ratio, so the percentage is divided by 100.
            mWaveHelper.start(val / 100.0f);
        }
    }

    private void updateUI() {
        // The selected tab picks the time range, and the step values of its records are summed; a
        // null array counts as 0 steps.
        int pos = mTabLayout.getSelectedTabPosition();
        int time = DataManager.positionToTime(pos);
        NormalData[] datas = (NormalData[]) DataManager.getInstance().getDatas(DataManager.TYPE_STEP, time);

        int step = 0;
        if (datas != null) {
            for (NormalData c : datas) {
                step += c.value;
            }
        }
        Log.e("devtag", "step:" + step);

        // The step length is read once and used for both the calorie and the kilometre figures.
        float stepLength = DataManagerHelper.getStepLength();
        Log.e("devtag", "stepLength:" + stepLength);

        float calories = DataManagerHelper.step2Calories(step, stepLength);
        float km = DataManagerHelper.step2Km(step, stepLength);

        // the wave and target only apply to the day view
        if (time == DataManager.TIME_DAY) {
            mWaveHelper.getWaveView().setVisibility(View.VISIBLE);
            mTargetTv.setVisibility(View.VISIBLE);
            // Only the day total feeds the gauge, so week or month views leave the last day value
            // in place for later target changes.
            mDayCalories = calories;
            updateWave();
        } else {
            mWaveHelper.getWaveView().setVisibility(View.INVISIBLE);
            mTargetTv.setVisibility(View.INVISIBLE);
        }

        // The calorie figure is truncated to a whole number for display.
        mCaloriesTv.setText(String.valueOf((int) calories));
        mCaloriesDetailTv.setText(getString(R.string.calorie_detail, step, String.valueOf(km)));
        // The same records drive the chart, one bar per record.
        updateChart(time, datas);
    }

    private void updateChart(int time, NormalData[] datas) {
        // Clearing first means a null array leaves the chart empty, so the no-record text set in
        // initCharts is shown.
        mChart.clear();
        if (datas != null) {
            String dateFormat;
            // The y range is fixed: 0 to 500 for the day view and 0 to 4000 for week and month,
            // each with 5 forced evenly spaced labels. x labels show hour and minute for the day,
            // and month and day otherwise.
            if (time == DataManager.TIME_DAY) {
                mChart.getAxisLeft().setAxisMaxValue(500f);
                mChart.getAxisLeft().setAxisMinValue(0);
                mChart.getAxisLeft().setLabelCount(5, true);
                dateFormat = "H:mm";
                mChart.getXAxis().setSpaceBetweenLabels(2);
            } else {
                mChart.getAxisLeft().setAxisMaxValue(4000f);
                mChart.getAxisLeft().setAxisMinValue(0);
                mChart.getAxisLeft().setLabelCount(5, true);
                dateFormat = "M.d";
                if (time == DataManager.TIME_WEEK) {
                    mChart.getXAxis().setSpaceBetweenLabels(0);
                } else {
                    mChart.getXAxis().setSpaceBetweenLabels(3);
                }
            }

            float stepLength = DataManagerHelper.getStepLength();
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> vals1 = new ArrayList<>();
            SimpleDateFormat dateFm = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (int i = 0; i < datas.length; i++) {
                NormalData c = datas[i];
                // In the week view the last two bars are labelled yesterday and today; in the
                // month view only the last bar is labelled today; the day view always uses the
                // record's time. For example, a 7-record week labels indices 5 and 6.
                if (i == datas.length - 2 && time == DataManager.TIME_WEEK) {
                    xVals.add(getString(R.string.yesterday));
                } else if (i == datas.length - 1 && time != DataManager.TIME_DAY) {
                    xVals.add(getString(R.string.today));
                } else {
                    // c.time is in seconds, so it is scaled to milliseconds for Date.
                    xVals.add(dateFm.format(new Date(c.time * 1000L)));
                }
                // Each bar's height is that record's calories, computed with the same step length
                // as the total.
                vals1.add(new BarEntry(DataManagerHelper.step2Calories(c.value, stepLength), i));
            }

            BarDataSet set1;
            set1 = new BarDataSet(vals1, "DataSet");
            set1.setDrawValues(false);
            set1.setColor(getResources().getColor(R.color.tab_color_one_end));

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(xVals, dataSets);
            mChart.setData(data);
        }
    }

    //分享
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        // QZone, WechatFavorite and Twitter are hidden in every locale. A Chinese locale also
        // hides Facebook; any other locale hides SinaWeibo, QQ and both Wechat targets.
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.addHiddenPlatform(Twitter.NAME);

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
        oks.setDialogMode();
        oks.setSilent(false);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e("devtag", "onError");
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.e("devtag", "onComplete");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.e("devtag", "onCancel");
            }
        });
        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
            @Override
            public void onClick(View v, List<Object> checkPlatforms) {
                // A second filter on the platforms the user ticked removes Facebook and Twitter in
                // a Chinese locale and SinaWeibo otherwise. Removing at i and stepping i back
                // keeps the next element from being skipped.
                for (int i = 0; i < checkPlatforms.size(); i++) {
                    if (checkPlatforms.get(i) instanceof Platform) {
                        Platform plat = (Platform) checkPlatforms.get(i);
                        if (isZh && (Facebook.NAME.equals(plat.getName()) || Twitter.NAME.equals(plat.getName()))) {
                            checkPlatforms.remove(i);
                            i--;
                            continue;
                        }
                        if (!isZh && SinaWeibo.NAME.equals(plat.getName())) {
                            checkPlatforms.remove(i);
                            i--;
                        }
                    }
                }
            }
        });
        // The fragment's root view is passed as the view to share, with the app name as title and
        // site.
        oks.setViewToShare(getRootView());
        oks.setText("");
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl("http://www.watchmaker.example/");
        oks.setSiteUrl("http://www.watchmaker.example/");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://www.watchmaker.example/");
        oks.show(getActivity());
    }
}
