/*
 * Immutable holder for one web button's settings: two flags, its button kind, how it opens, its
 * label, address and auto-login value. Lombok generates the getters and toString, and the
 * constructor sets every field once.
 */
package pl.sellero.sfa.webView.webButton;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class WebButtonData {

    private final boolean hide;
    private final boolean presenceEnables;
    private final ButtonWebViewType webViewType;
    private final OpenWebType openWebType;
    private final String buttonLabel;
    private final String url;
    private final String autoLogin;

    public WebButtonData(boolean hide, boolean presenceEnables, ButtonWebViewType webViewType, OpenWebType openWebType, String buttonLabel, String url, String autoLogin) {
        this.hide = hide;
        this.presenceEnables = presenceEnables;
        this.webViewType = webViewType;
        this.openWebType = openWebType;
        this.buttonLabel = buttonLabel;
        this.url = url;
        this.autoLogin = autoLogin;
    }
}
