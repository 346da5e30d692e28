package yo.lib.radar.foreca.api;

import a.b.f;
import a.b.o;
import a.b.s;
import a.b.t;
import a.b.w;
import a.b_2;

import okhttp3.ab;

import yo.lib.radar.foreca.model.AuthenticationData;
import yo.lib.radar.foreca.model.CapabilitiesData;

/**
 * Every call sends the token as a query parameter. The tile time must be a string produced by
 * REQUEST_TIME_FORMAT.
 */
public interface ForecaWebService {
    @o(a = "authorize/token")
    b_2<AuthenticationData> authorize(@t(a = "user") String user,
                                                 @t(a = "password") String password);

    @f(a = "api/v1/capabilities")
    b_2<CapabilitiesData> getCapabilities(@t(a = "token") String authToken);

    @w
    @f(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    b_2<ab> getTile(@s(a = "z") int zoom,
                                @s(a = "x") int x,
                                @s(a = "y") int y,
                                @s(a = "time") String date,
                                @s(a = "id") int layerId,
                                @t(a = "token") String authToken);

}
