/*
 * Callback receiving the recognition outcome and the recognized card code.
 */
package pl.sellero.sfa.data.cardCodeRecognize;

public interface OnFinishCardCodeRecognize {
    void finish(CardCodeResponse receivedValue, CardCode cardCode);
}
