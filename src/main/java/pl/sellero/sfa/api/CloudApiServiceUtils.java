/*
 * Builds the login credential from the stored login and password. The password is passed through
 * Encrypt.sha256 and joined as login:hash, and the whole string goes to Encrypt.base64Encode.
 */
package pl.sellero.sfa.api;

import pl.sellero.sfa.SFARuntime;

public class CloudApiServiceUtils {
    private static final String SEPARATOR = ":";

    public static String getUserKey() {
        String userName = SFARuntime.getInstance().getSfaPersistence().getString("login", "");
        String password = SFARuntime.getInstance().getSfaPersistence().getString("password", "");
        password = Encrypt.sha256(password);
        String text = userName + SEPARATOR + password;

        return Encrypt.base64Encode(text);
    }
}
