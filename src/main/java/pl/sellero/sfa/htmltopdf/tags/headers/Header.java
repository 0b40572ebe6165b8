/*
 * Shared printing for heading tags. print sets the font size from the subclass's TypeFace, turns
 * bold on, prints the body, ends the line, and then restores the default font so later text is
 * unaffected.
 */
package pl.sellero.sfa.htmltopdf.tags.headers;

import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.TypeFace;
import pl.sellero.sfa.htmltopdf.tags.AbstractTag;

public abstract class Header extends AbstractTag{

    public Header(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    public abstract TypeFace getTypeFace();

    @Override
    public void print(String header, String body) throws Exception {
        TypeFace typeFace = getTypeFace();
        pdfCreator.setFontSize(typeFace.fontSize);
        pdfCreator.setBold(true);
        HtmlToPdfConverter.printBody(body, pdfCreator);
        pdfCreator.println();
        pdfCreator.setDefaultFont();
    }
}
