/*
 * Turns every table in an HTML string into a plain grid of cell texts using Jsoup. Each row
 * element becomes up to two entries in rows: one for its th cells, whose texts end with
 * HEADER_CHAR_STAMP, and one for its td cells. A cell with a colspan is followed by empty strings,
 * so the row keeps one entry per spanned column. The span is also recorded in colSpanRegions.
 */
package pl.sellero.sfa.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {
    
    private static final String EMPTY_VALUE = "";
    private static final String CSS_QUERY_TABLE = "table";
    private static final String CSS_QUERY_TABLE_ROW = "tr";
    private static final String CSS_QUERY_TABLE_DATA = "td";
    private static final String CSS_QUERY_TABLE_HEADING = "th";
    private static final String MERGED_CELLS_ATTRIBUTE_KEY = "colspan";
    
    /**
     * Appended to header cell texts so that callers can tell them apart from data cells in the
     * flat rows list.
     */
    public static final String HEADER_CHAR_STAMP = "$HEADER$";
    
    /**
     * Span of one merged cell, from colStart up to colEnd, exclusive.
     */
    public static class ColSpanRegion {
        int colStart;
        int colEnd;
        
        public ColSpanRegion(int start, int end) {
            super();
            colStart = start;
            colEnd = end;
        }
    }
    
    public static class HtmlTable {
        public String[] header;
        public List<List<String>> rows = new ArrayList<List<String>>();
        /**
         * Keyed by the row's index among the table's tr elements, with one region per key, so a
         * later merged cell in the same row replaces the earlier entry.
         */
        public Map<Integer, ColSpanRegion> colSpanRegions = new HashMap<Integer, ColSpanRegion>();
        
        @Override
        public String toString() {
            return "HtmlParser.HtmlTable(header="+Arrays.deepToString(header)+", rows="+rows+", colSpanRegions="+colSpanRegions+")";
        }
        
        /**
         * Returns the span width, or 0 when the attribute is missing, which Jsoup reports as an
         * empty string. A non-numeric value throws NumberFormatException. cellPos counts cells,
         * not padded columns.
         */
        private int addColspan(String colspanStr, int rowNumber, int cellPos) {
            if(colspanStr != null && colspanStr.length() > 0) {
                int colspan = Integer.parseInt(colspanStr);
                
                colSpanRegions.put(rowNumber, new ColSpanRegion(cellPos, cellPos+colspan));
                return colspan;
            }
            return 0;
        }
    }

	public static List<HtmlTable> parseHtmlToCss(String html) {

		Document doc = Jsoup.parse(html);

		List<HtmlTable> tables = new ArrayList<HtmlTable>();

        // Jsoup's select also matches descendant elements, so rows of a nested table appear both
        // in its own HtmlTable and in the outer one.
        for (final Element htmlTable : doc.select(CSS_QUERY_TABLE)) {

            HtmlTable cssTable = new HtmlTable();

            // parsing rows
            final Elements rowsList = htmlTable.select(CSS_QUERY_TABLE_ROW);

            for (int row = 0; row < rowsList.size(); row++) {
                final Element tableRow = rowsList.get(row);

                // parsing header row
                final Elements headerCells = tableRow.select(CSS_QUERY_TABLE_HEADING);

                if (headerCells.size() > 0) {
					List<String> headerRow = new ArrayList<String>();
                    for (int headerCellId = 0; headerCellId < headerCells.size(); headerCellId++) {
                        final Element headerCellElement = headerCells.get(headerCellId);
						headerRow.add((headerCellElement.text()) + HEADER_CHAR_STAMP);
                        
                        int colspanAdded = cssTable.addColspan(headerCellElement.attr(MERGED_CELLS_ATTRIBUTE_KEY), row, headerCellId);
                        // Padding starts at 1 because the cell itself fills the first column:
                        // colspan 3 adds two empty strings, while colspan 1 or no attribute adds
                        // none.
                        for(int i=1; i<colspanAdded; i++) {
                            headerRow.add(EMPTY_VALUE);
                        }
                    }
                    
                    cssTable.rows.add(headerRow);
                }

                // parsing data cells
                final Elements cells = tableRow.select(CSS_QUERY_TABLE_DATA);
                if (cells.size() > 0) {
					List<String> cellsRow = new ArrayList<String>();
                    for (int cellId = 0; cellId < cells.size(); cellId++) {
                        final Element cellElement = cells.get(cellId);
                        cellsRow.add(cellElement.text());

                        int colspanAdded = cssTable.addColspan(cellElement.attr(MERGED_CELLS_ATTRIBUTE_KEY), row, cellId);
                        for(int i=1; i<colspanAdded; i++) {
                            cellsRow.add(EMPTY_VALUE);
                        }
                    }
                    
                    cssTable.rows.add(cellsRow);
                }
            }

			tables.add(cssTable);
		}

		return tables;
    }
}
