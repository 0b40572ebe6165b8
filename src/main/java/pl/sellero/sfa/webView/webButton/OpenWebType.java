/*
 * Chooses whether a web button's page opens in the app or in a browser.
 */
package pl.sellero.sfa.webView.webButton;

public enum OpenWebType {

    APP,
    BROWSER

}
