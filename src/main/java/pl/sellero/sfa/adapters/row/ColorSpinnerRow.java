package pl.sellero.sfa.adapters.row;

/**
 * Model for Spinner that has custom color of font
 */

public class ColorSpinnerRow {

    public String text;
    public int textColor;

    /**
     * Holds a spinner label and the color its text is drawn in.
     */
    public ColorSpinnerRow(String text, int textColor) {
        this.text = text;
        this.textColor = textColor;
    }
}
