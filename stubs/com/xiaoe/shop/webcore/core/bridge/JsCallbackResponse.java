// Stand-in for the XiaoE shop web SDK's JS bridge reply.
package com.xiaoe.shop.webcore.core.bridge;

public class JsCallbackResponse {
}
