package cn.lorrovel.wheelview.adapters;

import android.content.Context;

/**
 * 数字滚轮的数据：从min到max的整数，按format格式化，例如"%02d"得到"00"到"59"
 */
public class NumericWheelAdapter {

    private int mMinValue;
    private int mMaxValue;
    private String mFormat;

    /**
     * @param context the numbers need no resources from it
     * @param minValue 第一项的值
     * @param maxValue 最后一项的值
     * @param format String.format的格式，null时直接显示数字
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    public String getItemText(int index) {
        int value = mMinValue + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
