package cn.lorrovel.basic.widget.v4;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's SwipeRefreshLayout with setRefreshingGone().
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ends refreshing and hides the circle at once. setRefreshing(false) alone shrinks it with an
     * animation, which is left half done when the fragment stops; disabling the layout resets the
     * circle (stops the spinner, clears the animation, hides it) without one.
     */
    public void setRefreshingGone() {
        setRefreshing(false);
        boolean enabled = isEnabled();
        setEnabled(false);
        setEnabled(enabled);
    }
}
