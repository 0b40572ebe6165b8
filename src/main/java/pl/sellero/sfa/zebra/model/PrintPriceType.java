package pl.sellero.sfa.zebra.model;

/**
 * Lists the kinds of price a print job can carry: LAST, CURRENT, CNN, WPP or OTHER.
 */
public enum PrintPriceType {
    LAST, CURRENT, CNN, WPP, OTHER
}
