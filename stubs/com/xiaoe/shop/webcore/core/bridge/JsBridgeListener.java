// Stand-in for the XiaoE shop web SDK's JS bridge listener.
package com.xiaoe.shop.webcore.core.bridge;

public interface JsBridgeListener {
    void onJsInteract(int actionType, JsCallbackResponse jsCallbackResponse);
}
