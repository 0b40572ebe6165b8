/*
 * Immutable set of three strings, a mode and two colour values, fixed at construction and exposed
 * through getters. The strings are not validated.
 */
package pl.sellero.sfa.data;

public class CompareAndHighLightDifference {

    private String mode;
    private String colorEqual;
    private String colorDifference;

    public CompareAndHighLightDifference(String mode, String colorEqual, String colorDifference)
    {
        this.mode = mode;
        this.colorEqual = colorEqual;
        this.colorDifference = colorDifference;
    }
    public String getMode() {
        return mode;
    }

    public String getColorEqual() {
        return colorEqual;
    }

    public String getColorDifference() {
        return colorDifference;
    }

    /**
     * Output looks like CompareAndHighLightDifference(mode=..., colorEqual=...,
     * colorDifference=...), and null fields print as "null".
     */
    @Override
    public String toString()
    {
        return "CompareAndHighLightDifference(" +
                "mode=" + this.getMode() +
                ", colorEqual=" + this.getColorEqual() +
                ", colorDifference=" + this.getColorDifference() +
                ")";
    }
}
