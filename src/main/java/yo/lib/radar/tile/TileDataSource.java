/*
 * Serves radar map tiles from the shared tile cache and schedules downloads for tiles the cache
 * lacks. The two load methods create the cache for a time period and zoom, build requests through
 * the factory, add them to a running total and hand them to the request manager. Each finished
 * request returns through onRequestFinished, which stores the tile, sets its state and reports
 * progress, period completion and overall completion to the listener. getTile turns a tile's state
 * into a placeholder image or the cached tile, using the zoom set by configureTileCache.
 * Capabilities load separately through one task at a time.
 */
package yo.lib.radar.tile;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.k.Event;
import rs.lib.k.EventListener;
import rs.lib.w.Task;

import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestFactory;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileDataSource implements MapTouchInterceptionListenerImpl.MapTouchTileProvider, RadarTileProvider.TileAdapter {

    private final static String LOG_TAG = Constants.LOG_TAG + "::" + TileDataSource.class.getSimpleName();
    /**
     * The shared instance from TileCache.geti(); every tile and container lookup or store in this
     * class goes through it.
     */
    private TileCache myTileCache;
    /**
     * Result of the last finished capabilities request; null before one finishes and again after
     * dispose.
     */
    private CapabilitiesData myApiCapabilities;

    /**
     * onLoadingProgress and onLoadingFinished are posted to the main looper, while
     * onLoadedTimePeriod is called directly on the thread that delivers the finished request.
     */
    public interface TileManagerListener {

        void onLoadedTimePeriod(TimePeriodRequestParams params);
        void onLoadingProgress(int progress);
        void onLoadingFinished();

    }

    public interface OnCapabilitiesLoadListener {

        void onLoadingFinished(CapabilitiesData data);

    }

    /**
     * Reports each finished TileRequest to onRequestFinished; the constructor also binds it to the
     * factory so built requests go through it.
     */
    private final RequestManager myRequestManager = new RequestManager();
    private final Handler myCallbackHandler;
    private final RequestFactory myRequestFactory;

    private TileManagerListener myListener;
    /**
     * Zoom of the current map view, set only by configureTileCache; isLoaded, getTileParams and
     * completion callbacks in onRequestFinished all depend on it.
     */
    private int myZoom;
    /**
     * Running total of requests sent since loading last finished; each load call adds to it and
     * onRequestFinished resets it to 0 once the manager has none left, so progress spans
     * overlapping load calls.
     */
    private int myRequestsToLoad;
    /**
     * Tile count of the last visible rectangle, written by getTileRequestsForPeriod and read by
     * load to estimate memory need.
     */
    private long myTilesPerVisibleRegion;
    private Task myCapabilitiesTask;

    /**
     * Placeholder images that getTile wraps for the loading, empty and failed states; they stay
     * null until their setters are called.
     */
    private byte[] myLoadingTileImage;
    private byte[] myEmptyTileImage;
    private byte[] myErrorTileImage;

    public TileDataSource() {

        myRequestManager.setListener(new RequestManager.OnFinishedListener() {
            @Override
            public void onFinished(TileRequest request) {
                onRequestFinished(request.isSuccess(), request);
            }
        });
        // A main-looper handler, so posted listener callbacks run on the UI thread whichever
        // thread finishes a request.
        myCallbackHandler = new Handler(Looper.getMainLooper());
        myTileCache = TileCache.geti();
        myRequestFactory = new RequestFactory();
        myRequestFactory.setRequestManager(myRequestManager);
    }

    /**
     * Checks only the current zoom; with no container for that period and zoom the period counts
     * as not loaded.
     */
    public boolean isLoaded(TimePeriod period) {
        TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(period, myZoom);
        return tileOverlayItemContainer == null ? false : tileOverlayItemContainer.loaded();
    }

    public void setLoadingTileImage(byte[] loadingTileImage) {
        myLoadingTileImage = loadingTileImage;
    }

    public void setEmptyTileImage(byte[] emptyTileImage) {
        myEmptyTileImage = emptyTileImage;
    }

    public void setErrorTileImage(byte[] errorTileImage) {
        myErrorTileImage = errorTileImage;
    }

    public void configureTileCache(int zoomLevel) {
        Logger.v(LOG_TAG, "configureTileCache: zoomLevel=%d", zoomLevel);
        myZoom = zoomLevel;
    }

    public void cancelTileRequests() {
        myRequestManager.cancelAll();
    }

    public void setListener(TileManagerListener listener) {
        myListener = listener;
    }

    @Override
    public Tile getTile(TileParams tileParams) {

        TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(tileParams);
        // No container means no cache was created for this period and zoom, so the map gets no
        // tile.
        if (tileOverlayItemContainer == null) {
            Logger.v(LOG_TAG, "getTile: overlay item container missing for %s", tileParams);
            return null;
        }

        // States follow the case comments below: 1 loading, 2 loaded, 3 failed; any other value
        // yields null.
        final int tileState = tileOverlayItemContainer.getTileState(tileParams);
        Tile tile = myTileCache.getTile(tileParams);
        Logger.v(LOG_TAG, "getTile: tile %s, state=%d, hasTile=%b", tileParams.toString(), tileState, tile != null);

        switch (tileState) {

            case 1: // loading
                return new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myLoadingTileImage);
            case 2: // loaded
                if (tile != null) {
                    // onRequestFinished stores a zero-length tile when a request had no result, so
                    // such a tile shows the empty image.
                    if (tile.data.length == 0) {
                        return new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myEmptyTileImage);
                    }
                    return tile;
                }
                // A loaded state with no cached tile falls through and returns null.
                break;
            case 3: // loading failed
                return new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myErrorTileImage);
            default:
                break;
        }
        return null;
    }

    @Override
    public FullTileParams getTileParams(LatLng loc, TimePeriod period, VisibleRegion visibleRegion) {

        // Looks up the container at the current zoom; without one no tile params are produced.
        final TileOverlayItemContainer container = myTileCache.getTileOverlayItems(period, myZoom);

        if (container != null) {
            BaseTileParams baseTileParams = TileUtils.getBaseTileParams(loc, visibleRegion, myZoom);
            if (baseTileParams == null) {
                return null;
            }
            TileParams tileParams = new TileParams(baseTileParams, period);
            if (tileParams != null) {
                return new FullTileParams(tileParams, container.getTileState(tileParams));
            }
        }
        return null;
    }

    /**
     * Runs for every finished tile request, success or failure. Results for a period and zoom with
     * no cache are dropped before anything is counted. Otherwise the tile is stored, progress is
     * posted, the container's loaded count and tile state are updated, and the listener hears of a
     * finished period or of all loading ending only when the request's zoom matches myZoom.
     */
    public void onRequestFinished(boolean ok, TileRequest request) {
        Logger.v(LOG_TAG, "onRequestFinished: success=%b, %s, currentZoom=%d", ok, request, myZoom);

        // A null result becomes an empty array, which getTile later shows as the empty image.
        final byte[] content = request.getResult() == null ? new byte[0] : request.getResult();
        final TileParams tileParams = request.getTileParams();
        final boolean currentZoom;

        if (!myTileCache.hasCacheFor(tileParams.getTimePeriod(), tileParams.getZoom())) {
            return;
        }

        currentZoom = tileParams.getZoom() == myZoom;
        Tile tile = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, content);
        myTileCache.setTile(tileParams, tile);

        // Progress is the share of the running total no longer pending: with 20 requests sent and
        // 5 still counted by the manager, round(15 / 20 * 100) = 75.
        final int requestCount = myRequestManager.getRequestCount();
        // Read now: the total is reset below, before the posted runnable runs.
        final int requestsToLoad = myRequestsToLoad;
        if (myListener != null) {
            myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingProgress(Math.round((requestsToLoad - requestCount) / (float) requestsToLoad * 100f));
                }
            });
        }

        // update loaded count and tile state in cache
        final TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(tileParams);
        if (tileOverlayItemContainer == null) {
            Logger.v(LOG_TAG, "onRequestFinished: no such item container in cache!");
            return;
        }
        // Failures count as loaded too; state 2 marks success and 3 failure, which getTile turns
        // into the error image.
        tileOverlayItemContainer.addLoadedCount(1);
        tileOverlayItemContainer.setTileState(tileParams, ok ? 2 : 3);

        Logger.v(LOG_TAG, "onRequestFinished: loadedCount=%d, expectedCount=%d, totalRequestLeft=%d",
                tileOverlayItemContainer.getLoadedCount(),
                tileOverlayItemContainer.getCurrentTileCount(),
                 requestCount);

        if (tileOverlayItemContainer.loaded()) {
            Logger.v(LOG_TAG, "onRequestFinished: finished loading period");
            // Called directly rather than posted, and only for the current zoom.
            if (myListener != null && currentZoom) {
                final TimePeriodRequestParams timePeriodRequestParams = new TimePeriodRequestParams(request.getTileParams().getTimePeriod(), request.getTileParams().getZoom(), request.getRequestApi());
                myListener.onLoadedTimePeriod(timePeriodRequestParams);
            }
        }

        // With nothing pending the running total resets, so the next load measures progress from
        // its own request count.
        if (requestCount == 0) {
            Logger.v(LOG_TAG, "onRequestFinished: all loading finished.");
            myRequestsToLoad = 0;
            if (myListener != null && currentZoom) {
                myCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myListener.onLoadingFinished();
                    }
                });
            }
        }
    }

    /**
     * Loads one tile: creates the cache for its period and zoom, then either skips a tile already
     * loaded or loading, posting onLoadingFinished, or sends one request. Returns true only when a
     * request was sent.
     */
    public boolean load(FullTileParams fullTileParams, RequestApi requestApi) {

        Logger.v(LOG_TAG, "load: tile=%s", fullTileParams);
        final TimePeriodRequestParams params = new TimePeriodRequestParams(fullTileParams.getTimePeriod(), fullTileParams.getZoom(), requestApi);
        // Called first so the container looked up next exists; it is used without a null check.
        myTileCache.createTileCache(params);

        final TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(fullTileParams);
        final int tileState = tileOverlayItemContainer.getTileState(fullTileParams);

        // skip tiles that are already loaded or loading
        if (tileState == 2 || tileState == 1) {

            Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", fullTileParams.getX(), fullTileParams.getY(), tileState);
            myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
            return false;
        }

        List<TileRequest> requests = Collections.singletonList(myRequestFactory.buildTileRequest(fullTileParams.getX(), fullTileParams.getY(), params));

        // Added to the running total so progress also covers requests already in flight.
        myRequestsToLoad = myRequestsToLoad + requests.size();
        myTileCache.updateCacheParams(requests);
        myRequestManager.sendRequestGroup(requests);

        return true;
    }

    /**
     * Loads every tile in the visible region for one period and zoom, skipping cached and loading
     * tiles, and frees cache memory first when the estimated need is close to the free heap.
     */
    public void load(TimePeriodRequestParams params, VisibleRegion region) {
        Logger.v(LOG_TAG, "load: params=%s", params);
        List<TileRequest> requests = new ArrayList<>();

        myTileCache.createTileCache(params);

        // get requests to load
        getTileRequestsForPeriod(params, region, requests);

        Logger.v(LOG_TAG, "load: requests to load=%d", requests.size());

        if (requests.isEmpty()) {
            // Finish is posted here only when nothing else is pending; otherwise onRequestFinished
            // reports it when the last request ends.
            if (myRequestsToLoad == 0) {
                Logger.v(LOG_TAG, "load: nothing to load. Exiting");
                myCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myListener.onLoadingFinished();
                    }
                });
            }
            return;
        }

        // free memory if request count will be too big
        final long maxMemory = Runtime.getRuntime().maxMemory();
        final long allocatedMemory = Runtime.getRuntime().totalMemory();
        // Example: with 12 visible tiles and a 256-pixel tile size the estimate is 12 * 256 * 256
        // * 4 = 3,145,728 bytes, and freeing starts when free heap is at most twice that.
        final long expectedTileTableSize = myTilesPerVisibleRegion * Constants.TILE_SIZE * Constants.TILE_SIZE * 4L; // tile count * pixels per tile * 4 bytes
        // Twelve bytes per cached tile, compared alone against free heap.
        final long expectedCacheSize = myTileCache.getTileCount() * 4L * 3L;
        // Heap the runtime may still grow into: the maximum minus what is already allocated.
        final long freeMemory = maxMemory - allocatedMemory;

        if (freeMemory <= expectedTileTableSize * 2 || freeMemory <= expectedCacheSize) {
            Logger.v(LOG_TAG, "load: freeing memory from redundant tiles.");
            freeMemory();
            System.gc();
            // regenerate requests to load
            requests.clear();
            getTileRequestsForPeriod(params, region, requests);
            Logger.v(LOG_TAG, "load: requests to load=%d after memory cleanup", requests.size());
        }

        myRequestsToLoad = myRequestsToLoad + requests.size();
        // Cache params are updated before sending so the cache knows of the requests before any
        // can finish.
        myTileCache.updateCacheParams(requests);
        myRequestManager.sendRequestGroup(requests);
    }

    private void freeMemory() {
        Logger.v(LOG_TAG, "freeMemory");
        myTileCache.freeMemory();
    }

    /**
     * Drops the capabilities result and the running capabilities task's listeners, so a pending
     * load notifies no caller; tile requests are left to cancelTileRequests.
     */
    @UiThread
    public void dispose() {
        Logger.v(LOG_TAG, "dispose");
        myApiCapabilities = null;
        if (myCapabilitiesTask != null) {
            myCapabilitiesTask.onFinishSignal.removeAll();
        }
        myCapabilitiesTask = null;
    }

    /**
     * North-east y is the smaller value, so the rectangle spans south-west x to north-east x and
     * north-east y to south-west y, both inclusive: x 3..5 and y 7..8 give 3 * 2 = 6.
     */
    private long getTilesPerVisibleRegion(TileRect tileRect) {
        return (tileRect.getNorthEastTile().getX() - tileRect.getSouthWestTile().getX() + 1)
                * (tileRect.getSouthWestTile().getY() - tileRect.getNorthEastTile().getY() + 1);
    }

    /**
     * Appends to the given list one request per visible tile that needs loading, walking the
     * inclusive rectangle column by column; it also updates myTilesPerVisibleRegion. With no
     * container every tile is requested.
     */
    private void getTileRequestsForPeriod(TimePeriodRequestParams params, VisibleRegion visibleRegion, List<TileRequest> requests) {

        final TimePeriod period = params.getTimePeriod();
        final int zoom = params.getZoom();
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: period=%s, zoom=%d", period.getFormatedTimeString(), zoom);
        final TileRect tileRect = TileUtils.getTileRect(visibleRegion,  zoom);
        final BaseTileParams northEastTileNumber = tileRect.getNorthEastTile();
        final BaseTileParams southWestTileNumber = tileRect.getSouthWestTile();
        myTilesPerVisibleRegion = getTilesPerVisibleRegion(tileRect);
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: visible region tile count=%d northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d",
                myTilesPerVisibleRegion,
                northEastTileNumber.myX,
                northEastTileNumber.myY,
                southWestTileNumber.myX,
                southWestTileNumber.myY);

        final TileOverlayItemContainer tileOverlayItemContainer = myTileCache.getTileOverlayItems(period, zoom);

        TileRequest request;
        for (int i = southWestTileNumber.myX; i <= northEastTileNumber.myX; i++) {
            for (int j = northEastTileNumber.myY; j <= southWestTileNumber.myY; j++) {
                Logger.v(LOG_TAG, "getTileRequestsForPeriod: checking tile cache x=%d, y=%d", i, j);

                if (tileOverlayItemContainer != null) {
                    final TileParams tileParams = new TileParams(i, j, zoom, period);
                    final int tileState = tileOverlayItemContainer.getTileState(tileParams);
                    final Tile tile = myTileCache.getTile(tileParams);

                    // skip tiles that are loaded or still loading
                    if ((tileState == 2 && tile != null) || tileState == 1) {
                        Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", i, j, tileState);
                        continue;
                    }
                }

                Logger.v(LOG_TAG, "getTileRequestsForPeriod: scheduling download ...");
                request = myRequestFactory.buildTileRequest(i, j, params);
                requests.add(request);
            }
        }

    }

    public void createCache(TimePeriodRequestParams params) {
        Logger.v(LOG_TAG, "createCache: params=%s", params);
        myTileCache.createTileCache(params);
    }

    public int getTileCount() {

        return myTileCache.getTileCount();
    }

    public CapabilitiesData getApiCapabilities() {
        return myApiCapabilities;
    }

    /**
     * Keeps at most one capabilities task. A call while one runs replaces its listener, so only
     * the latest caller hears the result; that caller receives myApiCapabilities as set when the
     * request finished, which may be null.
     */
    @UiThread
    public void loadCapabilities(final RequestApi requestApi, final OnCapabilitiesLoadListener listener) {
        final boolean capsLoading = myCapabilitiesTask != null;
        Logger.v(LOG_TAG, "loadCapabilities: capsLoading=%b", capsLoading);
        // myCapabilitiesTask is cleared when its load finishes and by dispose, so only a call made
        // while a load runs takes this branch.
        if (capsLoading) {
            // clear old listener
            myCapabilitiesTask.onFinishSignal.removeAll();
            // pass new listener when finish
            myCapabilitiesTask.onFinishSignal.addOnce(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    listener.onLoadingFinished(myApiCapabilities);
                }
            });
            return;
        }
        myCapabilitiesTask = new Task() {

            @Override
            protected void doStart() {
                final Request request = myRequestFactory.buildCapsRequest(requestApi);
                request.onFinished.addOnce(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        // Stored and the task cleared before done(), so the finish listener reads
                        // the new result and the next call builds a fresh task.
                        myApiCapabilities = (CapabilitiesData) request.getResult();
                        Logger.v("Task", "loadCapabilities: caps request finished ok=%b", myApiCapabilities != null);
                        // A finished task never finishes again: a later call, as after a failed
                        // load, starts a new one.
                        myCapabilitiesTask = null;
                        done();
                    }
                });
                request.execute();
            }
        };

        // Attached before start so the listener is in place even if the request finishes during
        // start.
        myCapabilitiesTask.onFinishSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Event e) {
                listener.onLoadingFinished(myApiCapabilities);
            }
        });
        myCapabilitiesTask.start();
    }

}
