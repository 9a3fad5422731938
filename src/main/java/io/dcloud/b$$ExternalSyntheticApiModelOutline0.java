/*
 * Static helpers that each pass their arguments unchanged to one platform call (broadcast receiver
 * registration, a permission request, or a notification builder setter) and return that call's
 * result, so callers reach these calls through one place.
 */
package io.dcloud;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.xiaoe.shop.webcore.jssdk.d.a.f;
import com.xiaomi.push.fq;

// Outlined calls to platform APIs that are not present on every API level.
public final class b$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int is passed as the registration flags; the returned Intent is the platform's
     * sticky-broadcast result, possibly null.
     */
    public static Intent m(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Adds a required sender permission and the Handler on which the receiver is called.
     */
    public static Intent m(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String broadcastPermission, Handler handler, int i) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler, i);
    }

    /**
     * The int is the request code that the later permission result carries back.
     */
    public static void m(f host, String[] permissions, int i) {
        host.requestPermissions(permissions, i);
    }

    /**
     * The int is a packed ARGB color value.
     */
    public static Notification.Builder m(fq builder, int i) {
        return builder.setColor(i);
    }

    public static Notification.Builder m(fq builder, Icon icon) {
        return builder.setSmallIcon(icon);
    }
}
