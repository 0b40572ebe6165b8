package pl.sellero.sfa.htmltopdf.properties.intermediates;

/**
 * Plain text style holder; the no-argument constructor leaves fontSize 0, isBold false and gravity
 * null.
 */
public class TypeFace {

    public int fontSize;
    public boolean isBold;
    public PageGravity gravity;

    public TypeFace() {

    }

    /**
     * Initializes font size and bolds attributes
     *
     * @param fontSize font size
     * @param isBold   is bold mode
     */
    public TypeFace(int fontSize, boolean isBold) {
        this.fontSize = fontSize;
        this.isBold = isBold;
    }
}
