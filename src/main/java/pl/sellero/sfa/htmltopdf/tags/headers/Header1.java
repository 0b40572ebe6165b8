/*
 * Handler for "h1": it passes its own fixed TypeFace to Header.print, which reads only its
 * fontSize and always prints bold.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header1 extends Header{

    private final TypeFace typeFace =  new TypeFace(18, true);


    public Header1(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h1";
    }
}
