/*
 * Checks the dp, px and sp conversions in Tools at a density where the choice between rounding and
 * truncation shows.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// At 420 dpi the density is 2.625, so rounding and truncation give different answers.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi")
public class ToolsTest {

    @Test
    public void convertsUnits() {
        Context context = RuntimeEnvironment.getApplication();
        // 14 dp × 2.625 = 36.75 is expected as 37, rounded; 45 px ÷ 2.625 = 17.14 gives 17; 42 px
        // ÷ 2.625 gives 16 sp at the default font scale; 214 × 2.625 = 561.75 is expected as 561,
        // with the fraction dropped.
        assertEquals(37, Tools.dp2px(context, 14));
        assertEquals(17, Tools.px2dp(45, context));
        assertEquals(16, Tools.px2sp(context, 42));
        assertEquals(561, Tools.dp2pxNew(214));
    }
}
