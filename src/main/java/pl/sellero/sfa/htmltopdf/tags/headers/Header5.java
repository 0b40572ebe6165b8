/*
 * Handler for "h5": its fixed TypeFace sets the font size that Header.print applies to this bold
 * heading.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header5 extends Header {

    private final TypeFace typeFace = new TypeFace(10, true);

    public Header5(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h5";
    }
}
