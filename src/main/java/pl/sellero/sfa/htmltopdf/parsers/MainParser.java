/*
 * Regex helpers shared by the parsers for locating tags and slicing out their name, header, full
 * element or inner value. Each helper compiles its pattern on every call and returns "" when
 * nothing matches. The tag name is inserted into the pattern as is.
 */
package pl.sellero.sfa.htmltopdf.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainParser {
	
	protected static String extractRegion(String region, String pattern, int group) {
		Matcher matcher = Pattern.compile(pattern).matcher(region);
		return (matcher.find()) ? matcher.group(group) : "";
	}
	
	public static int getIndexOfNextTag(String html) {
		// Any '<' later followed by whitespace or '>' counts as a tag start, so "<br>" and "</td>"
		// both match.
		Matcher m = Pattern.compile("(?s)<.*?[\\s>]").matcher(html);
		return (m.find()) ? m.start() : -1;
	}
	
	public static String getTagName(String html) {
		// Yields the characters between '<' and the first whitespace or '>', so "<td width=..."
		// gives "td" and "</tr>" gives "/tr".
		return extractRegion(html, "(?s)<(.*?)[\\s>]", 1);
	}

	public static String getTagBody(String html, String tag) {
		// Non-greedy matching ends the element at the first closing tag of that name.
		return extractRegion(html, "(?s)<" + tag + ".*?>.*?</" + tag + ">", 0);
	}

	public static String getTagHeader(String html, String tag) {
		return extractRegion(html, "(?s)<" + tag + ".*?>", 0);
	}
	
	public static String getTagValue(String html, String tag) {
		return extractRegion(html, "(?s)<" + tag  + ".*?>(.*?)</" + tag + ">", 1);
	}
}
