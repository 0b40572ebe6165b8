/*
 * A session check result holding two strings: until, and forMinutes, the remaining time that
 * TokenTools parses as mm:ss.
 */
package pl.sellero.sfa.api.checkSession.responseModel;

public class CheckSessionResponse {
    private String until;
    private String forMinutes;

    public CheckSessionResponse(String until, String forMinutes) {
        this.until = until;
        this.forMinutes = forMinutes;
    }

    @Override
    public String toString() {
        // Renders both fields, for example CheckSessionResponse(until=..., forMinutes=05:30).
        return "CheckSessionResponse(until=" + getUntil() + ", forMinutes=" + getForMinutes() + ")";
    }

    public String getUntil() {
        return until;
    }

    public String getForMinutes() {
        return forMinutes;
    }
}
