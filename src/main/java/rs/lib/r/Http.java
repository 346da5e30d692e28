/*
 * Creates one OkHttpClient lazily under a lock and hands that same instance to every caller.
 */
package rs.lib.r;

import okhttp3.OkHttpClient;

/**
 * The app's shared HTTP client.
 */
public class Http {
    private static OkHttpClient ourClient;

    public static synchronized OkHttpClient getClient() {
        if (ourClient == null) {
            ourClient = new OkHttpClient();
        }
        return ourClient;
    }
}
