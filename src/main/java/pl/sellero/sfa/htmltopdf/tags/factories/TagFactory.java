/*
 * Maps an HTML tag name to a new handler that draws through the given pdfCreator. The name is
 * lowercased first, so matching ignores case, and every call builds a fresh instance. Names with
 * no case, including closing tags other than "/br", return null, so callers must check the result.
 */
package pl.sellero.sfa.htmltopdf.tags.factories;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.tags.Bold;
import pl.sellero.sfa.htmltopdf.tags.Comment;
import pl.sellero.sfa.htmltopdf.tags.Hyperlink;
import pl.sellero.sfa.htmltopdf.tags.Image;
import pl.sellero.sfa.htmltopdf.tags.LineBreak;
import pl.sellero.sfa.htmltopdf.tags.Paragraph;
import pl.sellero.sfa.htmltopdf.tags.Table;
import pl.sellero.sfa.htmltopdf.tags.Tag;
import pl.sellero.sfa.htmltopdf.tags.headers.Header1;
import pl.sellero.sfa.htmltopdf.tags.headers.Header2;
import pl.sellero.sfa.htmltopdf.tags.headers.Header3;
import pl.sellero.sfa.htmltopdf.tags.headers.Header4;
import pl.sellero.sfa.htmltopdf.tags.headers.Header5;
import pl.sellero.sfa.htmltopdf.tags.headers.Header6;

public class TagFactory {
    public static Tag getTag(String tagName, PdfCreatorInterface pdfCreator) {
        tagName = tagName.toLowerCase();
        switch(tagName) {
            case "table":
                return new Table(pdfCreator);
            case "img":
                return new Image(pdfCreator);
            case "h1":
                return new Header1(pdfCreator);
            case "h2":
                return new Header2(pdfCreator);
            case "h3":
                return new Header3(pdfCreator);
            case "h4":
                return new Header4(pdfCreator);
            case "h5":
                return new Header5(pdfCreator);
            case "h6":
                return new Header6(pdfCreator);
            // All three line-break spellings share one handler, which receives the matched name to
            // tell them apart.
            case "br/":
            case "br":
            case "/br":
                return new LineBreak(pdfCreator,tagName);
            case "b":
                return new Bold(pdfCreator);
            case "a":
                return new Hyperlink(pdfCreator);
            // A comment's opening token "!--" is parsed as its tag name, so it is routed here.
            case "!--":
                return new Comment(pdfCreator);
            case "p":
                return new Paragraph(pdfCreator);
        }
        return null;
    }
}
