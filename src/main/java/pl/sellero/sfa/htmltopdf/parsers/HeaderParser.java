/*
 * Reads the attributes of one HTML start tag into a name-to-value map. The tag name is dropped
 * first. The header is then walked from one '=' to the next, taking the name in front of each '='
 * and the quoted value after it. The loop stops when no further '=' remains.
 */
package pl.sellero.sfa.htmltopdf.parsers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderParser extends MainParser {
	public static Map<String, String> getPropertiesFormHeader(String header) {
		Map<String, String> properties = new HashMap<String, String>();

		String tagHeader = skipTagName(header);
		int attributeValueIdx = tagHeader.indexOf('=');

		// The loop ends when no '=' is left, or when one sits at index 0. A repeated attribute
		// keeps its last value.
		while (attributeValueIdx > 0) {
			String attribute = getPropertyName(tagHeader);
			tagHeader = tagHeader.substring(attributeValueIdx + 1, tagHeader.length());
			String value = getPropertyValue(tagHeader);
			tagHeader = tagHeader.substring(value.length(), tagHeader.length());

			properties.put(attribute, value);
			attributeValueIdx = tagHeader.indexOf('=');
		}

		return properties;
	}

	public static String getPropertyName(String header) {
		return extractRegion(header, "(@?\\w*@?)=", 1);
	}

	/**
	 * Expects the header to start with the opening quote; it returns the text up to the next
	 * quote, or "" when there is no closing quote.
	 */
	public static String getPropertyValue(String header) {
		int closingQuoteIdx = header.indexOf('"', 1);
		String value = "";

		if (closingQuoteIdx != -1) {
			value = header.substring(1, closingQuoteIdx);
		}

		return value;
	}

	/**
	 * Drops everything up to the first whitespace, so "<td width=\"5\">" becomes "width=\"5\">";
	 * with no whitespace, the whole header is kept, trimmed.
	 */
	public static String skipTagName(String tagHeader) {
		Matcher m = Pattern.compile("\\s").matcher(tagHeader);
		return tagHeader.substring((m.find()) ? m.end() : 0).trim();
	}
}
