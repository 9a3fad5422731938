package com.renrotix.student;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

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
        for (String key : new String[]{"url", "contentType", "traceId"}) {
            options.put(key, System.getProperty(key));
        }
        for (String key : new String[]{"start", "length", "partNumber", "attempt"}) {
            options.put(key, Long.getLong(key, 0));
        }
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        module.uploadPart(options, results::add);
        System.out.println("uploadPart: " + results.poll(180, TimeUnit.SECONDS));
    }
}
