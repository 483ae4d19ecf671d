package cn.lorrovel.htwatch.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Drives a WaveView: the waves keep moving sideways and the water rises or falls to the level
 * given to start().
 */
public class WaveHelper {
    /**
     * Time for the waves to move one wave length, ms.
     */
    private static final long WAVE_DURATION = 1000;
    /**
     * Time for the water to reach a new level, ms.
     */
    private static final long LEVEL_DURATION = 1000;

    private WaveView mWaveView;
    private AnimatorSet mAnimatorSet;

    public WaveHelper(WaveView waveView) {
        mWaveView = waveView;
    }

    /**
     * Starts the waves and moves the water from its current level to level (0..1). A call while
     * running replaces the earlier animation.
     */
    public void start(float level) {
        cancel();

        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setRepeatMode(ValueAnimator.RESTART);
        waveShiftAnim.setDuration(WAVE_DURATION);
        waveShiftAnim.setInterpolator(new LinearInterpolator());

        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio",
                mWaveView.getWaterLevelRatio(), level);
        waterLevelAnim.setDuration(LEVEL_DURATION);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(waveShiftAnim, waterLevelAnim);
        mAnimatorSet.start();
    }

    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public WaveView getWaveView() {
        return mWaveView;
    }
}
