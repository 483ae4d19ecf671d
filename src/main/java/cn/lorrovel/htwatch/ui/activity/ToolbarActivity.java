/*
 * Wraps each subclass layout inside a shared toolbar layout and installs that toolbar as the
 * support action bar. All three setContentView overloads funnel into the two-argument one, which
 * inflates the wrapper, inserts the subclass view into its content container, installs the wrapper
 * and then calls initToolbar. Subclasses change the title and back-button behaviour by overriding
 * the three hook methods.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorrovel.htwatch.R;

public class ToolbarActivity extends BaseActivity {

    protected Toolbar mToolbar;

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the root layout params from the XML, so only params
        // passed to the two-argument overload are applied.
        View view = getLayoutInflater().inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View content_view = getLayoutInflater().inflate(R.layout.activity_toolbar, null);
        ViewGroup content_layout = (ViewGroup) content_view.findViewById(R.id.content_layout);
        if (params != null) {
            view.setLayoutParams(params);
        }
        // Index 0 puts the subclass view ahead of any children the wrapper's container already
        // holds.
        content_layout.addView(view, 0);
        super.setContentView(content_view);
        // Must follow super.setContentView, since tool_bar is only findable once the wrapper is
        // installed.
        initToolbar();
    }

    protected void initToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.tool_bar);
            TextView titleTv = (TextView) mToolbar.findViewById(R.id.tool_bar_title_tv);
            int titleResId = toolbarTitle();
            if (titleResId != 0) {
                titleTv.setText(titleResId);
            }
            // Clears the built-in title so that only the custom title TextView shows text.
            mToolbar.setTitle("");
            setSupportActionBar(mToolbar);

            if (!toolbarNavigation()) {
                mToolbar.setNavigationIcon(null);
            }else {
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbarNavigationOnClick();
                    }
                });
            }

        }
    }

    /**
     * Returning 0 leaves the title TextView as it is in the layout.
     */
    public int toolbarTitle(){
        return 0;
    }

    public void toolbarNavigationOnClick() {
        finish();
    }

    /**
     * Returning false removes the navigation icon instead of wiring the click hook.
     */
    public boolean toolbarNavigation() {
        return true;
    }
}
