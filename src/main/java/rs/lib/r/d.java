package rs.lib.r;

import okhttp3.OkHttpClient;

/**
 * The app's shared HTTP client.
 */
public class d {
    private static OkHttpClient ourClient;

    public static synchronized OkHttpClient d() {
        if (ourClient == null) {
            ourClient = new OkHttpClient();
        }
        return ourClient;
    }
}
