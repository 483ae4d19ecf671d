package cn.lorrovel.dialog.iostyle;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The spinner of PromptDialog: the support library's CircularProgressDrawable with the sizes of
 * the material refresh circle, so it has an intrinsic size inside a wrap_content ImageView.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    // Sizes of the whole drawable, in dp
    private static final int CIRCLE_DIAMETER = 40;
    private static final int CIRCLE_DIAMETER_LARGE = 56;

    private final View mParent;
    private int mWidth;
    private int mHeight;

    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
        mParent = parent;
        updateSizes(DEFAULT);
    }

    /**
     * @param size LARGE (0) or DEFAULT (1, the small one)
     */
    public void updateSizes(int size) {
        setStyle(size);
        float density = mParent.getResources().getDisplayMetrics().density;
        int diameter = size == LARGE ? CIRCLE_DIAMETER_LARGE : CIRCLE_DIAMETER;
        mWidth = mHeight = (int) (diameter * density + 0.5f);
        invalidateSelf();
    }

    public void showArrow(boolean show) {
        setArrowEnabled(show);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }
}
