/*
 * Stand-in for the pdfjet library (com.pdfjet), which Maven Central does not serve; see PDF.java.
 *
 * A box of text at a location (its top left corner) and width: the text is wrapped at spaces and
 * line breaks into lines of the font's body height plus the spacing, aligned left, right or in the
 * centre (justified text is drawn left-aligned), over an optional background. No border is drawn.
 * Its height is the one set, or more if the wrapped lines need more.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextBox {

    // Alignment values as the callers pass them.
    private static final int ALIGN_CENTER = 0x100000;
    private static final int ALIGN_RIGHT = 0x200000;

    private final Font font;
    private String text = "";
    private float x;
    private float y;
    private float width = 300f;
    private float height;
    private int fgColor;
    private Integer bgColor;
    private int alignment;
    private final float spacing = 3f;

    public TextBox(Font font) {
        this.font = font;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHeight() {
        return Math.max(height, getLines().size() * (font.getBodyHeight() + spacing));
    }

    public float getSpacing() {
        return spacing;
    }

    /**
     * Colours are 0xRRGGBB values.
     */
    public void setFgColor(int color) {
        this.fgColor = color;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setTextAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setNoBorders() {
        // No border is ever drawn.
    }

    /**
     * Takes the font size and everything set so far; later changes don't touch what was drawn.
     */
    public void drawOn(Page page) {
        final List<String> lines = getLines();
        final float size = font.getSize();
        final float lineHeight = font.bodyHeight(size) + spacing;
        final float ascent = font.ascent(size);
        final float left = x;
        final float top = y;
        final float boxWidth = width;
        final float boxHeight = getHeight();
        final int fg = fgColor;
        final Integer bg = bgColor;
        final int align = alignment;
        page.add((stream, pageHeight) -> {
            if (bg != null) {
                Page.fillColor(stream, bg);
                stream.addRect(left, pageHeight - top - boxHeight, boxWidth, boxHeight);
                stream.fill();
            }
            Page.fillColor(stream, fg);
            for (int i = 0; i < lines.size(); i++) {
                String line = Font.printable(lines.get(i));
                float lineX = left;
                if (align == ALIGN_RIGHT) {
                    lineX += boxWidth - font.width(line, size);
                } else if (align == ALIGN_CENTER) {
                    lineX += (boxWidth - font.width(line, size)) / 2;
                }
                float baseline = top + spacing / 2 + ascent + i * lineHeight;
                stream.beginText();
                stream.setFont(font.font, size);
                stream.newLineAtOffset(lineX, pageHeight - baseline);
                stream.showText(line);
                stream.endText();
            }
        });
    }

    /**
     * Each line takes words while they fit the width; a word wider than the width has a line of
     * its own. Empty text has no lines.
     */
    private List<String> getLines() {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) {
            return lines;
        }
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (line.isEmpty() || font.stringWidth(longer) <= width) {
                    line = longer;
                } else {
                    lines.add(line);
                    line = word;
                }
            }
            lines.add(line);
        }
        return lines;
    }
}
