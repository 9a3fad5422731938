/*
 * Converts between px, dp and sp using display density, rounding to the nearest pixel by adding
 * 0.5 before truncating.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * @Description dp，sp单位转换
 */

public class Tools {
    // 将px值转换为dp值
    public static int px2dp(int px, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // E.g. 100 px at density 2.75: 36.36 + 0.5 = 36.86, truncated to 36 dp.
        return (int) (px / scale + 0.5f);
    }

    public static int px2sp(Context context,int px){
        // scaledDensity includes the user's font scale, so the result differs from px2dp when that
        // setting is changed.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / fontScale + 0.5f);
    }
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    //获取设备像素
    public static int dp2pxNew(float dpValue) {
        // Uses system metrics instead of a Context and truncates without the 0.5 rounding, so 214
        // dp at density 2.625 gives 561 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                Resources.getSystem().getDisplayMetrics());
    }
}
