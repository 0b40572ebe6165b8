/*
 * Prints a paragraph by calling println before and after its body. The body goes through
 * HtmlToPdfConverter.printBody with the header properties already applied by printTag.
 */
package pl.sellero.sfa.htmltopdf.tags;

import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class Paragraph extends AbstractTag {

    public Paragraph(PdfCreatorInterface printer) {
        super(printer);
    }

    @Override
    protected void print(String header, String body) throws Exception {
        pdfCreator.println();
        HtmlToPdfConverter.printBody(body, pdfCreator);
        pdfCreator.println();
    }

    @Override
    public String getName() {
        return "p";
    }
}
