package cn.lorrovel.htwatch.ui.activity;

import android.os.Bundle;

import cn.lorrovel.htwatch.R;

/**
 * How to pair the watch: a picture and the steps.
 */
public class PairGuideActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_guide);
    }

    @Override
    public int toolbarTitle() {
        return R.string.pair_guide_title;
    }
}
