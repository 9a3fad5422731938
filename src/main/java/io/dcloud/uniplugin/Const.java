/*
 * Names the string keys that NativePageActivity reads from its launch Intent for URL, token, title
 * and bar styling, plus the message values posted on share actions.
 */
package io.dcloud.uniplugin;

public class Const {

    /**
     * The two token extras are combined into one XEToken that NativePageActivity syncs right after
     * it starts loading the URL.
     */
    public static String KEY_TOKEN_KEY = "tokenKey";
    public static String KEY_TOKEN_VALUE = "tokenValue";
    public static String KEY_URL = "xiaoETongUrl";
    public static String KEY_TITLE = "navTitle";
    public static String KEY_TITLE_COLOR = "navTitleColor";
    public static String KEY_TITLE_SIZE = "navTitleSize";
    public static String KEY_TITLE_BOLD = "navTitleBold";
    public static String KEY_NAV_IS_TRANS = "navIsTrans";
    public static String KEY_NAV_COLOR = "navColor";
    public static String KEY_NAV_HEIGHT = "navHeight";
    public static String KEY_BACK_ICON_TYPE = "backIconType";
    public static String KEY_SHOW_SHARE = "showShare";
    public static String KEY_SHARE = "shareKey";

    public static String SHARE_EVENT = "shareEventXET";
    /**
     * These values travel as MessageEvent.message when a share option in SharePop is tapped.
     */
    public static String VALUE_SHARE_WECHAT = "WXSceneSession";
    public static String VALUE_SHARE_FRIEND_CIRCLE = "WXSceneTimeline";
    public static String VALUE_EXIT_NATIVE_PAGE = "exitNativePage";
}
