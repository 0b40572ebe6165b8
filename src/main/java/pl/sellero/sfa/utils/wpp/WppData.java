/*
 * Value pair of a product id and its WppListScreenFragment.WppType, passed around as one object;
 * the fields are package-private, so classes in this package can still change them.
 */
package pl.sellero.sfa.utils.wpp;

import pl.sellero.sfa.fragments.WppListScreenFragment;

public class WppData {
    String wppProdId;
    WppListScreenFragment.WppType wppType;

    public WppData(String wppProdId, WppListScreenFragment.WppType wppType) {
        this.wppProdId = wppProdId;
        this.wppType = wppType;
    }

    public String getWppProdId() {
        return wppProdId;
    }

    public WppListScreenFragment.WppType getWppType() {
        return wppType;
    }
}
