package cn.lorrovel.htwatch.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square or circle filled with water up to a level: two sine waves of the same length, the one
 * behind a quarter wave ahead of the front one. WaveHelper animates waveShiftRatio (the waves
 * move sideways) and waterLevelRatio.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    /**
     * Wave height as a part of the view's height.
     */
    private static final float AMPLITUDE_RATIO = 0.05f;
    /**
     * Steps, in pixels, between the points of a wave path.
     */
    private static final int STEP = 4;

    private ShapeType mShapeType = ShapeType.CIRCLE;
    private float mWaterLevelRatio = 0.5f;
    /**
     * 0..1: how far the waves have moved, as a part of one wave length (the view's width).
     */
    private float mWaveShiftRatio = 0f;

    private final Paint mBehindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mWavePath = new Path();
    private final Path mShapePath = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBehindPaint.setStyle(Paint.Style.FILL);
        mFrontPaint.setStyle(Paint.Style.FILL);
        setWaveColor(0x28FFFFFF, 0x3CFFFFFF);
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    /**
     * @param behindWaveColor colour of the wave behind
     * @param frontWaveColor  colour of the wave in front
     */
    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        mBehindPaint.setColor(behindWaveColor);
        mFrontPaint.setColor(frontWaveColor);
        invalidate();
    }

    /**
     * @param waterLevelRatio 0 empty, 1 full
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // No water, nothing to draw.
        if (width <= 0 || height <= 0 || mWaterLevelRatio <= 0) {
            return;
        }

        canvas.save();
        if (mShapeType == ShapeType.CIRCLE) {
            mShapePath.reset();
            mShapePath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
            canvas.clipPath(mShapePath);
        } else {
            canvas.clipRect(0, 0, width, height);
        }

        float waterTop = height * (1 - mWaterLevelRatio);
        float amplitude = height * AMPLITUDE_RATIO;
        drawWave(canvas, mBehindPaint, width, height, waterTop, amplitude, mWaveShiftRatio + 0.25f);
        drawWave(canvas, mFrontPaint, width, height, waterTop, amplitude, mWaveShiftRatio);
        canvas.restore();
    }

    /**
     * Fills from a sine wave around waterTop down to the bottom. One wave length spans the width.
     */
    private void drawWave(Canvas canvas, Paint paint, int width, int height, float waterTop,
                          float amplitude, float shift) {
        mWavePath.reset();
        mWavePath.moveTo(0, height);
        for (int x = 0; x <= width + STEP; x += STEP) {
            double angle = 2 * Math.PI * ((float) x / width + shift);
            mWavePath.lineTo(x, waterTop + amplitude * (float) Math.sin(angle));
        }
        mWavePath.lineTo(width + STEP, height);
        mWavePath.close();
        canvas.drawPath(mWavePath, paint);
    }
}
