/*
 * Fetches one radar tile through a shared web client on the request's executor and reports the
 * outcome through the base request's result, success and finished flags, then the onFinished
 * signal. setClient must be called before execute, since the worker uses the client without a null
 * check.
 */
package yo.lib.radar.foreca;

import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class ForecaTileRequest extends TileRequest{
    public static final String LOG_TAG = Constants.LOG_TAG + "::ForecaTileRequest";
    private ForecaWebClient myClient;
    /**
     * Sent as the tile endpoint's id path segment; the default 1 matches the layer of
     * FORECA_PRECIP_FORECAST in RequestApi.
     */
    private int myLayerId = 1;
    private static volatile int ourRequestCounter;
    private boolean myIsTestingErrors = false;

    public ForecaTileRequest(TileParams tileParams) {
        super(tileParams);
    }

    public void setClient(ForecaWebClient client) {
        myClient = client;
    }

    public void setLayerId(int layerId) {
        myLayerId = layerId;
    }

    @Override
    public void execute() {
        Logger.v(LOG_TAG, "execute: %s", myTileParams);
        if (myIsTestingErrors) {
            // simulate a failure for every second request
            ourRequestCounter++;
            if (ourRequestCounter % 2 == 0) {
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        setSuccess(false);
                        setFinished(true);
                        onFinished.dispatch(null);
                    }
                });
                return;
            }
        }
        // The blocking network call runs off the calling thread, and result, success and finished
        // are all set before onFinished fires so listeners see the final state.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                byte[] result =  myClient.getTile(myTileParams.getX(), myTileParams.getY(),
                        myTileParams.getZoom(), myLayerId,
                        myTileParams.getTimePeriod().getFromTime());
                setResult(result);
                // An empty array, returned when the server has no content for the tile, counts as
                // success; only null is a failure.
                setSuccess(result != null);
                setFinished(true);
                onFinished.dispatch(null);
            }
        });

    }
}
