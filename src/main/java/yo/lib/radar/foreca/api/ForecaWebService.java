/*
 * Declares the HTTP calls as a Retrofit interface, with paths relative to the client's base URL: a
 * POST exchanging user and password for a token, and GETs that pass that token as a query
 * parameter.
 */
package yo.lib.radar.foreca.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import yo.lib.radar.foreca.model.AuthenticationData;
import yo.lib.radar.foreca.model.CapabilitiesData;

public interface ForecaWebService {
    @POST("authorize/token")
    Call<AuthenticationData> authorize(@Query("user") String user,
                                                 @Query("password") String password);

    @GET("api/v1/capabilities")
    Call<CapabilitiesData> getCapabilities(@Query("token") String authToken);

    /**
     * For zoom 3, x 4, y 2 and layer 5 the path is api/v1/image/tile/3/4/2/<time>/5.
     */
    @Streaming
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    Call<ResponseBody> getTile(@Path("z") int zoom,
                                @Path("x") int x,
                                @Path("y") int y,
                                @Path("time") String date,
                                @Path("id") int layerId,
                                @Query("token") String authToken);

}
