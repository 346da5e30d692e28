package yo.lib.radar.tile.request;

import android.os.Handler;

import rs.lib.App;

import yo.lib.radar.foreca.ForecaTileRequest;
import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.nws.NWSTileRequest;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriodRequestParams;

/**
 * One Foreca client is shared by every request this factory builds.
 */
public class RequestFactory {
    private Handler myHandler;
    private RequestManager myRequestManager;
    private final ForecaWebClient myForecaClient;

    public RequestFactory() {
        myHandler = App.getInstance().getMainHandler();
        myForecaClient = new ForecaWebClient();
    }

    /**
     * Build request for map tile
     * @param x x coord on tile grid
     * @param y y coord on tile grid
     * @param requestParams period, zoom etc
     * @return request to execute
     */
    public TileRequest buildTileRequest(int x, int y, TimePeriodRequestParams requestParams) {
        TileParams tileParams = new TileParams(x, y, requestParams.getZoom(), requestParams.getTimePeriod());
        RequestApi requestApi = requestParams.getApi();
        TileRequest tileRequest;
        if (requestApi.getApi() == RequestApi.FORECA_API) {
            ForecaTileRequest request = new ForecaTileRequest(tileParams);
            request.setClient(myForecaClient);
            request.setLayerId(requestApi.getLayerId());
            tileRequest = request;
        } else {
            tileRequest = new NWSTileRequest(tileParams);
        }
        tileRequest.setRequestApi(requestApi);
        return tileRequest;
    }

    /**
     * Build request which returns back layers list etc
     * @param requestApi api type
     * @return request to execute
     */
    public Request buildCapsRequest(RequestApi requestApi) {
        // setRequestManager must be called first, as the executor is taken from it. Any api other
        // than FORECA_API throws.
        if (requestApi.getApi() == RequestApi.FORECA_API) {

            Request capsRequest = new Request() {

                @Override
                public void execute() {
                    getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            CapabilitiesData capabilitiesData = myForecaClient.getCapabilities();
                            // Result and flags are set before the post, so listeners read them
                            // already filled in; a null capabilities result counts as failure.
                            setResult(capabilitiesData);
                            setSuccess(capabilitiesData != null);
                            setFinished(true);

                            // Posting through myHandler runs the listeners on that handler's
                            // thread, not on the worker thread.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFinished.dispatch(null);
                                }
                            });
                        }
                    });
                }
            };
            capsRequest.setExecutor(myRequestManager.getExecutor());
            return capsRequest;
        } else {
            throw new RuntimeException("Not implemented " + requestApi);
        }
    }

    public void setRequestManager(RequestManager requestManager) {
        myRequestManager = requestManager;
    }
}
