/*
 * Handles tags named "!--". Header properties are still applied and removed, but print outputs
 * nothing.
 */
package pl.sellero.sfa.htmltopdf.tags;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class Comment extends AbstractTag {

    public Comment(PdfCreatorInterface printer) {
        super(printer);
    }

    @Override
    public String getName() {
        return "!--";
    }

    @Override
    protected void print(String header, String body) throws Exception {

    }

}
