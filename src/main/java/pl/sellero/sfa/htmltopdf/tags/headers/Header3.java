/*
 * Handler for "h3": Header.print takes the size from this fixed TypeFace's fontSize and prints the
 * body in bold.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;

public class Header3 extends Header{

    private final TypeFace typeFace = new TypeFace(14,true);


    public Header3(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public TypeFace getTypeFace() {
        return typeFace;
    }

    @Override
    public String getName() {
        return "h3";
    }
}
