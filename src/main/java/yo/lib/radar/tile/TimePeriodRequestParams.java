/*
 * Immutable bundle of a period, a zoom and a request API that travel together; with no equals
 * override, two bundles are equal only when they are the same object.
 */
package yo.lib.radar.tile;

/**
 * The tiles of one period at one zoom from one service.
 */
public class TimePeriodRequestParams {
    private final TimePeriod myTimePeriod;
    private final int myZoom;
    private final RequestApi myApi;

    public TimePeriodRequestParams(TimePeriod timePeriod, int zoom, RequestApi api) {
        myTimePeriod = timePeriod;
        myZoom = zoom;
        myApi = api;
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getZoom() {
        return myZoom;
    }

    public RequestApi getApi() {
        return myApi;
    }

    @Override
    public String toString() {
        return myTimePeriod + ", zoom=" + myZoom + ", api=" + myApi;
    }
}
