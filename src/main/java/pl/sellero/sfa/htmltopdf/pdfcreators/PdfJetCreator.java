/*
 * Lays out text, images, lines and background boxes on A4 pages through the PDFjet library,
 * tracking a cursor as absolute X and Y positions in points with a 45-point margin. Each print
 * call measures its content, moves to a new page when the remaining height is too small, draws on
 * the current page and then advances the cursor. Pages are kept in a list so output can return to
 * an earlier page through editPage, and every newly created page gets the footer lines. Font,
 * gravity, widths and background colour are shared state that callers set before printing, and
 * savePdf must come last.
 */
package pl.sellero.sfa.htmltopdf.pdfcreators;

import android.graphics.Color;

import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextBox;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.htmltopdf.properties.intermediates.PageGravity;

public class PdfJetCreator implements PdfCreatorInterface {
    private static final int MARGIN = 45;
    private static final float[] A4_PAGE_SIZE = {595.5f, 842f};
    /**
     * Y of the next output on the current page, measured down from the top and starting below the
     * top margin.
     */
    float currentPageYpos = MARGIN;
    /**
     * Absolute left edge of the content; callers set and read it relative to the margin, which
     * setPageXstartPos adds and getPageXstartPos subtracts.
     */
    int pageXstartPos = MARGIN;
    int currentPageIdx = 0;
    int currentXpos;
    /**
     * A columnWidth of 0 means no column, so image alignment falls back to maxWidth.
     */
    int maxWidth, columnWidth = 0;
    int maxHeight;
    String[] footerLines;
    PDF pdfDocument;
    List<Page> pages;
    Page pageForTextMeasure;
    Font currentFont, defaultFont, boldFont;
    /**
     * Built on first use by getAlignment.
     */
    Map<PageGravity, Integer> gravityToAlignMap = null;
    PageGravity gravity = PageGravity.LEFT;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 2097152;
    public static final int ALIGN_CENTER = 1048576;
    int bgColor = 0xFFFFFF;

    public PdfJetCreator(String pathName, String fileName, String[] footerLines) throws Exception {
        this.footerLines = footerLines;
        File pdfFile = new File(pathName);
        if (!pdfFile.exists()) {
            pdfFile.mkdirs();
        }
        // The directory is created first because the output stream cannot open a file inside a
        // folder that does not exist.
        FileOutputStream os = new FileOutputStream(pdfFile.getAbsolutePath() + "/" + fileName);
        this.pdfDocument = new PDF(os);
        initFonts();
        pages = new ArrayList<Page>();
        // Pages are measured for the default sizes, so the first page must exist before
        // resetMaxWidth and resetMaxHeight run.
        addFirstPage();
        resetMaxWidth();
        resetMaxHeight();
        currentXpos = pageXstartPos;
        pageForTextMeasure = new Page(pdfDocument, A4_PAGE_SIZE, false);
        insertFooter();
    }

    private void addFirstPage() throws Exception {
        Page page = new Page(pdfDocument, A4_PAGE_SIZE);
        pages.add(page);
    }

    @Override
    public void addNewPage() throws Exception {
        // After editPage has moved back, this steps to the next existing page; only stepping past
        // the last page creates one, adds its footer and resets X.
        currentPageIdx++;
        if (currentPageIdx >= pages.size()) {
            Page page = new Page(pdfDocument, A4_PAGE_SIZE, false);
            pages.add(page);
            insertFooter();
            currentXpos = pageXstartPos;
        }
        currentPageYpos = MARGIN;
    }

    private void insertFooter() throws Exception {
        if (footerLines != null) {
            // The cursor is saved because the footer is drawn from getMaxHeight(), 842 - 45 = 797
            // on A4, down into the bottom margin, and body printing resumes where it left off.
            float currentPageYpos = this.currentPageYpos;
            this.currentPageYpos = getMaxHeight();
            Font tmpCurrentFont = currentFont;
            currentFont = defaultFont;
            currentFont.setSize(8);
            for (String rowFooterText : footerLines) {
                if (rowFooterText != null && rowFooterText.length() > 0) {
                    printFooterText(rowFooterText);
                }
            }
            this.currentPageYpos = currentPageYpos;
            // The default font object is shared, so it ends at size 10 even if it was the current
            // font at another size before the footer.
            setDefaultFont();
            currentFont = tmpCurrentFont;
        }
    }


    private void printFooterText(String text) throws Exception {
        TextBox textBox = new TextBox(currentFont);
        textBox.setText(text);
        textBox.setLocation(pageXstartPos, currentPageYpos);
        textBox.setFgColor(0);
        textBox.setWidth((int) pages.get(currentPageIdx).getWidth() - (2 * MARGIN));
        textBox.setTextAlignment(ALIGN_LEFT);
        textBox.setNoBorders();
        textBox.drawOn(pages.get(currentPageIdx));
        // Each footer line moves down three quarters of its box height, which keeps the lines
        // close together inside the 45-point bottom margin.
        currentPageYpos += textBox.getHeight() * 0.75;
    }

    @Override
    public void printTextWithNl(String text) throws Exception {
        if (maxWidth <= 0) {
            throw new IllegalStateException("Max width set to 0 while trying to print text");
        }

        float textHeight = measureTextHeight(text);
        // The box is drawn at pageXstartPos with the full maxWidth, so any partial line at
        // currentXpos is not continued here.
        addNewPageIfNeeded((int) textHeight);

        TextBox textBox = new TextBox(currentFont);
        textBox.setText(text);
        textBox.setLocation(pageXstartPos, currentPageYpos);
        textBox.setFgColor(0);
        textBox.setWidth(maxWidth);
        textBox.setTextAlignment(getAlignment());
        textBox.setNoBorders();
        textBox.setHeight(textHeight);
        textBox.setBgColor(bgColor);
        textBox.drawOn(pages.get(currentPageIdx));
        // Moves below the box and resets X, or starts a new page when the box height no longer
        // fits.
        println(textBox.getHeight());
    }

    @Override
    public void printText(String text) throws Exception {
        if (maxWidth <= 0) {
            throw new IllegalStateException("Max width set to 0 while trying to print text");
        }
        // A leading comma or full stop is printed first as its own piece, so that it is not
        // preceded by a space.
        text = printPunctuation(text);
        float textWidth = currentFont.stringWidth(text) + 1; //so text doesn't drop out next line
        // Only the width left on the current line counts: with maxWidth 505 and X at 145 from a
        // start of 45, 405 points remain.
        int lineWidth = maxWidth - (currentXpos - pageXstartPos);

        if (Float.compare(textWidth, lineWidth) > 0) {
            printSplitedText(text);
            return;
        }

        // A separating space is added only between words on the same line and never before
        // punctuation.
        if (currentXpos != pageXstartPos && !text.startsWith(",") && !text.startsWith(".")) {
            currentXpos = (int) (currentXpos + currentFont.stringWidth(" "));
        }
        int textHeight = (int) (currentFont.getBodyHeight() + 3);
        addNewPageIfNeeded(textHeight);

        TextBox textBox = new TextBox(currentFont);
        textBox.setText(text);
        textBox.setLocation(currentXpos, currentPageYpos);
        textBox.setFgColor(0);
        textBox.setWidth(lineWidth);
        textBox.setTextAlignment(getAlignment());
        textBox.setNoBorders();
        textBox.setBgColor(bgColor);
        textBox.setHeight(textHeight);
        textBox.drawOn(pages.get(currentPageIdx));

        // Y moves only by the box height minus the font body height and the box spacing, so
        // following pieces stay on the same line while X advances by the text width.
        currentPageYpos += textBox.getHeight() - currentFont.getBodyHeight() - textBox.getSpacing();
        currentXpos += textWidth;
    }

    /**
     * Greedily fills the remaining line width with words, prints them, breaks the line, then
     * prints the remaining words rejoined by single spaces. If not even the first word fits, only
     * the line break happens before the rest is printed, unless X is already at the line start, in
     * which case that word is printed on a line of its own.
     */
    private void printSplitedText(String text) throws Exception {
        String[] words = text.split(" ");
        StringBuilder builder = new StringBuilder();
        int lineWidth = maxWidth - (currentXpos - pageXstartPos);
        int i = 0;

        // Each candidate is measured with a leading space, so a word is accepted only if it fits
        // with its separator.
        while (currentFont.stringWidth(builder.toString() + " " + words[i]) < lineWidth) {
            builder.append(words[i]).append(" ");
            i++;
        }

        if (i == 0 && currentXpos == pageXstartPos) {
            // a word wider than the whole line takes a line of its own
            printTextWithNl(words[0]);
            i = 1;
        } else {
            if (builder.length() > 0) {
                printText(builder.toString());
            }

            println();
        }

        StringBuilder rest = new StringBuilder();
        for (int j = i; j < words.length; j++) {
            rest.append(words[j]).append(" ");
        }

        if (rest.length() > 0) {
            // The trailing space appended after the last word is cut off before printing.
            printText(rest.substring(0, rest.length() - 1));
        }
    }

    public String printPunctuation(String text) throws Exception {
        if (text.length() > 1) {
            if (text.startsWith(",") || text.startsWith(".")) {
                printText(text.substring(0, 1));
                text = text.substring(1).trim();
            }
        }
        return text;
    }

    @Override
    public float measureTextHeight(String text) throws Exception {
        // Each line is given the font body height plus 3 points, the same step that println()
        // uses.
        return countTextLines(text) * (currentFont.getBodyHeight() + 3);
    }

    private int countTextLines(String text) {
        StringBuilder builder = new StringBuilder();
        // Every line is measured against the width left from the current X, not the full width, so
        // the count can be higher than the lines actually printed.
        int lineWidth = maxWidth - (currentXpos - pageXstartPos);
        // An empty string splits into one empty word and is counted as one line.
        String[] words = text.split(" ");
        int n = 0;
        int i = 0;
        while (i < words.length) {
            int lineStart = i;
            while (i < words.length && currentFont.stringWidth(builder.toString() + " " + words[i]) < lineWidth) {
                builder.append(words[i]).append(" ");
                i++;
            }
            if (i == lineStart) {
                // a word wider than the line takes a line of its own
                i++;
            }
            n++;
            builder.delete(0, builder.length());
        }

        return n;
    }


    @Override
    public void paintBackGround(float height) throws Exception {
        TextBox textBox = new TextBox(currentFont);
        textBox.setLocation(currentXpos, currentPageYpos);
        textBox.setWidth(maxWidth);
        textBox.setNoBorders();
        textBox.setBgColor(bgColor);
        // With text and foreground in the background colour, only a filled box is drawn, and the
        // cursor does not move.
        textBox.setFgColor(bgColor);
        textBox.setText("");
        textBox.setHeight(height);
        textBox.drawOn(pages.get(currentPageIdx));
    }

    @Override
    public void printImage(String fileName, int width, int height) throws Exception {
        if (maxWidth <= 0) {
            throw new IllegalStateException("Max width set to 0 while trying to print image");
        }

        // The image is scaled to fill maxWidth first; if that is too tall it is scaled to
        // maxHeight instead, as with a 1000 by 2000 image, maxWidth 505 and maxHeight 752, where a
        // height of 1010 becomes about 752 at scale 0.376.
        double scale = maxWidth / ((double) width);
        int scaledHeight = (int) (scale * height);

        if (scaledHeight > maxHeight) {
            scale = maxHeight / ((double) height);
            scaledHeight = (int) (scale * height);
        }

        addNewPageIfNeeded(scaledHeight);

        FileInputStream is = new FileInputStream(fileName);
        Image image = new Image(pdfDocument, is, 1);
        int x = getImageStartXpos((int) (scale * width));
        image.setPosition(x, currentPageYpos);
        image.scaleBy(scale);
        image.drawOn(pages.get(currentPageIdx));
        // Y moves down by the scaled height, but X is not changed.
        currentPageYpos += scaledHeight;
    }

    private int getImageStartXpos(int widthAfterScaling) {
        int x = pageXstartPos;
        switch (gravity) {
            case CENTER:
                x = getImageCenterAlignment(widthAfterScaling);
                break;
            case RIGHT:
                x = getImageRightAlignment(widthAfterScaling);
                break;
            default:
                break;
        }
        return x;
    }

    private int getImageCenterAlignment(int widthAfterScaling) {
        int width = this.columnWidth == 0 ? maxWidth : columnWidth;
        // With a width of 505 and an image 305 points wide, X is 45 + 100 = 145.
        return pageXstartPos + (width - widthAfterScaling) / 2;
    }

    private int getImageRightAlignment(int widthAfterScaling) {
        int width = this.columnWidth == 0 ? maxWidth : columnWidth;
        return pageXstartPos + (width - widthAfterScaling);
    }

    private boolean checkAvailableSpace(int spaceNeeded) {
        // The space below the cursor excludes the bottom margin and must be strictly greater than
        // needed: at Y 780 on an 842-point page only 17 points remain.
        return pages.get(currentPageIdx).getHeight() - currentPageYpos - MARGIN > spaceNeeded;
    }

    private boolean addNewPageIfNeeded(int spaceNeeded) throws Exception {
        if (!checkAvailableSpace(spaceNeeded)) {
            addNewPage();
            return true;
        }
        return false;
    }

    @Override
    public void println() throws Exception {
        println(currentFont.getBodyHeight() + 3);
    }

    @Override
    public void println(float height) throws Exception {
        // When a new page is started, Y is already at the top margin, so the line height is not
        // added on that page.
        if (!addNewPageIfNeeded((int) height)) {
            currentPageYpos += height;
            currentXpos = pageXstartPos;
        }
    }

    @Override
    public void savePdf() throws Exception {
        // Pages from index 1 on are created with the false flag and are added to the document here
        // in list order; the first page, built with the two-argument constructor, is skipped.
        for (int i = 1; i < pages.size(); i++) {
            pdfDocument.addPage(pages.get(i));
        }
        pdfDocument.close();
    }

    @Override
    public float getCurrentPageYpos() {
        return currentPageYpos;
    }

    @Override
    public void setCurrentPageYpos(float yPos) {
        this.currentPageYpos = yPos;
    }

    @Override
    public int getPageXstartPos() {
        // Returns the start relative to the margin, so it is the inverse of setPageXstartPos.
        return pageXstartPos - MARGIN;
    }

    @Override
    public int getCurrentPageIdx() {
        return currentPageIdx;
    }

    @Override
    public void editPage(int idx) throws IllegalArgumentException {
        // Only indexes past the last existing page are rejected; the Y cursor is left as it was.
        if (idx > pages.size() - 1) {
            throw new IllegalArgumentException("Page for edition doesn't exist");
        }
        currentPageIdx = idx;
    }

    @Override
    public void setPageXstartPos(int pageXstartPos) {
        this.pageXstartPos = pageXstartPos + MARGIN;
        currentXpos = this.pageXstartPos;
    }

    @Override
    public void resetMaxWidth() {
        // On A4 this gives 595 - 90 = 505 points.
        this.maxWidth = (int) pages.get(currentPageIdx).getWidth() - (2 * MARGIN);
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getMaxHeight() {
        // Unlike resetMaxHeight this subtracts the margin once, giving the Y where the footer
        // starts rather than the usable body height.
        return (int) pages.get(currentPageIdx).getHeight() - MARGIN;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;

    }

    private void initFonts() throws Exception {
        BufferedInputStream stream = new BufferedInputStream(SFARuntime.getInstance().getAppContext().getAssets().open("fonts/custom_font.ttf"));
        defaultFont = new Font(pdfDocument, stream, -1, false);
        stream = new BufferedInputStream(SFARuntime.getInstance().getAppContext().getAssets().open("fonts/custom_font_bold.ttf"));
        boldFont = new Font(pdfDocument, stream, -1, false);
        currentFont = defaultFont;
    }

    @Override
    public void setDefaultFont() throws Exception {
        currentFont = defaultFont;
        currentFont.setSize(10);
    }

    @Override
    public void setBold(boolean bold) throws Exception {
        float size = currentFont.getSize();
        // The size is carried over because bold and regular are separate font objects with their
        // own sizes.
        currentFont = bold == true ? boldFont : defaultFont;
        currentFont.setSize(size);
    }

    @Override
    public void setFontSize(int size) {
        currentFont.setSize(size);
    }

    @Override
    public PageGravity getPageGravity() {
        return gravity;
    }

    @Override
    public void setPageGravity(PageGravity gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public void resetMaxHeight() {
        // On A4 this gives 842 - 90 = 752 points, the tallest an image may be scaled to.
        this.maxHeight = (int) pages.get(currentPageIdx).getHeight() - (2 * MARGIN);
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    private int getAlignment() {
        if (gravityToAlignMap == null) {
            initGravityToAlignMap();
        }
        Integer align = gravityToAlignMap.get(gravity);
        // A gravity missing from the map falls back to left alignment.
        return align == null ? ALIGN_LEFT : align;
    }

    public void initGravityToAlignMap() {
        gravityToAlignMap = new EnumMap<PageGravity, Integer>(PageGravity.class);
        gravityToAlignMap.put(PageGravity.LEFT, ALIGN_LEFT);
        gravityToAlignMap.put(PageGravity.RIGHT, ALIGN_RIGHT);
        gravityToAlignMap.put(PageGravity.CENTER, ALIGN_CENTER);
        gravityToAlignMap.put(PageGravity.JUSTIFY, 3145728);
    }

    @Override
    public void drawHorizontalLine(int fromWidth, int toWidth) throws Exception {
        // Both X values are relative to the margin, and the line is drawn at the current Y.
        this.pages.get(currentPageIdx).drawLine(fromWidth + MARGIN, currentPageYpos, toWidth + MARGIN, currentPageYpos);
    }

    @Override
    public void drawVerticalLine(float fromHeight, float toHeight, int width) throws Exception {
        // X is relative to the margin, but both Y values are absolute page coordinates.
        this.pages.get(currentPageIdx).drawLine(width + MARGIN, fromHeight, width + MARGIN, toHeight);
    }

    @Override
    public void setBackgroundColor(String hexColor) {
        try {
            // Colour strings are accepted with or without a leading hash.
            hexColor = hexColor.startsWith("#") ? hexColor : "#" + hexColor;
            // Android's Color.parseColor returns an ARGB value, so a six-digit colour gets a full
            // alpha byte, unlike the default 0xFFFFFF; if the string cannot be parsed, the
            // previous colour is kept.
            this.bgColor = Color.parseColor(hexColor);
        } catch (Exception e) {            // ignored
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        this.bgColor = color;
    }

    @Override
    public int getBackgroundColor() {
        return bgColor;
    }

    @Override
    public int getPageMargin() {
        return MARGIN;
    }
}
