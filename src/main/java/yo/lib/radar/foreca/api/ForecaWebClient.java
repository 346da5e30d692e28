/*
 * Talks to the radar tile service over Retrofit: it obtains an access token on first use, attaches
 * it to capability and tile calls, and reports each HTTP call to the app's analytics tracker when
 * one exists. Token state lives in one volatile field shared by all worker threads, and
 * authenticate is synchronized so only one token request runs at a time. A 401 from a data call
 * zeroes the token's lifetime and re-authenticates, but that call still returns null. Both public
 * methods make blocking calls and belong off the main thread.
 */
package yo.lib.radar.foreca.api;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rs.lib.App;
import rs.lib.r.Http;

import yo.lib.radar.foreca.model.AuthenticationData;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class ForecaWebClient {
    /**
     * Formats tile times in UTC with a literal Z, so timestamp 0 becomes 1970-01-01T00:00:00Z; the
     * fixed English locale keeps the output independent of the device locale.
     */
    public static final SimpleDateFormat REQUEST_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    public static final String LOG_TAG = Constants.LOG_TAG + "::ForecaWebClient";
    /**
     * System property with the API's base URL; the real service when unset.
     */
    public static final String BASE_URL_PROPERTY = "radar.foreca.url";
    /**
     * Labels sent with each analytics event to tell the three request kinds apart.
     */
    private static final String LABEL_REQUEST_AUTH = "auth";
    private static final String LABEL_REQUEST_CAPS = "caps";
    private static final String LABEL_REQUEST_TILE = "tile";

    private final ForecaWebService myForecaService;
    /**
     * Null until the first successful authenticate, and set back to null while a new token is
     * fetched and after a failed fetch.
     */
    private volatile AuthenticationData myAuthenticationData;

    private static final String USER = "YOUR_FORECA_USER";
    private static final String PASSWORD = "YOUR_FORECA_PASSWORD";

    static {
        REQUEST_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ForecaWebClient() {

        // The base URL comes from the system property when it is set; all calls go through the
        // app's shared HTTP client.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://api-demo.foreca.com"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(Http.getClient())
                .build();
        myForecaService = retrofit.create(ForecaWebService.class);

    }

    @Nullable
    @WorkerThread
    public CapabilitiesData getCapabilities() {
        // Authentication happens on first use. If it fails, null is returned without contacting
        // the data endpoint.
        // Read once: another worker's authenticate may clear the field meanwhile.
        AuthenticationData authData = myAuthenticationData;
        if (authData == null) {
            if (!authenticate()) {
                return null;
            }
            authData = myAuthenticationData;
        }
        Call<CapabilitiesData> call = myForecaService.getCapabilities(authData.access_token);
        try {
            Response<CapabilitiesData> response = call.execute();
            trackRequest(LABEL_REQUEST_CAPS);
            if (response == null) {
                Logger.v(LOG_TAG, "getCapabilities: resp null");
                return null;
            }
            Logger.v(LOG_TAG, "getCapabilities: resp code=%d", response.code());
            if (response.isSuccessful()) {
                return response.body();
            }
            if (response.code() == 401) {
                // The server refused the token: marked expired so authenticate fetches a new one.
                authData.expires_in = 0;
                authenticate();//refresh auth data
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the image bytes on success, an empty array when the server answers 400, and null
     * when authentication, the network or any other response fails; timestamp is in epoch
     * milliseconds.
     */
    public byte[] getTile(int x, int y, int zoom, int layerId, long timestamp) {
        AuthenticationData authData = myAuthenticationData;
        if (authData == null) {
            if (!authenticate()) {
                return null;
            }
            authData = myAuthenticationData;
        }
        Date date = new Date(timestamp);
        String requestDate;
        // SimpleDateFormat is not thread-safe, and tiles are fetched on several workers.
        synchronized (REQUEST_TIME_FORMAT) {
            requestDate = REQUEST_TIME_FORMAT.format(date);
        }
        Call<ResponseBody> call = myForecaService.getTile(zoom, x, y, requestDate, layerId,
                authData.access_token);
        try {
            Logger.v(LOG_TAG, "getTile: x=%d, y=%d, z=%d, id=%d %s", x, y, zoom, layerId, requestDate);

            Response<ResponseBody> response = call.execute();
            trackRequest(LABEL_REQUEST_TILE);
            if (response == null) {
                Logger.v(LOG_TAG, "getTile: resp null");
                return null;
            }
            Logger.v(LOG_TAG, "getTile: resp code=%d", response.code());
            if (response.isSuccessful()) {
                // The tile call is streamed, so bytes() is what actually reads the whole body
                // here.
                return response.body().bytes();
            }
            if (response.code() == 400) {
                // no content here for the request
                return new byte[0];
            }
            if (response.code() == 401) {
                // The server refused the token: marked expired so authenticate fetches a new one.
                authData.expires_in = 0;
                authenticate();//refresh auth data
            }
            // Reached for non-success codes other than 400, including a 401 after the token
            // refresh, so the error body is logged and null returned.
            Logger.v(LOG_TAG, "getTile: error=%s", response.errorBody().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Re-checks under the lock, so threads that queued behind a refresh reuse its fresh token
     * instead of authorizing again.
     */
    private synchronized boolean authenticate() {
        if (myAuthenticationData != null && isTokenValid()) {
            return true;
        }
        // Cleared before the call so a failed authorization leaves no old token; readers that see
        // null come here and wait on the lock.
        myAuthenticationData = null;
        Call<AuthenticationData> call = myForecaService.authorize(USER, PASSWORD);
        try {
            Response<AuthenticationData> response = call.execute();
            trackRequest(LABEL_REQUEST_AUTH);
            if (response == null) {
                Logger.v(LOG_TAG, "authenticate: resp null");
                return false;
            }
            Logger.v(LOG_TAG, "authenticate: resp code=%d", response.code());
            if (response.isSuccessful()) {
                AuthenticationData data = response.body();
                // Stamped with the local receive time, because expires_in is a lifetime in seconds
                // counted from this moment.
                data.timestamp = System.currentTimeMillis();
                myAuthenticationData = data;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isTokenValid() {
        // Elapsed seconds compared with the lifetime: received 600 s ago with expires_in 3600 the
        // token is valid; at 3600 s, or once expires_in is forced to 0, it is not.
        long passedTime = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - myAuthenticationData.timestamp));
        return passedTime < myAuthenticationData.expires_in;
    }

    private void trackRequest(String description) {
        // Without a tracker the request is simply not reported.
        Tracker tracker = App.getInstance().tracker;
        if (tracker == null) {
            return;
        }
        // Build and send an Event.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("radar_foreca")
                .setAction("download")
                .setLabel(description);
        tracker.send(eventBuilder.build());
    }
}
