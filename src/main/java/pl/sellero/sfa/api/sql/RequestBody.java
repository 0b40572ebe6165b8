package pl.sellero.sfa.api.sql;

/**
 * Body of legacy/request: the request that the cloud runs for the app (body, path on the
 * cloud, HTTP method, whether body is JSON).
 */
public class RequestBody {
    private String body;
    private String url;
    private String method;
    private boolean json;

    public RequestBody(String body, String url, String method, boolean json) {
        this.body = body;
        this.url = url;
        this.method = method;
        this.json = json;
    }
}
