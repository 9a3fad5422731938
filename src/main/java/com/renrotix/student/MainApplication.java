/*
 * Application subclass that, after the platform's own startup, turns WebView content debugging on
 * only for debuggable builds and starts a background thread that ends the process when it sees a
 * debugger or injected code. Every 800 ms the thread checks the Java debugger state, the TracerPid
 * line of /proc/self/status and library names in /proc/self/maps. Each check swallows its own
 * errors and returns false, so an unreadable proc file never ends the process.
 */
package com.renrotix.student;

import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.util.Log;
import android.webkit.WebView;

import io.dcloud.application.DCloudApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class MainApplication extends DCloudApplication {

    private static final String TAG = "SecurityDaemon";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Catching Throwable keeps a WebView failure from stopping onCreate before the guard
            // thread is started.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        } catch (Throwable ignore) {
        }

        // 开启子线程运行防调试和注入守护进程
        startAntiDebugDaemon();
    }

    private void startAntiDebugDaemon() {
        Thread daemonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only on interruption. Any other throwable is ignored, and because
                // it skips the sleep, the next round starts at once.
                while (true) {
                    try {
                        // 1. Java 侧调试器挂载检测
                        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                            terminateProcess("Java Debugger Attached");
                        }

                        // 2. 读取 /proc/self/status 中的 TracerPid 检测
                        if (isTracerPidDetected()) {
                            terminateProcess("Native TracerPid Detected");
                        }

                        // 3. 防 Frida / Xposed / 非法动态注入内存映射扫描
                        if (isInjectionDetected()) {
                            terminateProcess("Illegal Dynamic Injection Detected");
                        }

                        Thread.sleep(800);
                    } catch (InterruptedException ignore) {
                        break;
                    } catch (Throwable ignore) {
                    }
                }
            }
        }, "sec-guard-thread");

        // 设置为守护线程
        daemonThread.setDaemon(true);
        daemonThread.start();
    }

    /**
     * 检测 TracerPid 是否被附加
     */
    private boolean isTracerPidDetected() {
        BufferedReader reader = null;
        try {
            File file = new File("/proc/self/status");
            if (!file.exists()) return false;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: "TracerPid:\t1234" yields 1234 after the ten-character prefix is
                // dropped and the rest trimmed, and 0 means no tracer. Only the first TracerPid
                // line is examined, and a parse error returns false.
                if (line.startsWith("TracerPid:")) {
                    int tracerPid = Integer.parseInt(line.substring(10).trim());
                    if (tracerPid > 0) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        } catch (Throwable ignore) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 扫描 /proc/self/maps 检测是否存在 frida-agent, frida-gadget 或 Xposed 框架映射
     */
    private boolean isInjectionDetected() {
        BufferedReader reader = null;
        try {
            File file = new File("/proc/self/maps");
            if (!file.exists()) return false;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are lower-cased so the name fragments match in any case, and one matching
                // line is enough.
                String lower = line.toLowerCase();
                if (lower.contains("frida-agent") ||
                        lower.contains("frida-gadget") ||
                        lower.contains("libgadget.so") ||
                        lower.contains("xposedbridge") ||
                        lower.contains("edxposed") ||
                        lower.contains("libxposed")) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignore) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 记录原因并强制结束当前进程
     */
    private void terminateProcess(String reason) {
        // System.exit follows killProcess as a second way to end the process if the kill call
        // returns.
        Log.w(TAG, "Security protection triggered: " + reason + ". Terminating process.");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
