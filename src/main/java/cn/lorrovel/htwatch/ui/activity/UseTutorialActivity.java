/*
 * Inflates the tutorial layout and supplies its toolbar title; all the tutorial content lives in
 * activity_use_tutorial.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.os.Bundle;

import cn.lorrovel.htwatch.R;

/**
 * The use tutorial: pictures with text.
 */
public class UseTutorialActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_tutorial);
    }

    @Override
    public int toolbarTitle() {
        return R.string.tutorial_title;
    }
}
