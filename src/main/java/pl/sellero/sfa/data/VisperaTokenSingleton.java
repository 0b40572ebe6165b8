/*
 * Caches one access token together with the login endpoint, auth data and expiry time it was
 * issued for, in a single lazily created instance. Callers store a token with setData and call
 * isNotRequiredGenerateNewToken before requesting another. That check returns true only when a
 * token exists, both the endpoint and the auth equal the stored ones, and the expiry is further
 * away than BUFFER_MILLIS.
 */
package pl.sellero.sfa.data;

import pl.sellero.sfa.utils.vispera.VisperaObject;

public class VisperaTokenSingleton {
    private String accessToken;
    private String loginEndpoint;
    private VisperaObject.Auth auth;
    private long expTimeMillis = 0;
    private static final Long BUFFER_MILLIS = 900000L;
    private static VisperaTokenSingleton instance = null;

    public String getAccessToken() {
        return accessToken;
    }

    public static VisperaTokenSingleton getInstance() {
        if (instance == null) {
            instance = new VisperaTokenSingleton();
        }
        return instance;
    }

    public void setData(String loginEndpoint, VisperaObject.Auth auth, String accessToken, long expTimeMillis) {
        this.loginEndpoint = loginEndpoint;
        this.auth = auth;
        this.accessToken = accessToken;
        this.expTimeMillis = expTimeMillis;
    }

    public boolean isNotRequiredGenerateNewToken(String loginEndpoint, VisperaObject.Auth auth) {
        return accessToken != null
                && isLoginEndpointValid(loginEndpoint)
                && isAuthValid(auth)
                && isExpTimeMillisValid();
    }

    private boolean isLoginEndpointValid(String loginEndpoint) {
        return this.loginEndpoint != null && this.loginEndpoint.equals(loginEndpoint);
    }

    private boolean isAuthValid(VisperaObject.Auth auth) {
        return this.auth != null && this.auth.equals(auth);
    }

    private boolean isExpTimeMillisValid() {
        // With expTimeMillis 2,000,000 and now 1,000,000, the check is 1,100,000 > 1,000,000, so
        // the token is still valid. At now 1,200,000 the check fails and a new token is needed.
        return (expTimeMillis - BUFFER_MILLIS) > System.currentTimeMillis();
    }
}
