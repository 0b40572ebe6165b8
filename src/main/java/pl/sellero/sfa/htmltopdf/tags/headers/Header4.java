/*
 * Handler for "h4": it supplies one fixed TypeFace, whose fontSize Header.print uses before
 * printing the heading in bold.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header4 extends Header{

    private final TypeFace typeFace = new TypeFace(12, true);

    public Header4(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h4";
    }
}
