/*
 * Handler for "h2": it gives Header.print a fixed TypeFace, whose fontSize sets the text size for
 * the bold heading.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header2 extends Header {

    private final TypeFace typeFace = new TypeFace(16,true);

    public Header2(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h2";
    }
}
