/*
 * Writes a list of parsed HTML tables into one sheet of a new legacy-format Excel workbook under
 * the external storage SFA/reports folder, and returns the file path. Tables are stacked
 * vertically, with an empty row after each one. Each table starts with an optional header row, and
 * its column-span map decides which cells are merged. Three cell styles are built once per
 * workbook and shared by all cells.
 */
package pl.sellero.sfa.system;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Creating Excel file from html tables
 */
public class SpreadSheetCreator {

    public static String createSpredsheet(List<HtmlParser.HtmlTable> tables, String reportName) {
        //Generating file path
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        File directory = new File(Environment.getExternalStorageDirectory()+"/SFA/reports");
        if(!directory.exists()) {
            directory.mkdir();
        }
        //Replacing not allowed chars in name of file
        //#%&*:?/\|
        reportName = reportName.replaceAll("[#%&*:?/\\\\|]", "-");
        // The timestamp suffix uses hyphens instead of colons and keeps exports made in different
        // seconds from sharing a file name.
        String filePath = directory.getAbsolutePath() + "/" + reportName+ " " + f.format(new Date()) + ".xls";

        HSSFWorkbook hwb = new HSSFWorkbook();
        HSSFSheet sheet = hwb.createSheet();

        // Rownum count
        int rownum = 0;
        int colnum = 0;
        //Preparing header, tableMainHeader and tableMain cell styles
        CellStyle headerStyle = prepareHeaderSyle(hwb);
        CellStyle tableMainStyle = prepareMainTableStyle(hwb);
        CellStyle tableMainBoldStyle = prepareMainTableBoldStyle(hwb);

        for(int i = 0; i < tables.size();++i) {
            HtmlParser.HtmlTable table = tables.get(i);
            if(table.header != null) {
                HSSFRow header = sheet.createRow(rownum++);
                for(int j = 0; j < table.header.length; ++j) {
                    HSSFCell cell = header.createCell(j);
                    cell.setCellValue(table.header[j]);
                    cell.setCellStyle(headerStyle);
                }
            }
            // Index of the table's final row, which gets the bold style in every table except the
            // first.
            int lastRowIndex = table.rows.size()-1;
            for(int j = 0 ; j < table.rows.size(); ++j) {
                List<String> row = table.rows.get(j);
                HSSFRow xlsRow = sheet.createRow(rownum++);
                // colSpanRegions is looked up by the same row index j, so its entries must line up
                // with the rows. colEnd is exclusive, so colStart 1 and colEnd 4 merge columns 1
                // to 3 of the row just created (rownum-1).
                if(table.colSpanRegions.get(j) != null) {
                    HtmlParser.ColSpanRegion region = table.colSpanRegions.get(j);
                    int rowIndex = rownum-1;
                    sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, region.colStart, region.colEnd-1));
                }
                if(colnum == 0) {
                    colnum = row.size();
                }
                for(int k = 0 ; k < row.size(); ++k) {
                    String value = row.get(k);
                    HSSFCell cell = xlsRow.createCell(k);
                    // Any cell text containing the $HEADER$ marker gets the header style and has
                    // the marker removed, whatever its table or row.
                    if(value.contains("$HEADER$")) {
                        value = value.replace("$HEADER$", "");
                        cell.setCellStyle(headerStyle);
                    } else {
                        // In the first table every unmarked cell gets the plain style. From the
                        // second table on, the last row gets the bold style.
                        if(i > 0) {
                            if(j == lastRowIndex) {
                                cell.setCellStyle(tableMainBoldStyle);
                            } else {
                                cell.setCellStyle(tableMainStyle);
                            }
                        } else {
                            cell.setCellStyle(tableMainStyle);
                        }
                    }
                    cell.setCellValue(value);

                }
            }
            // empty row separating tables
            sheet.createRow(rownum++);
        }

        System.err.println("no of columns "+colnum);
        for (int i = 0; i < colnum; i++) {
        }

        //Perform file creation
        FileOutputStream fileOut = null;

        // The stream is closed inside the try and again in finally. The second close is wrapped so
        // that its exceptions, including those on a stream that was never opened, are ignored.
        try {
            fileOut = new FileOutputStream(filePath);
            hwb.write(fileOut);
            fileOut.close();
        } catch (Exception ex) {
            // Write errors are only logged, and the same path is returned whether or not the file
            // was written.
            Bpower2Logs.Companion.e("SpreadSheetCreator", "createSpredsheet exception " + ex.getMessage());
        } finally {
            try {
                fileOut.close();
            } catch (Exception e) {
            }
        }

        //Return file path
        return filePath;
    }

    /**
     * A grey 25 percent solid fill with a bold font and medium borders on all sides, used for
     * table header rows and $HEADER$ cells.
     */
    private static CellStyle prepareHeaderSyle(HSSFWorkbook hwb) {
        CellStyle headerStyle = hwb.createCellStyle();
        HSSFColor color = new HSSFColor.GREY_25_PERCENT();
        short index = color.getIndex();
        headerStyle.setFillBackgroundColor(index);
        headerStyle.setFillForegroundColor(index);
        // solid fill
        headerStyle.setFillPattern((short) 1);
        headerStyle.setFont(createBoldFont(hwb));
        // medium borders
        headerStyle.setBorderBottom((short) 2);
        headerStyle.setBorderTop((short) 2);
        headerStyle.setBorderRight((short) 2);
        headerStyle.setBorderLeft((short) 2);
        return headerStyle;
    }

    /**
     * A new font object is created on each call, so the header style and the bold style each get
     * their own font.
     */
    private static HSSFFont createBoldFont(HSSFWorkbook hwb) {
        HSSFFont font = hwb.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        return font;
    }

    /**
     * Plain cells get only medium borders on all four sides.
     */
    private static CellStyle prepareMainTableStyle(HSSFWorkbook hwb) {
        CellStyle tableMainStyle = hwb.createCellStyle();
        tableMainStyle.setBorderBottom((short) 2);
        tableMainStyle.setBorderTop((short) 2);
        tableMainStyle.setBorderRight((short) 2);
        tableMainStyle.setBorderLeft((short) 2);
        return tableMainStyle;
    }

    /**
     * The same borders as the plain style plus a bold font, used for the last row of every table
     * after the first.
     */
    private static CellStyle prepareMainTableBoldStyle(HSSFWorkbook hwb) {
        CellStyle boldStyle = hwb.createCellStyle();
        boldStyle.setBorderBottom((short) 2);
        boldStyle.setBorderTop((short) 2);
        boldStyle.setBorderRight((short) 2);
        boldStyle.setBorderLeft((short) 2);
        boldStyle.setFont(createBoldFont(hwb));
        return boldStyle;
    }
}
