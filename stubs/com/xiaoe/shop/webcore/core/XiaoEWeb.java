// Stand-in for the XiaoE shop web SDK, which no reachable registry serves: a plain
// android.webkit.WebView in the given parent, the token kept as a cookie of the loaded URL.
package com.xiaoe.shop.webcore.core;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaoe.shop.webcore.core.bridge.JsBridgeListener;

public class XiaoEWeb {
    private final Activity activity;
    private ViewGroup parent;
    private ViewGroup.LayoutParams params;
    private WebView webView;
    private String url;
    private JsBridgeListener jsBridgeListener;

    private XiaoEWeb(Activity activity) {
        this.activity = activity;
    }

    public static XiaoEWeb with(Activity activity) {
        return new XiaoEWeb(activity);
    }

    public XiaoEWeb setWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
        this.parent = parent;
        this.params = params;
        return this;
    }

    public XiaoEWeb useDefaultUI() {
        return this;
    }

    public XiaoEWeb useDefaultTopIndicator() {
        return this;
    }

    public XiaoEWeb buildWeb() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        parent.addView(webView, params);
        return this;
    }

    public XiaoEWeb loadUrl(String url) {
        this.url = url;
        webView.loadUrl(url);
        return this;
    }

    public void sync(XEToken token) {
        if (url != null && token.key != null) {
            CookieManager.getInstance().setCookie(url, token.key + "=" + token.value);
        }
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void handlerBack() {
        webView.goBack();
    }

    /**
     * This stub only stores the listener and never calls onJsInteract, so JS events from the page
     * reach no handler; the SDK's bridge passes them to it.
     */
    public void setJsBridgeListener(JsBridgeListener jsBridgeListener) {
        this.jsBridgeListener = jsBridgeListener;
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onDestroy() {
        parent.removeView(webView);
        webView.destroy();
    }
}
