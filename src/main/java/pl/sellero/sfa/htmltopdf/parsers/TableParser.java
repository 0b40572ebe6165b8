/*
 * Helpers for walking an HTML table. They count the cells of the first row and cut out rows and
 * fields. Each extracted fragment also lets the caller find the inner value of a field.
 */
package pl.sellero.sfa.htmltopdf.parsers;

public class TableParser extends MainParser {

	/**
	 * For "<tr><td>a</td><td>b</td></tr>" with "td", it meets tr, td (1), /td, td (2), /td, then
	 * stops at /tr and returns 2; the comparison lowercases only the tag names, so columnTag must
	 * be given in lower case.
	 */
	public static int getColumnCount(String table, String columnTag) {
		int columns = 0;

		int nextTagIdx = getIndexOfNextTag(table);

		while (nextTagIdx > -1) {
			if (nextTagIdx > 0) {
				table = table.substring(nextTagIdx);
			}

			String tagName = getTagName(table);

			if (tagName.toLowerCase().equals(columnTag)) {
				++columns;
			} else if (tagName.toLowerCase().equals("/tr")) {
				break;
			}

			// Removes the '<' and the tag name, so the next search starts inside the current tag
			// and finds the following one.
			table = table.substring(tagName.length() + 1);
			nextTagIdx = getIndexOfNextTag(table);
		}

		return columns;
	}

	public static String getNextRow(String tableBody) {
		String tag = "tr";

		// Requiring whitespace or '>' after "tr" keeps longer tag names that start with those
		// letters from matching.
		return extractRegion(tableBody, "(?s)<" + tag + "[\\s>].*?</" + tag + ">", 0);
	}

	public static String cutToNextField(String tableRow, String tag) {
		// If the tag is absent, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		int nextFieldIndex = tableRow.indexOf("<" + tag);
		return tableRow.substring(nextFieldIndex);
	}

	public static String getNextField(String tableRow, String tag) {
		return extractRegion(tableRow, "(?s)<" + tag + ".*?>.*?</" + tag + ">", 0);
	}

	public static String getFieldValue(String field, String tag) {
		return extractRegion(field, "(?s)<" + tag + ".*?>(.*?)</" + tag + ">", 1);
	}
}
