/*
 * Drives NativePageActivity through intents carrying Const extras and checks the result. The tests
 * cover the title and bar styling with and without extras, the WebView's URL, token cookie and
 * forwarded lifecycle, back navigation through web history, and the share popup with its EventBus
 * messages and window dimming.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class NativePageActivityTest {

    private static final String URL = "https://shop.example.com/course/1";
    /**
     * Filled by onMessage with each MessageEvent posted on the default EventBus while this
     * instance is registered.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessage(MessageEvent event) {
        events.add(event.message);
    }

    @After
    public void tearDown() {
        // The default EventBus is shared by the whole process, so unregistering keeps this
        // instance from receiving later tests' events.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    private static Intent colours() {
        // Every test starts from this intent: a page URL, white title text and a blue bar.
        return new Intent(RuntimeEnvironment.getApplication(), NativePageActivity.class)
                .putExtra(Const.KEY_URL, URL)
                .putExtra(Const.KEY_TITLE_COLOR, "#FFFFFF")
                .putExtra(Const.KEY_NAV_COLOR, "#1E88E5");
    }

    private static ActivityController<NativePageActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(NativePageActivity.class, intent).setup();
    }

    private static int createdFrom(NativePageActivity activity) {
        // The shadow records which drawable resource the back icon was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_back)).getDrawable()).getCreatedFromResId();
    }

    private static WebView web(NativePageActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.rl_web)).getChildAt(0);
    }

    @Test
    public void showsThePageFromExtrasAndPassesOnItsLifecycle() {
        ActivityController<NativePageActivity> controller = open(colours()
                .putExtra(Const.KEY_TOKEN_KEY, "xe_token").putExtra(Const.KEY_TOKEN_VALUE, "abc123")
                .putExtra(Const.KEY_TITLE, "My Course").putExtra(Const.KEY_TITLE_SIZE, 18)
                .putExtra(Const.KEY_TITLE_BOLD, true).putExtra(Const.KEY_NAV_HEIGHT, 56)
                .putExtra(Const.KEY_BACK_ICON_TYPE, 1).putExtra(Const.KEY_SHOW_SHARE, true));
        NativePageActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("My Course", title.getText().toString());
        // 18 sp in pixels is 18 times scaledDensity.
        assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, title.getTypeface());
        View bar = activity.findViewById(R.id.rl_nav_background);
        int barHeight = Tools.dp2px(activity, 56);
        assertEquals(barHeight, bar.getLayoutParams().height);
        assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) bar.getBackground()).getColor());
        // The default test has the same white title yet gets back_black, so back icon type 1, not
        // the title colour, selects back_white.
        assertEquals(R.drawable.back_white, createdFrom(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_share).getVisibility());
        // The page's top margin equals the bar height, so the page starts below the bar.
        assertEquals(barHeight, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_web).getLayoutParams()).topMargin);
        WebView webView = web(activity);
        assertEquals(URL, webView.getUrl());
        // The token key and value become a cookie on the page URL.
        assertEquals("xe_token=abc123", CookieManager.getInstance().getCookie(URL));

        // Pause and resume are passed on to the WebView, and destroying the activity destroys the
        // WebView.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void usesTheDefaultsWhenExtrasAreAbsent() {
        NativePageActivity activity = open(colours()).get();
        TextView title = activity.findViewById(R.id.tv_title);
        // Without extras the title is 14 sp and not bold, the bar 44 dp, the back icon black and
        // the share button INVISIBLE rather than GONE.
        assertEquals(14 * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        assertNotEquals(Typeface.DEFAULT_BOLD, title.getTypeface());
        assertEquals(Tools.dp2px(activity, 44), activity.findViewById(R.id.rl_nav_background).getLayoutParams().height);
        assertEquals(R.drawable.back_black, createdFrom(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_share).getVisibility());
        assertEquals(Tools.dp2px(activity, 44),
                ((RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_web).getLayoutParams()).topMargin);
    }

    @Test
    public void transparentBarLiesOverThePage() {
        NativePageActivity activity = open(colours().putExtra(Const.KEY_NAV_IS_TRANS, true)).get();
        View bar = activity.findViewById(R.id.rl_nav_background);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bar.getBackground()).getColor());
        // A transparent bar sets no top margin, so the page lies under the bar.
        assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_web).getLayoutParams()).topMargin);
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        NativePageActivity activity = open(colours()).get();
        WebView webView = web(activity);
        // The page's own navigation, which the web engine records.
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "/lesson/2");
        shadowOf(webView).pushEntryToHistory(URL + "/lesson/3");

        // With lesson/3 current, the back icon and the system back each step one entry back while
        // history remains.
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(URL + "/lesson/2", webView.getUrl());
        activity.onBackPressed();
        assertEquals(URL, webView.getUrl());
        // At the first entry the activity is still open; the next back has no history left and
        // finishes it.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());

        NativePageActivity other = open(colours()).get();
        // A page with no pushed history finishes on the first back.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void shareItemsPostTheirEventAndEveryCloseRestoresAlpha() {
        EventBus.getDefault().register(this);
        NativePageActivity activity = open(colours().putExtra(Const.KEY_SHOW_SHARE, true)).get();
        int[] items = {R.id.ll_share_wechat, R.id.ll_share_friend, R.id.bt_cancel};
        for (int item : items) {
            activity.findViewById(R.id.iv_share).performClick();
            // getLatestPopupWindow returns the most recently shown popup, the one this round's
            // share click opened.
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            // Tools.dp2pxNew(214) sets the popup height, and the window is dimmed to alpha 0.4
            // while it is open.
            assertEquals(Tools.dp2pxNew(214), pop.getHeight());
            assertEquals(0.4f, activity.getWindow().getAttributes().alpha, 0.001);

            pop.getContentView().findViewById(item).performClick();
            // Every item, cancel included, dismisses the popup and sets the window alpha back to
            // 1.
            assertFalse(pop.isShowing());
            assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001);
        }
        // Only the two share items post events, in click order; cancel posts none.
        assertEquals(List.of(Const.VALUE_SHARE_WECHAT, Const.VALUE_SHARE_FRIEND_CIRCLE), events);
    }
}
