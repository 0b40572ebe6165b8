/*
 * Lays out an HTML table's rows and cells on PDF pages through pdfCreator. print applies the
 * table's own properties and records the starting x position and width. It then takes rows off the
 * body one at a time with TableParser and passes each to printRow. printRow first measures the row
 * with calculateRowHeight, then prints every cell from the same start page and y position, keeping
 * the furthest page and y any cell reached. Finally it draws border lines, across pages when the
 * row spilled over. The fields startMaxWidth, border and cellSpacing are shared by all rows, and
 * pdfCreator's x start and width are restored at the end.
 */
package pl.sellero.sfa.htmltopdf.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.htmltopdf.parsers.MainParser;
import pl.sellero.sfa.htmltopdf.parsers.TableParser;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.CssStyleProperty;
import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.properties.TableFieldCssStyleProperty;
import pl.sellero.sfa.htmltopdf.properties.factories.TablePropertyFactory;

public class Table extends AbstractTag implements TableAccess {

    /**
     * Zero means no lines are drawn; any other value turns on every horizontal and vertical border
     * line.
     */
    private int border = 0;
    private int cellSpacing = 0;

    /**
     * startMaxWidth begins as the available width and each row trims it to a whole multiple of its
     * column width, so it can shrink from row to row.
     */
    int pageStartIdx, startMaxWidth, xStartPos;
    float yStartPos;

    public Table(PdfCreatorInterface pdfCreator) {
        super(pdfCreator);
    }

    @Override
    public void print(String header, String body) throws Exception {
        // The table always starts on a fresh line.
        pdfCreator.println();

        final List<Property> tableProperties = getTableProperties();
        // Table properties stay applied while every row prints and are removed only after the last
        // row.
        applyProperties(tableProperties);

        pageStartIdx = pdfCreator.getCurrentPageIdx();
        yStartPos = pdfCreator.getCurrentPageYpos();
        xStartPos = pdfCreator.getPageXstartPos();
        startMaxWidth = pdfCreator.getMaxWidth();
        final int entryMaxWidth = startMaxWidth;

        String row = TableParser.getNextRow(body);
        // getNextRow returns an empty string when no row is left, and each printed row is removed
        // by cutting its length off the front of body.
        while (row.length() > 0) {
            printRow(row);
            body = body.substring(row.length());
            row = TableParser.getNextRow(body);
        }

        // Closes the bottom edge of the last row; each row draws only its own top line.
        if (border != 0) {
            drawHorizontalLine(0, startMaxWidth);
        }
        // Cells moved the x start and narrowed the width, so both are put back for the content
        // after the table.
        pdfCreator.setPageXstartPos(xStartPos);
        pdfCreator.setMaxWidth(entryMaxWidth);
        removeProperties(tableProperties);
    }

    /**
     * Prints one row: every cell starts at the row's top, and afterwards the position moves to the
     * lowest point any cell reached.
     */
    private void printRow(String row) throws Exception {

        // Measured before any cell prints so each cell's background can be painted at the full row
        // height, not just its own.
        final float rowHeight = calculateRowHeight(row);

        final String fieldHeader = getFieldTag(row);
        final int colsNum = TableParser.getColumnCount(row, fieldHeader);
        // Integer division; for example, width 500 with 3 columns gives colWidth 166.
        final int colWidth = (startMaxWidth / colsNum);

        // Leaves cellSpacing on both sides of the content; with colWidth 166 and spacing 5, cells
        // get 156.
        pdfCreator.setMaxWidth(colWidth - (cellSpacing * 2));
        // Continuing the example, 166 * 3 = 498, so the right border sits on the last column's
        // edge rather than at 500.
        startMaxWidth = colWidth * colsNum;
        pdfCreator.println(cellSpacing);

        if (fieldHeader.equals("th")) {
            pdfCreator.setBold(true);
        }

        // These are the row's top, to which every cell rewinds, while newPageHeight and newPageIdx
        // grow to the furthest point reached.
        final float currentPageHeight = pdfCreator.getCurrentPageYpos();
        float newPageHeight = pdfCreator.getCurrentPageYpos();

        int startPageIdx = pdfCreator.getCurrentPageIdx();
        int newPageIdx = pdfCreator.getCurrentPageIdx();

        // Holds the x position of each vertical border: index 0 is the left edge and index k the
        // edge after the k-th cell.
        int[] columns = new int[colsNum + 1];
        columns[0] = 0;
        int xFieldPos = 0;
        int colNum = 1;

        String tmpRow = TableParser.cutToNextField(row, fieldHeader);
        String field = TableParser.getNextField(tmpRow, fieldHeader);
        while (field.length() > 0) {
            // Rewinds to the row's top page and y so this cell sits beside the previous one
            // instead of below it.
            pdfCreator.editPage(startPageIdx);
            pdfCreator.setCurrentPageYpos(currentPageHeight);

            final List<Property> fieldProperties = getFieldProperties(field);
            applyProperties(fieldProperties);

            // Field properties may change the max width, so the column width is taken after they
            // are applied.
            pdfCreator.setColumnWidth(pdfCreator.getMaxWidth());

            final String fieldValue = TableParser.getFieldValue(field, fieldHeader);
            pdfCreator.setPageXstartPos(cellSpacing + xFieldPos);
            pdfCreator.paintBackGround(rowHeight);
            HtmlToPdfConverter.printBody(fieldValue, pdfCreator);

            pdfCreator.println();

            final int tmpPageIdx = pdfCreator.getCurrentPageIdx();
            final float tmpHeight = pdfCreator.getCurrentPageYpos();
            // A later page always wins whatever its y; for example, one cell ending on page 2 at y
            // 100 beats another on page 1 at y 700.
            if (tmpPageIdx > newPageIdx) {
                newPageIdx = tmpPageIdx;
                newPageHeight = tmpHeight;
            } else if (newPageIdx == tmpPageIdx && tmpHeight > newPageHeight) {
                newPageHeight = tmpHeight;
            }

            // Advances by content width plus one spacing; 156 + 5 gives the next cell an x of 161.
            xFieldPos += pdfCreator.getMaxWidth() + cellSpacing;
            columns[colNum] = xFieldPos;

            removeProperties(fieldProperties);

            // Moves tmpRow past the field just printed so getNextField finds the next one.
            tmpRow = TableParser.cutToNextField(tmpRow, fieldHeader);
            tmpRow = tmpRow.substring(field.length());
            field = TableParser.getNextField(tmpRow, fieldHeader);
            colNum++;
        }

        // Back at the row's top y, where the row's top border line is drawn.
        pdfCreator.setCurrentPageYpos(currentPageHeight);

        if (border != 0) {
            drawHorizontalLine(0, startMaxWidth);
        }
        // The last boundary is the trimmed row width, not the accumulated x, so the right edge
        // matches the horizontal lines.
        columns[colsNum] = startMaxWidth;

        if (border != 0) {
            if (startPageIdx == newPageIdx) {
                drawColumnsVerticalLines(currentPageHeight, newPageHeight, columns);
            } else {
                drawColumnsVerticalLinesOnMultiplePages(currentPageHeight, newPageHeight, columns, startPageIdx, newPageIdx);

                // When the current y is at the page margin, the row's bottom line is drawn at the
                // max height of the page before newPageIdx.
                if (pdfCreator.getCurrentPageYpos() == pdfCreator.getPageMargin()) {
                    pdfCreator.editPage(newPageIdx - 1);
                    pdfCreator.setCurrentPageYpos(pdfCreator.getMaxHeight());
                    drawHorizontalLine(0, startMaxWidth);
                    pdfCreator.setCurrentPageYpos(pdfCreator.getPageMargin());
                }
            }
        }
        // Continues below the tallest cell and clears the column width and bold set for this row.
        pdfCreator.editPage(newPageIdx);
        pdfCreator.setColumnWidth(0);
        pdfCreator.setCurrentPageYpos(newPageHeight);
        pdfCreator.setBold(false);

        pdfCreator.println(cellSpacing);
    }

    /**
     * Returns the tallest text height among the row's cells, measured at the same cell width
     * printRow uses; cells containing "<img" are skipped and so do not count. It also sets
     * pdfCreator's max width as a side effect.
     */
    private float calculateRowHeight(String row) throws Exception {
        final String fieldHeader = getFieldTag(row);
        row = TableParser.cutToNextField(row, fieldHeader);
        String field = TableParser.getNextField(row, fieldHeader);
        final int colsNum = TableParser.getColumnCount(row, fieldHeader);
        final int colWidth = (startMaxWidth / colsNum);

        pdfCreator.setMaxWidth(colWidth - (cellSpacing * 2));

        float rowHeight = 0;

        while (field.length() > 0) {

            String fieldValue = TableParser.getFieldValue(field, fieldHeader);
            if (!fieldValue.contains("<img")) {

                final List<Property> fieldProperties = getFieldProperties(field);
                applyProperties(fieldProperties);

                pdfCreator.setColumnWidth(pdfCreator.getMaxWidth());
                final float fieldHeight = pdfCreator.measureTextHeight(fieldValue);
                if (fieldHeight > rowHeight) {
                    rowHeight = fieldHeight;
                }

                removeProperties(fieldProperties);
            }

            row = TableParser.cutToNextField(row, fieldHeader);
            row = row.substring(field.length());
            field = TableParser.getNextField(row, fieldHeader);
        }
        return rowHeight;
    }

    /**
     * One "<th" anywhere in the row makes every cell of that row be parsed as th.
     */
    private String getFieldTag(String row) {
        if (row.contains("<th")) {
            return "th";
        } else {
            return "td";
        }
    }

    /**
     * Turns each entry of propertiesMap into a table property; entries the factory returns null
     * for are left out.
     */
    private List<Property> getTableProperties(){
        List<Property> result = new ArrayList<>();
        final TablePropertyFactory factory = new TablePropertyFactory();
        for (Map.Entry<String, String> property : propertiesMap.entrySet()) {
            final Property tableProperty = factory.getProperty(property.getKey(), property.getValue(), this);
            if (tableProperty != null) {
                result.add(tableProperty);
            }
        }
        return result;
    }

    /**
     * Style properties are wrapped with the table width and current cell width; every other
     * property from the field's header is kept as is.
     */
    private List<Property> getFieldProperties(String field) {
        field = MainParser.getTagHeader(field, "td");
        List<Property> result= getPropertiesFromHeader(field);
        for (int i = 0; i < result.size(); i++) {
            Property property = result.get(i);
            if (property instanceof CssStyleProperty) {
                result.set(i,new TableFieldCssStyleProperty((CssStyleProperty) property, startMaxWidth, pdfCreator.getMaxWidth()));
            }
        }
        return result;
    }

    @Override
    public void setBorder(int border) {
        this.border = border;
    }

    @Override
    public void setCellSpacing(int cellSpacing) {
        this.cellSpacing = cellSpacing;
    }

    @Override
    public String getName() {
        return "table";
    }

    /**
     * Draws one vertical line per entry of columns, which is one more than the column count.
     */
    private void drawColumnsVerticalLines(float yStartPos, float yEndPos, int[] columns) throws Exception {
        for (int xPos : columns) {
            drawVerticalLine(yStartPos, yEndPos, xPos);
        }
    }

    private void drawHorizontalLine(int xStartPos, int xEndPos) throws Exception {
        pdfCreator.drawHorizontalLine(xStartPos, xEndPos);
    }

    private void drawVerticalLine(float yStartPos, float yEndPos, int xPos) throws Exception {
        pdfCreator.drawVerticalLine(yStartPos, yEndPos, xPos);
    }

    /**
     * Each page from startPage up to endPage - 1 gets lines from yStartPos down to the max height.
     * The last page gets lines from the margin to yEndPos, unless the current y is at the page
     * margin.
     */
    private void drawColumnsVerticalLinesOnMultiplePages(float yStartPos, float yEndPos, int[] columns, int startPage, int endPage) throws Exception {
        for (; startPage < endPage; ++startPage) {
            pdfCreator.editPage(startPage);
            drawColumnsVerticalLines(yStartPos, pdfCreator.getMaxHeight(), columns);
        }
        if (pdfCreator.getCurrentPageYpos() != pdfCreator.getPageMargin()) {
            pdfCreator.editPage(endPage);
            drawColumnsVerticalLines(pdfCreator.getPageMargin(), yEndPos, columns);
        }
    }
}
