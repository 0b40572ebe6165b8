/*
 * Dependency exception that carries a list of string-array rows, stored as given and returned
 * unchanged by getAssetData, with no message to show.
 */
package pl.sellero.sfa.functions.exception;

import java.util.List;

public class AssetNotIncludedException extends DependancyException {
    private List<String[]> assetData;

    public AssetNotIncludedException(List<String[]> assetData) {
        this.assetData = assetData;
    }

    public List<String[]> getAssetData() {
        return assetData;
    }
}
