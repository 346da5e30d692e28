/*
 * Downloads one radar tile image from a URL built from the tile coordinates and time window,
 * decodes it as a bitmap and re-encodes it to PNG bytes for the shared tile request result. The
 * download runs on the request's own executor, and both the success and error paths set success
 * and finished before firing onFinished.
 */
package yo.lib.radar.nws;

import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.error.ANError;

import java.io.ByteArrayOutputStream;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class NWSTileRequest extends TileRequest {
    public static final String LOG_TAG = Constants.LOG_TAG + "::NWSTileRequest";

    public NWSTileRequest(TileParams tileParams) {
        super(tileParams);
    }

    public void execute() {
        Logger.v(LOG_TAG, "execute: %s", myTileParams);
        String url = getUrl();
        AndroidNetworking.get(url)
                .setExecutor(getExecutor())
                .build()
                .getAsBitmap(new BitmapRequestListener() {
            @Override
            public void onResponse(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // setResult takes bytes, so the decoded bitmap is turned back into a PNG byte
                // array.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                byte[] byteArray = stream.toByteArray();
                setResult(byteArray);
                setSuccess(true);
                setFinished(true);
                onFinished.dispatch(null);
            }

            @Override
            public void onError(ANError error) {
                // A failed download leaves no result bytes; only the error code and tile
                // parameters are logged.
                Logger.v(LOG_TAG,"onError: response code=%d, request=%s",error.getErrorCode(), getTileParams());
                setSuccess(false);
                setFinished(true);
                onFinished.dispatch(null);
            }
        });
    }

    /**
     * Both the period's start and end times go into the URL, so different time windows give
     * different tiles.
     */
    public String getUrl() {
        return WeatherServiceUtils.buildUrlString(myTileParams.getX(), myTileParams.getY(),
                myTileParams.getZoom(), myTileParams.getTimePeriod().getFromTime(),
                myTileParams.getTimePeriod().geTillTime());
    }
}
