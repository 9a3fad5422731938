/*
 * Runs FileChunkModule and NativePageActivity on values passed as system properties and prints
 * what they produce instead of asserting. upload feeds getFileSize and uploadPart, and page builds
 * the activity's intent extras, reads back its views and saves a picture of the screen.
 */
package com.renrotix.student;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uniplugin.Const;
import io.dcloud.uniplugin.NativePageActivity;
import uni.dcloud.io.uniplugin_module.R;

/**
 * Does the uni-app host's part under Robolectric, with the input as -D properties (see README).
 * Not in mvn test's default set.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Calls getFileSize and uploadPart as the JS side would and prints the results. */
    @Test
    public void upload() throws Exception {
        Robolectric.buildContentProvider(DiskProvider.class).create(DiskProvider.AUTHORITY);
        FileChunkModule module = new FileChunkModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        String filePath = System.getProperty("filePath");
        System.out.println("getFileSize: " + module.getFileSize(filePath));

        JSONObject options = new JSONObject();
        options.put("filePath", filePath);
        // Unset properties put null values into options.
        for (String key : new String[]{"url", "contentType", "traceId"}) {
            options.put(key, System.getProperty(key));
        }
        for (String key : new String[]{"start", "length", "partNumber", "attempt"}) {
            // Long.getLong gives 0 for an unset or unparsable property, so leaving out length
            // sends 0, which uploadPart rejects as an input error.
            options.put(key, Long.getLong(key, 0));
        }
        // poll waits up to 180 seconds and prints null if no callback arrived.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        module.uploadPart(options, results::add);
        System.out.println("uploadPart: " + results.poll(180, TimeUnit.SECONDS));
    }

    /**
     * Opens NativePageActivity with the Const extras given as properties, prints what the page
     * shows and writes a PNG of the screen to the path in the property png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void page() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativePageActivity.class);
        for (String key : new String[]{Const.KEY_URL, Const.KEY_TOKEN_KEY, Const.KEY_TOKEN_VALUE,
                Const.KEY_TITLE, Const.KEY_TITLE_COLOR, Const.KEY_NAV_COLOR}) {
            // String extras are added even when null, so absent properties reach the activity as
            // null.
            intent.putExtra(key, System.getProperty(key));
        }
        for (String key : new String[]{Const.KEY_TITLE_SIZE, Const.KEY_NAV_HEIGHT, Const.KEY_BACK_ICON_TYPE}) {
            // Integer extras are added only when the property is set, so the activity's own
            // defaults apply otherwise.
            if (System.getProperty(key) != null) intent.putExtra(key, Integer.getInteger(key));
        }
        for (String key : new String[]{Const.KEY_TITLE_BOLD, Const.KEY_NAV_IS_TRANS, Const.KEY_SHOW_SHARE}) {
            // Boolean.getBoolean is true only when the property's text is "true", ignoring case.
            if (System.getProperty(key) != null) intent.putExtra(key, Boolean.getBoolean(key));
        }
        NativePageActivity activity = Robolectric.buildActivity(NativePageActivity.class, intent).setup().get();
        // Running pending main-looper tasks lets posted layout and loading finish before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.tv_title);
        float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        // Text size is in pixels, so dividing by scaledDensity gives sp, for example 47.25 px at
        // 2.625 is 18 sp; the mask drops the alpha byte from the colour.
        System.out.printf("title: \"%s\", %.0f sp, colour #%06X, bold %s%n", title.getText(),
                title.getTextSize() / scaledDensity, title.getCurrentTextColor() & 0xFFFFFF,
                title.getTypeface() != null && title.getTypeface().isBold());
        View bar = activity.findViewById(R.id.rl_nav_background);
        System.out.printf("bar: %d px high, colour #%08X%n", bar.getHeight(),
                ((ColorDrawable) bar.getBackground()).getColor());
        ImageView back = activity.findViewById(R.id.iv_back);
        // The shadow records which drawable resource the image came from, which tells the two back
        // icons apart.
        boolean white = shadowOf(back.getDrawable()).getCreatedFromResId() == R.drawable.back_white;
        System.out.println("back icon: " + (white ? "back_white" : "back_black"));
        System.out.println("share icon: " + (activity.findViewById(R.id.iv_share).getVisibility() == View.VISIBLE
                ? "visible" : "invisible"));
        ViewGroup page = activity.findViewById(R.id.rl_web);
        // The page's WebView is the first child of rl_web.
        String url = ((WebView) page.getChildAt(0)).getUrl();
        System.out.println("web view URL: " + url);
        System.out.println("cookie: " + CookieManager.getInstance().getCookie(url));
        // A top equal to the bar height means the page starts below the bar; a transparent bar
        // gives 0, with the page under it.
        System.out.println("page top: " + page.getTop() + " px (bar height " + bar.getHeight() + " px)");

        View screen = activity.getWindow().getDecorView();
        // Drawing the decor view into an ARGB bitmap captures the whole window; GraphicsMode
        // NATIVE makes Robolectric render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Writes page.png in the working directory when png is not set.
        try (OutputStream out = new FileOutputStream(System.getProperty("png", "page.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
