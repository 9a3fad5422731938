/*
 * Exercises FileChunkModule's uploadPart, which PUTs a byte range of a file to a URL and reports
 * through a callback, and its getFileSize, against a local HTTP object store. Before each test,
 * setUp writes a 150,000-byte file, registers DiskProvider and starts the store on a free port;
 * tearDown stops the store. The upload tests go through the upload helper, which also checks that
 * the callback fires once and echoes traceId, partNumber and attempt.
 */
package com.renrotix.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import objectstore.ObjectStore;

@RunWith(RobolectricTestRunner.class)
public class FileChunkModuleTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh module.
     */
    private final FileChunkModule module = new FileChunkModule();
    private HttpServer store;
    private String base;
    private File file;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(DiskProvider.class).create(DiskProvider.AUTHORITY);
        // The module takes its Context from mUniSDKInstance, which the host would normally set.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        bytes = new byte[150_000];
        // The formula makes bytes vary with position, so a range read from the wrong offset would
        // not match the expected copy.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + i / 251);
        // The space in the name lets getFileSize show that a percent-encoded relative name like
        // my%20part.bin is decoded and found in the external files directory.
        file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "my part.bin");
        Files.write(file.toPath(), bytes);
        // Port 0 lets the store pick a free port, which base then carries.
        store = ObjectStore.start(0);
        base = "http://127.0.0.1:" + store.getAddress().getPort();
    }

    @After
    public void tearDown() {
        store.stop(0);
    }

    private JSONObject upload(String filePath, long start, int length, String url) throws Exception {
        JSONObject options = new JSONObject();
        options.put("filePath", filePath);
        options.put("start", start);
        options.put("length", length);
        options.put("url", url);
        options.put("traceId", "trace-1");
        options.put("partNumber", 2);
        options.put("attempt", 3);
        // Capacity 2 leaves room for a second callback, so a duplicate is kept and caught by the
        // size check instead of making add throw inside the module.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
        module.uploadPart(options, results::add);
        JSONObject result = (JSONObject) results.poll(30, TimeUnit.SECONDS);
        // The pause gives a late duplicate callback time to arrive; if poll timed out, result is
        // null and the assertions below fail.
        Thread.sleep(100);
        assertEquals("the callback runs once", 0, results.size());
        assertEquals("trace-1", result.getString("traceId"));
        assertEquals(2, result.getIntValue("partNumber"));
        assertEquals(3, result.getIntValue("attempt"));
        return result;
    }

    private static String md5(byte[] data) throws Exception {
        // Sign flag 1 keeps the number positive and %032x restores leading zeros, giving the hex
        // the store puts in its ETag; the store wraps it in quotes, so the etag matched here has
        // them removed.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void uploadPartPutsTheRangeAndGivesItsEtag() throws Exception {
        String[] paths = {file.getAbsolutePath(), DiskProvider.uriOf(file)};
        // Part 0 sends 70,000 bytes from offset 0 by absolute path; part 1 sends the remaining
        // 80,000 from offset 70,000 by content URI, ending exactly at byte 150,000.
        for (int part = 0; part < 2; part++) {
            int start = part * 70_000;
            int length = part == 0 ? 70_000 : 80_000;
            byte[] range = Arrays.copyOfRange(bytes, start, start + length);
            // The store keys objects by path and ignores the query, so both parts land on
            // /bucket/obj and the GET below returns the part just sent.
            String url = base + "/bucket/obj?partNumber=" + (part + 1) + "&X-Signature=secret";
            JSONObject result = upload(paths[part], start, length, url);
            assertEquals(result.toJSONString(), 0, result.getIntValue("code"));
            assertEquals(md5(range), result.getString("etag"));
            assertEquals(length, result.getLongValue("bytesWritten"));
            assertEquals("http-response", result.getString("stage"));
            try (InputStream in = new URL(base + "/bucket/obj").openStream()) {
                assertArrayEquals(range, in.readAllBytes());
            }
        }
    }

    @Test
    public void uploadPartReportsEachFailureWithItsStage() throws Exception {
        String url = base + "/bucket/obj";
        // Zero length and a null url are both input errors with code 9010002.
        JSONObject result = upload(file.getAbsolutePath(), 0, 0, url);
        assertEquals(9010002, result.getIntValue("code"));
        assertEquals("validate", result.getString("stage"));
        assertEquals(9010002, upload(file.getAbsolutePath(), 0, 10, null).getIntValue("code"));

        // A path that does not exist fails while reading: 9010001 at stage read-file.
        result = upload(file.getAbsolutePath() + ".missing", 0, 10, url);
        assertEquals(9010001, result.getIntValue("code"));
        assertEquals("read-file", result.getString("stage"));

        int closedPort;
        // Binding port 0 and closing the socket at once yields a loopback port with nothing
        // listening, so the PUT's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        result = upload(file.getAbsolutePath(), 0, 10, "http://127.0.0.1:" + closedPort + "/b/o?X-Signature=secret");
        assertEquals(9010003, result.getIntValue("code"));
        assertEquals("write-part", result.getString("stage"));
        // The X-Signature value from the URL must not appear in the reported message.
        assertFalse(result.getString("message").contains("secret"));
    }

    @Test
    public void uploadPartGives9010004WithTheBodyCutAt4096Bytes() throws Exception {
        HttpServer denying = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 'x');
        // The handler drains the request body before answering, so the module's PUT completes and
        // then gets a 403 with 5,000 bytes of 'x'.
        denying.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        denying.start();
        try {
            JSONObject result = upload(file.getAbsolutePath(), 0, 10, "http://127.0.0.1:" + denying.getAddress().getPort() + "/o");
            assertEquals(9010004, result.getIntValue("code"));
            assertEquals(403, result.getIntValue("statusCode"));
            // Only the first 4096 of the 5,000 body bytes come back; being ASCII, 4096 bytes are
            // 4096 characters.
            assertEquals(new String(body, 0, 4096), result.getString("responseBody"));
        } finally {
            denying.stop(0);
        }
    }

    @Test
    public void getFileSizeReadsEachKindOfPath() {
        // The relative name resolves against the external files directory where setUp wrote the
        // file.
        assertEquals(bytes.length, module.getFileSize("my%20part.bin"));
        assertEquals(bytes.length, module.getFileSize("file://" + file.getAbsolutePath()));
        assertEquals(bytes.length, module.getFileSize(DiskProvider.uriOf(file)));
    }

    @Test
    public void getFileSizeGivesMinusOneForEmptyOrMissing() {
        // An empty path and a missing file both give -1 rather than an exception.
        assertEquals(-1, module.getFileSize(""));
        assertEquals(-1, module.getFileSize(file.getAbsolutePath() + ".missing"));
    }
}
