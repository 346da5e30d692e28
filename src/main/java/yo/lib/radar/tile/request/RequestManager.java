/*
 * Runs tile requests on a fixed pool of six threads behind a SerialExecutor, counts requests in
 * flight and reports each finished one to a single listener. sendRequestGroup passes each request
 * to loadRequest, which raises the count, attaches a one-time finish listener and executes it;
 * onRequestFinished marks the request finished, lowers the count and notifies the listener.
 * cancelAll cancels AndroidNetworking calls and drops queued work.
 */
package yo.lib.radar.tile.request;

import com.androidnetworking.AndroidNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rs.lib.k.Event;
import rs.lib.k.EventListener;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RequestManager {

    private final SerialExecutor mySerialExecutor;
    private final ArrayBlockingQueue<String> myRequestGroupQueue;
    private final Map<String, List<Request>> myRequestGroups;
    private final ArrayList<Request> myRunningRequests;
    private final ThreadPoolExecutor myThreadPoolExecutor;
    private OnFinishedListener myListener;
    public static final String LOG_TAG = Constants.LOG_TAG + "::RequestManager";
    /**
     * Requests started but not yet finished: raised in loadRequest, lowered in onRequestFinished.
     */
    private volatile int myProcessingRequests = 0;
    private byte[] myErrorTileImageData;
    private boolean myIsTestingErrors = false;
    private int myErrorInterval = 2;
    private int myErrorCounter = 0;

    public RequestManager() {
        // Fair queue of up to 8000 waiting tasks; with core and maximum size both 6, the pool
        // never grows past six threads and extra work waits here.
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(8000, true);
        myRequestGroupQueue = new ArrayBlockingQueue<>(100, true);
        myRequestGroups = new HashMap<>();
        myRunningRequests = new ArrayList<>();
        myThreadPoolExecutor = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, queue);
        mySerialExecutor = new SerialExecutor(myThreadPoolExecutor);
    }

    public void sendRequestGroup(List<TileRequest> requests) {
        if (requests.isEmpty()) {
            return;
        }

        Logger.v(LOG_TAG, "sendRequestGroup: period=%s, count=%d", requests.get(0).getTileParams().getTimePeriod(), requests.size());

        for (int i = 0; i < requests.size(); i++) {
            loadRequest(requests.get(i));
        }
    }

    /**
     * Load individual tile
     *  @param request request to execute
     */
    private void loadRequest(final TileRequest request) {
        myProcessingRequests++;
        // addOnce, so the listener runs for a single dispatch and does not stay attached to the
        // request.
        request.onFinished.addOnce(new EventListener() {
            @Override
            public void onEvent(Event e) {
                onRequestFinished(request.isSuccess(), request);
            }
        });
        // Set before execute, so the request can read it from getExecutor.
        request.setExecutor(mySerialExecutor);
        request.execute();
    }

    /**
     * Removes tasks still waiting in the pool queue; this call does not interrupt tasks already
     * running.
     */
    public synchronized void cancelAll() {
        Logger.v(LOG_TAG, "cancelAll: ");
        AndroidNetworking.cancelAll();
        myThreadPoolExecutor.getQueue().clear();
        myRequestGroupQueue.clear();
        myRequestGroups.clear();
        myRunningRequests.clear();
    }

    public synchronized int getRequestCount() {
        return myProcessingRequests;
    }

    /**
     * Called by the finish listener from loadRequest; the decrement is synchronized, as is
     * getRequestCount.
     */
    public void onRequestFinished(boolean isSuccess, TileRequest request) {
        Logger.v(LOG_TAG, "onRequestFinished: success=%b, request=%s", isSuccess, request);

        request.setFinished(true);

        synchronized (this) {
            myProcessingRequests--;
        }

        if (myListener != null) {
            myListener.onFinished(request);
        }
    }

    public void setErrorTileImage(byte[] imageData) {
        myErrorTileImageData = imageData;
    }

    public void setListener(OnFinishedListener listener) {
        myListener = listener;
    }

    public SerialExecutor getExecutor() {
        return mySerialExecutor;
    }

    public interface OnFinishedListener {
        void onFinished(TileRequest request);
    }
}
