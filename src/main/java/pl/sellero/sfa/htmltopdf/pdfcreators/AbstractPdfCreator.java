/*
 * An empty abstract base that implements the creator interface without adding anything.
 */
package pl.sellero.sfa.htmltopdf.pdfcreators;

public abstract class AbstractPdfCreator implements PdfCreatorInterface {
}
