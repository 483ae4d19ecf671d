/*
 * Lets the user pick the exercise goal on a RulerView and see the value in a TextSwitcher that
 * fades between numbers. On start, the goal stored in ConfigSp is shown on both. The save menu
 * item writes the ruler's current value back to ConfigSp and closes the screen; leaving any other
 * way keeps the stored goal.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.lorrovel.basic.widget.RulerView;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.utils.ConfigSp;

/**
 * Acts as the TextSwitcher's ViewFactory; makeView supplies the TextViews it fades between.
 */
public class TargetActivity extends ToolbarActivity implements ViewSwitcher.ViewFactory {
    private RulerView mRulerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);
        initView();
    }

    @Override
    public int toolbarTitle() {
        return R.string.exercise_goal;
    }

    private void initView() {
        final TextSwitcher textSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
        mRulerView = (RulerView) findViewById(R.id.ruler_view);

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        textSwitcher.setFactory(this);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

        // The ruler is configured before setValue below, so the stored target is placed on a ready
        // ruler.
        mRulerView.setRuler(100.0F, 5000.0F, 100.0F, 10);
        mRulerView.setCenterLineColor(getResources().getColor(R.color.goal_text_color));
        mRulerView.setPrimaryColor(Color.GRAY);
        mRulerView.setScaleWidth(35);
        mRulerView.setTextSize(24.0F);

        mRulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // The cast truncates, so a value of 2500.7 is shown as "2500".
                textSwitcher.setText(String.valueOf((int)value));
            }
        });

        // Sets both views, because the value listener may not fire for the initial setValue.
        int target = ConfigSp.getInstance().getTarget();
        mRulerView.setValue(target);
        textSwitcher.setText(String.valueOf(target));
    }

    @Override
    public View makeView() {
        // Called by the TextSwitcher for each child; gives every child the same size and color.
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.goal_text_size));
        t.setTextColor(getResources().getColor(R.color.goal_text_color));
        return t;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one_text, menu);
        menu.findItem(R.id.menu_text1).setTitle(R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_text1) {
            // Truncates the same way as the displayed value, so the saved number matches the one
            // on screen.
            int target = (int) mRulerView.getValue();
            ConfigSp.getInstance().setTarget(target);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
