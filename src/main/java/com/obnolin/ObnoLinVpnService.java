/*
 * Wraps the native hev-socks5-tunnel library. A static block loads it once and records success in
 * isLoaded. start lazily creates one shared instance and passes the config path and file
 * descriptor to the native start, and stop calls the native stop on that instance. Both are
 * synchronized on the class, so they never overlap.
 */
package com.obnolin;

import android.util.Log;

public class ObnoLinVpnService {
    private static final String TAG = "ObnoLinNative";
    private static ObnoLinVpnService instance;
    private static volatile boolean isLoaded = false;

    static {
        try {
            System.loadLibrary("hev-socks5-tunnel");
            isLoaded = true;
            Log.i(TAG, "libhev-socks5-tunnel loaded successfully");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load libhev-socks5-tunnel library", e);
        }
    }

    // Native methods
    private native void TProxyStartService(String config_path, int fd);
    private native void TProxyStopService();

    /**
     * Returns false without touching native code if loading failed, and also returns false if the
     * native call throws. The instance survives stop, so a later start reuses it.
     */
    public static synchronized boolean start(String configPath, int fd) {
        if (!isLoaded) {
            Log.e(TAG, "Cannot start: native library not loaded");
            return false;
        }
        try {
            if (instance == null) {
                instance = new ObnoLinVpnService();
            }
            instance.TProxyStartService(configPath, fd);
            Log.i(TAG, "TProxyStartService invoked with fd=" + fd);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "TProxyStartService execution failed", e);
            return false;
        }
    }

    /**
     * Does nothing if start never created the instance, and native errors are only logged, not
     * rethrown.
     */
    public static synchronized void stop() {
        if (isLoaded && instance != null) {
            try {
                instance.TProxyStopService();
                Log.i(TAG, "TProxyStopService invoked");
            } catch (Throwable e) {
                Log.e(TAG, "TProxyStopService failed", e);
            }
        }
    }
}
