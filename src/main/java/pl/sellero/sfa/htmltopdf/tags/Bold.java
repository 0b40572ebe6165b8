/*
 * Prints the tag's body in bold. It turns the printer's bold mode on, hands the body to
 * HtmlToPdfConverter.printBody, and turns bold off afterwards.
 */
package pl.sellero.sfa.htmltopdf.tags;

import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class Bold extends AbstractTag {

    public Bold(PdfCreatorInterface printer) {
        super(printer);
    }

    @Override
    protected void print(String header, String body) throws Exception {
        // set bold mode on
        pdfCreator.setBold(true);
        HtmlToPdfConverter.printBody(body, pdfCreator);
        // turn bold mode off
        pdfCreator.setBold(false);
    }

    @Override
    public String getName() {
        return "b";
    }
}
