/*
 * Stand-in for the pdfjet library (com.pdfjet), which Maven Central does not serve. It writes a
 * real PDF by handing the work to Apache PDFBox 2.x (org.apache.pdfbox:pdfbox). It holds only the
 * members that the app's report writer (htmltopdf/pdfcreators/PdfJetCreator) calls.
 *
 * A PDF collects the pages added to it; close() draws them in that order and writes the document
 * to the stream given to the constructor.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDF {

    final PDDocument document = new PDDocument();
    private final OutputStream out;
    private final List<Page> pages = new ArrayList<>();

    public PDF(OutputStream out) {
        this.out = out;
    }

    public void addPage(Page page) {
        pages.add(page);
    }

    public void close() throws Exception {
        try {
            for (Page page : pages) {
                page.writeTo(document);
            }
            document.save(out);
        } finally {
            document.close();
            out.close();
        }
    }
}
