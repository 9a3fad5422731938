/*
 * Hosts a XiaoEWeb page inside a native screen with a title bar configured from Intent extras.
 * onCreate copies the extras into fields, then inflates the layout, builds the web view and styles
 * the bar from those fields, and finally attaches the JS bridge listener to the web object built
 * earlier. Back navigation steps through web history before closing the screen. The share icon
 * opens a SharePop whose choices are posted on EventBus as MessageEvent values.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaoe.shop.webcore.core.XEToken;
import com.xiaoe.shop.webcore.core.XiaoEWeb;
import com.xiaoe.shop.webcore.core.bridge.JsBridgeListener;
import com.xiaoe.shop.webcore.core.bridge.JsCallbackResponse;

import org.greenrobot.eventbus.EventBus;

import uni.dcloud.io.uniplugin_module.R;

public class NativePageActivity extends Activity implements View.OnClickListener {

    private String navBackgroundColor;
    private int navHeight;
    private String title;
    private String titleColor;
    private int titleSize;
    private Boolean showShare;
    private Boolean isTitleBold;
    private Boolean isNavTrans;
    private String url;
    private String tokenKey;
    private String tokenValue;

    private View root;
    private SharePop popupWindow;

    private int backType;

    private XiaoEWeb xiaoEWeb;

    TestModule testModule = new TestModule();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
        // 状态栏文字黑色主题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Order matters: initView reads the fields set by initIntent, and initEvent uses the
        // xiaoEWeb built in initView, so reordering these calls leaves nulls.
        initIntent();
        setContentView(R.layout.activity_web);
        initView();
        initEvent();
    }

    private void initIntent() {
        Intent intent = getIntent();

        // Missing string extras come back null; defaults apply only to the int and boolean extras
        // (title 14 sp, bar 44 dp, back type 2, flags false).
        tokenKey = intent.getStringExtra(Const.KEY_TOKEN_KEY);
        tokenValue = intent.getStringExtra(Const.KEY_TOKEN_VALUE);

        url = intent.getStringExtra(Const.KEY_URL);

        title = intent.getStringExtra(Const.KEY_TITLE);
        titleColor = intent.getStringExtra(Const.KEY_TITLE_COLOR);
        titleSize = intent.getIntExtra(Const.KEY_TITLE_SIZE, 14);
        isTitleBold = intent.getBooleanExtra(Const.KEY_TITLE_BOLD, false);

        isNavTrans = intent.getBooleanExtra(Const.KEY_NAV_IS_TRANS, false);
        navBackgroundColor = intent.getStringExtra(Const.KEY_NAV_COLOR);
        navHeight = intent.getIntExtra(Const.KEY_NAV_HEIGHT, 44);
        backType = intent.getIntExtra(Const.KEY_BACK_ICON_TYPE, 2); //默认2返回键为黑色
        showShare = intent.getBooleanExtra(Const.KEY_SHOW_SHARE, false);
    }

    private void initView() {

        root = findViewById(R.id.root);

        RelativeLayout webParent = findViewById(R.id.rl_web);

        // Builds the web view to fill rl_web and starts loading url; the token is synced on the
        // next line, after loading has begun.
        xiaoEWeb = XiaoEWeb.with(this)
                .setWebParent(webParent, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultUI()
                .useDefaultTopIndicator()
                .buildWeb()
                .loadUrl(url);

        xiaoEWeb.sync(new XEToken(tokenKey, tokenValue));


        LinearLayout navLayout = findViewById(R.id.rl_nav_background);
        ViewGroup.LayoutParams navLayoutLp = navLayout.getLayoutParams();
        // E.g. 44 dp at density 3.0 gives 44 * 3 + 0.5 = 132.5, truncated to 132 px.
        navLayoutLp.height = Tools.dp2px(getBaseContext(), navHeight); //根据此参数调整标题栏高度
        navLayout.setLayoutParams(navLayoutLp);
        // navBackgroundColor and titleColor go through Color.parseColor, so they must be color
        // strings such as #RRGGBB or a known color name, or parseColor throws.
        navLayout.setBackgroundColor(Color.parseColor(navBackgroundColor));

        TextView titleText = findViewById(R.id.tv_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        titleText.setText(title);
        titleText.setTextColor(Color.parseColor(titleColor));
        //标题加粗
        if (isTitleBold) {
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
        }


        ImageView back = findViewById(R.id.iv_back);
        //返回图标样式
        if (backType == 1) {//返回为白色
            back.setImageResource(R.drawable.back_white);
        } else {//返回为黑色 默认
            back.setImageResource(R.drawable.back_black);
        }
        back.setOnClickListener(this);

        ImageView share = findViewById(R.id.iv_share);
        // INVISIBLE rather than GONE keeps the icon's space in the bar, and the listener is
        // attached either way.
        share.setVisibility(showShare ? View.VISIBLE : View.INVISIBLE);
        share.setOnClickListener(this);

        //扩展状态栏沉浸式效果
        if (isNavTrans) {
            // A transparent bar lets the web content show underneath it; otherwise the web area is
            // pushed down by the same converted height so the bar does not cover it.
            navLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        } else {
            // The cast requires rl_web to sit inside a RelativeLayout in activity_web.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webParent.getLayoutParams();
            params.topMargin= Tools.dp2px(getBaseContext(), navHeight);
            webParent.setLayoutParams(params);
        }

    }

    private void initEvent() {
        xiaoEWeb.setJsBridgeListener(new JsBridgeListener() {
            @Override
            public void onJsInteract(int actionType, JsCallbackResponse jsCallbackResponse) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The back icon follows the same steps as onBackPressed: go back in web history when
        // possible, else close the activity.
        if (id == R.id.iv_back) {
            if (xiaoEWeb != null) {
                if (xiaoEWeb.canGoBack()) {
                    xiaoEWeb.handlerBack();
                } else {
                    finish();
                }
            }
        } else if (id == R.id.iv_share) {
            // The popup and its listeners are created on the first share tap and reused
            // afterwards.
            if (popupWindow == null) {
                popupWindow = new SharePop(getBaseContext());
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Restores full window opacity when the popup closes, undoing the 0.4
                        // dimming applied before it was shown.
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                popupWindow.setOnShareListener(new SharePop.onShareListener() {
                    @Override
                    public void onShareWechat() {
                        // Share choices are posted on the default EventBus rather than handled
                        // here; any MessageEvent subscriber receives the Const value.
                        EventBus.getDefault().post(new MessageEvent(Const.VALUE_SHARE_WECHAT));
                    }

                    @Override
                    public void onShareFriendCircle() {
                        EventBus.getDefault().post(new MessageEvent(Const.VALUE_SHARE_FRIEND_CIRCLE));
                    }
                });
            }
            // Dims the whole window to 40% opacity behind the popup, then anchors it at the bottom
            // of root.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
            popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback forwards to the web object so its page resumes, pauses and is
        // torn down along with the activity.
        if (xiaoEWeb != null) {
            xiaoEWeb.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (xiaoEWeb != null) {
            xiaoEWeb.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xiaoEWeb != null) {
            xiaoEWeb.onDestroy();
        }

    }

    @Override
    public void onBackPressed() {
        // Unlike the back icon, a null web object here falls back to the default back behaviour.
        if (xiaoEWeb != null) {
            if (xiaoEWeb.canGoBack()) {
                xiaoEWeb.handlerBack();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

}
