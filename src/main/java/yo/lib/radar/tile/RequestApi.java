/*
 * Lists the tile sources with the backend each uses, its layer id and whether it offers
 * capabilities and future frames.
 */
package yo.lib.radar.tile;

public enum RequestApi {
    NWS_RADAR,
    FORECA_PRECIP_FORECAST(1, 1, true, true),
    FORECA_EU_RADAR(1, 5, true, true),
    FORECA_NA_RADAR(1, 10, true, true);

    /**
     * Values getApi returns to tell the two backends apart.
     */
    public static final int NWS_API = 0;
    public static final int FORECA_API = 1;

    private int myApi;
    private int myLayerId;
    private boolean myHasCapabilities;
    private boolean myHasFuture;

    /**
     * NWS_RADAR uses this form: NWS backend, layer 0, no capabilities and no future frames.
     */
    RequestApi(){
        this(NWS_API,0,false,false);
    }

    RequestApi(int api, int layerId, boolean hasCapabilities, boolean hasFuture){
        myApi = api;
        myLayerId = layerId;
        myHasCapabilities = hasCapabilities;
        myHasFuture = hasFuture;
    }

    public int getApi() {
        return myApi;
    }

    public int getLayerId(){
        return myLayerId;
    }

    public boolean hasCapabilities(){
        return myHasCapabilities;
    }

    public boolean hasFuture(){
        return myHasFuture;
    }
}
