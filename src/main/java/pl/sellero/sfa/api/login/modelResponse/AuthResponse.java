package pl.sellero.sfa.api.login.modelResponse;

/**
 * One element of the legacy/login answer.
 */
public class AuthResponse {
    private String cloudToken;

    public String getCloudToken() {
        return cloudToken;
    }
}
