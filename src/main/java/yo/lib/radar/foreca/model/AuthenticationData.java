package yo.lib.radar.foreca.model;

public class AuthenticationData {
    public String token_type;
    public String access_token;
    /**
     * Token lifetime in seconds, counted from timestamp.
     */
    public int expires_in;
    /**
     * timestamp of receiving the data
     */
    public long timestamp;
}
