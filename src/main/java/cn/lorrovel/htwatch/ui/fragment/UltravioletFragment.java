/*
 * Shows ultraviolet readings: a header with the current level and today's maximum, and a bar chart
 * of day, week or month history chosen by tabs. The device callback is registered from onCreate to
 * onDestroy. A successful sync or onDataChanged redraws the chart at once while the fragment is
 * resumed; otherwise it sets mNeedUpdateChart so the next onResume redraws once. Pull-to-refresh
 * asks the device for a UV reading, and the reply or a disconnect stops the spinner and reloads
 * the header from DataManager. Views are looked up only when the layout was inflated, so the
 * header and spinner helpers check for null first.
 */
package cn.lorrovel.htwatch.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.lorrovel.basic.fragment.EasyFragment;
import cn.lorrovel.basic.widget.v4.SwipeRefreshLayout;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.NormalData;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.ui.activity.BaseActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UltravioletFragment extends EasyFragment {

    private BarChart mChart;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mCurrentLevelTv;
    private TextView mTodayMaxTv;

    /**
     * Starts true so the first onResume draws the chart even if no sync has happened yet.
     */
    private boolean mNeedUpdateChart = true;

    private SimpleCallback mOnDeviceCallback = new SimpleCallback() {
        @Override
        public void onConnectStateChanged(ConnectState connectState) {
            // Only a disconnect stops the spinner here, so a pull-to-refresh does not keep
            // spinning once the device is gone.
            if (connectState == ConnectState.DISCONNECTED) {
                stopRefreshIfNecessary();
            }
        }

        @Override
        public void onSync(boolean result) {
            // A failed sync leaves both the chart and the pending flag unchanged.
            if (result) {
                if (isResumed()) {
                    updateChart();
                } else {
                    mNeedUpdateChart = true;
                }
            }
        }

        @Override
        public void onGetUv(boolean success, int result) {
            // success and result are not read; the header takes its numbers from DataManager
            // instead.
            stopRefreshIfNecessary();
            //更新当前紫外线等级和今天紫外线最大等级
            updateHead();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the fragment's whole life, not the view's, so callbacks can
        // arrive while views are absent; onDestroy removes it so the manager stops holding this
        // fragment.
        HtDeviceManager.getInstance().addOnDeviceCallBack(mOnDeviceCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HtDeviceManager.getInstance().removeOnDeviceCallBack(mOnDeviceCallback);
    }

    /**
     * The day totals changed (MainActivity calls it on the main thread): reloads as after a sync.
     */
    public void onDataChanged() {
        if (isResumed()) {
            updateChart();
        } else {
            mNeedUpdateChart = true;
        }
    }

    /**
     * The null check covers callbacks that arrive before initView has run.
     */
    private void stopRefreshIfNecessary(){
        if(mSwipeLayout != null && mSwipeLayout.isRefreshing()){
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_ultraviolet;
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState, boolean layoutInflated) {
        ((BaseActivity) getActivity()).setStatusBarColor(R.color.tab_color_two);

        if (layoutInflated) {
            initView();
        }
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_color_two));
        toolbar.setNavigationIcon(null);
        ((TextView) findViewById(R.id.tool_bar_title_tv)).setText(R.string.tab_ultraviolet);

        toolbar.inflateMenu(R.menu.menu_share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_share) {
                    return true;
                }
                return false;
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        HtDeviceManager.getInstance().getUv();
                    }
                });
        mCurrentLevelTv = (TextView) findViewById(R.id.current_level_tv);
        mTodayMaxTv = (TextView) findViewById(R.id.today_max_tv);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are added in day, week, month order because DataManager.positionToTime maps the
        // selected position to a time range; reordering them changes which data each tab shows.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.day));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.week));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.month));
        // Only a new selection reloads the chart; reselecting the current tab does nothing.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateChart();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The chart must be set up before any updateChart call, and onResume, which may call it,
        // comes after this.
        initCharts();

        updateHead();

    }

    @SuppressWarnings("deprecation")
    private void initCharts() {
        // Opaque grey shared by the axis lines, grid and labels.
        int color = 0xff676767;
        mChart = (BarChart) findViewById(R.id.chart);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");

        // With the empty text, only the no_record description appears while the chart has no data.
        mChart.setNoDataText("");
        mChart.setNoDataTextDescription(getString(R.string.no_record));
        mChart.setDescriptionColor(color);

        // Touch, drag and zoom are all off, so the chart is display only.
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        mChart.setBackgroundColor(Color.WHITE);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(color);
        xAxis.setTextColor(color);
        xAxis.setTextSize(12);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid
        // overlapping lines
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setGridColor(color);
        leftAxis.setTextColor(color);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setTextSize(12);

        // The fixed 0 to 12 range with exactly 5 forced labels gives gridlines at 0, 3, 6, 9 and
        // 12.
        leftAxis.setAxisMaxValue(12);
        leftAxis.setAxisMinValue(0);
        leftAxis.setLabelCount(5, true);


        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setHighlightEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws only when a sync or data change happened while the fragment was not resumed,
        // then clears the flag.
        if (mNeedUpdateChart) {
            updateChart();
            mNeedUpdateChart = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the spinner here keeps it from still showing when the fragment comes back.
        mSwipeLayout.setRefreshing(false);
        mSwipeLayout.setRefreshingGone();
    }

    private void updateHead() {
        if (mCurrentLevelTv != null) {
            mCurrentLevelTv.setText(String.valueOf(DataManager.getInstance().getCurrentUv()));
        }
        if (mTodayMaxTv != null) {
            mTodayMaxTv.setText(String.valueOf(DataManager.getInstance().getTodayMaxUv()));
        }
    }

    private void updateChart() {
        // The chart is cleared first, so when datas is null it stays empty and shows the no-record
        // description instead of stale bars.
        int time = DataManager.positionToTime(mTabLayout.getSelectedTabPosition());
        NormalData[] datas = (NormalData[]) DataManager.getInstance().getDatas(DataManager.TYPE_UV, time);
        mChart.clear();
        String pattern = null;
        if (datas != null) {
            //天 ,每2小时
            if (time == DataManager.TIME_DAY) {
                pattern = "H:mm";
                mChart.getXAxis().setSpaceBetweenLabels(2);
            } else {
                pattern = "M.d";
                //周 每天，月 每3天
                if (time == DataManager.TIME_WEEK) {
                    mChart.getXAxis().setSpaceBetweenLabels(0);
                } else {
                    mChart.getXAxis().setSpaceBetweenLabels(3);
                }
            }
            //时间
            ArrayList<String> xVals = new ArrayList<>();
            //数值
            ArrayList<BarEntry> yVals = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat(pattern);

            // Week with 7 entries: index 5 becomes "yesterday", index 6 "today", and the rest are
            // dates. Month: only the last entry is "today". Day: every label is a time, because
            // both special cases exclude the day range.
            for (int i = 0; i < datas.length; i++) {
                NormalData data = datas[i];
                if (i == datas.length -2 && time == DataManager.TIME_WEEK) {
                    xVals.add(getString(R.string.yesterday));
                }else if (i == datas.length - 1 && time != DataManager.TIME_DAY) {
                    xVals.add(getString(R.string.today));
                } else {
                    // data.time is in seconds; it is cast to long before multiplying by 1000,
                    // since for example 1,500,000,000 × 1000 would overflow an int.
                    xVals.add(format.format(new Date(((long) data.time) * 1000 )));
                }
                // The bar's x index i matches label i in xVals.
                yVals.add(new BarEntry(data.value, i));
            }

            BarDataSet set1 = new BarDataSet(yVals, "DataSet");
            set1.setDrawValues(false);
            set1.setColor(getResources().getColor(R.color.tab_color_two_end));

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData barData = new BarData(xVals, dataSets);
            mChart.setData(barData);
        }
    }
}
