/*
 * Calls printer.println once for the tag and ignores its body. The name is supplied at
 * construction, so the class can serve any tag name the caller passes.
 */
package pl.sellero.sfa.htmltopdf.tags;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class LineBreak extends AbstractTag {

    private String tagName;

    public LineBreak(PdfCreatorInterface printer, String tagName) {
        super(printer);
        this.tagName = tagName;
    }

    @Override
    public void print(String header, String body) throws Exception {
        pdfCreator.println();
    }

    @Override
    public String getName() {
        return tagName;
    }
}
