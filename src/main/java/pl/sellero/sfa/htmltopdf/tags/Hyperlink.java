/*
 * Prints only the body of an "a" tag through HtmlToPdfConverter.printBody. Header attributes have
 * effect only through the properties the factory builds.
 */
package pl.sellero.sfa.htmltopdf.tags;

import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class Hyperlink extends AbstractTag {

    public Hyperlink(PdfCreatorInterface printer) {
        super(printer);
    }

    @Override
    protected void print(String header, String body) throws Exception {
        HtmlToPdfConverter.printBody(body, pdfCreator);
    }

    @Override
    public String getName() {
        return "a";
    }
}
