/*
 * Handler for "h6": Header.print reads this fixed TypeFace's fontSize, prints the body in bold,
 * and then resets the font.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header6 extends Header {

    private final TypeFace typeFace = new TypeFace(8, true);

    public Header6(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h6";
    }
}
