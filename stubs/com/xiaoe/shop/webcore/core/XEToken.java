// Stand-in for the XiaoE shop web SDK's login token: a cookie name and value.
package com.xiaoe.shop.webcore.core;

public class XEToken {
    final String key;
    final String value;

    public XEToken(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
