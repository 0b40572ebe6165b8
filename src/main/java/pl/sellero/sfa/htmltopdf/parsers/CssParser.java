/*
 * Parses an inline CSS declaration string into a property-to-value map, with names and values
 * trimmed.
 */
package pl.sellero.sfa.htmltopdf.parsers;

import java.util.HashMap;
import java.util.Map;

public class CssParser {
	
	public static Map<String, String> getCssProperties(String cssText) {
		
		Map<String, String> properties = new HashMap<String, String>();
		
		String[] splitted = cssText.split(";");
		
		for (String s : splitted) {
			// The limit of 2 splits only at the first colon, so a value containing colons stays
			// whole; "color: red; top:0" gives {color=red, top=0}.
			String[] att = s.split(":", 2);
			if (att.length < 2) {
				continue;
			}
			// When a property repeats, the later declaration overwrites the earlier one.
			properties.put(att[0].trim(), att[1].trim());
		}
		
		return properties;
	}
}
