/*
 * Converts an HTML page into a PDF under the external storage directory. printPdf takes the
 * content between the body tags and walks it left to right. Text between tags goes straight to the
 * PDF creator. Each tag is resolved by TagFactory and printed with its header and inner value,
 * then consumed. The creator is then saved, and the resulting file path is returned.
 */
package pl.sellero.sfa.htmltopdf.parsers;

import android.os.Environment;

import java.io.File;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfJetCreator;
import pl.sellero.sfa.htmltopdf.tags.Comment;
import pl.sellero.sfa.htmltopdf.tags.Image;
import pl.sellero.sfa.htmltopdf.tags.LineBreak;
import pl.sellero.sfa.htmltopdf.tags.Tag;
import pl.sellero.sfa.htmltopdf.tags.factories.TagFactory;

public class HtmlToPdfConverter extends MainParser {
	public static final String DEFAULT_PDF_DIRECTORY_PATH = "/SFA/pdata/temp";
	private final String wholeHtml;
	private PdfCreatorInterface pdfCreator;
	private String filePath;

	/**
	 * Creates the output directory if needed and fixes filePath before printPdf runs; fontsPaths
	 * is handed to the PdfJet creator unchanged, and may be null.
	 */
	public HtmlToPdfConverter(String wholeHtml, String pdfName, String[] fontsPaths) throws Exception {
		this.wholeHtml = wholeHtml;

		File dir = new File(Environment.getExternalStorageDirectory(),
				DEFAULT_PDF_DIRECTORY_PATH);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		String dirPath = dir.getAbsolutePath();
		filePath = dirPath + "/" + pdfName;
		pdfCreator = new PdfJetCreator(dirPath, pdfName, fontsPaths);
	}

	public HtmlToPdfConverter(String wholeHtml, String pdfName) throws Exception {
		this(wholeHtml, pdfName, null);
	}

	public String printPdf() throws Exception {
		String htmlBody = getHtmlBody(wholeHtml);

		printBody(htmlBody, pdfCreator);
		pdfCreator.savePdf();

		return filePath;
	}

	/**
	 * Each pass prints the text before the next tag, handles that tag, and then cuts the consumed
	 * characters off the front of body, so body always begins at the unprocessed part.
	 */
	public static void printBody(String body, PdfCreatorInterface pdf) throws Exception {
		int nextTagIdx = getIndexOfNextTag(body);

		while (nextTagIdx > -1) {
			if (nextTagIdx > 0) {
				String str = body.substring(0, nextTagIdx).trim();

				if (str.length() > 0) {
					pdf.printText(str);
				}

				body = body.substring(nextTagIdx);
			}

			String tagName = getTagName(body);
			Tag tag = TagFactory.getTag(tagName, pdf);
			// Line breaks, comments and images are handled as tags with no closing tag, so no body
			// is searched for them.
			String tagBody = ((tag instanceof LineBreak) || (tag instanceof Comment) || (tag instanceof Image)) ? "" : getTagBody(
					body, tagName);

			if (tagBody.isEmpty()) {
				if (tag != null) {
					// the header is consumed in place of the (missing) body
					tagBody = getTagHeader(body, tag.getName());

					printTagWithoutBody(tag, tagBody);
				} else {
					// an unknown or stray tag is skipped up to the end of its header
					int headerEnd = body.indexOf('>');
					tagBody = headerEnd > -1 ? body.substring(0, headerEnd + 1) : body;
				}
			} else {
				printTag(tag, tagBody);
			}

			// tagBody now holds exactly what was handled (full tag, header only, or a skipped
			// header), so only that much is removed.
			body = body.substring(tagBody.length());
			nextTagIdx = getIndexOfNextTag(body);
		}

		// Text after the last tag is printed as well.
		body = body.trim();

		if (body.length() > 0) {
			pdf.printText(body);
		}
	}

	public static void printTagWithoutBody(Tag tag, String header) throws Exception {
		if (tag != null) {
			tag.printTag(header, "");
		}
	}

	public static void printTag(Tag tag, String tagBody) throws Exception {
		if (tag != null) {
			tag.printTag(getTagHeader(tagBody, tag.getName()),
					getTagValue(tagBody, tag.getName()));
		}
	}

	/**
	 * (?s) lets the body span newlines, and the greedy group runs to the last closing body tag;
	 * with no body element the result is "" and nothing is printed.
	 */
	public static String getHtmlBody(String html) {
		return extractRegion(html, "(?s)<body[^>]*>(.*)</body>", 1);
	}
}
