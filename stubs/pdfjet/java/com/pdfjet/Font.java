/*
 * Stand-in for the pdfjet library (com.pdfjet), which Maven Central does not serve; see PDF.java.
 *
 * A TrueType font read from a stream and embedded (as a subset) with PDFBox, so text in any
 * script the font covers shows. The size is in points and shared by everything drawn with this
 * font afterwards.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class Font {

    final PDType0Font font;
    private float size = 12f;

    /**
     * codePage and embed are taken as given by the caller: the font is always embedded, with
     * Unicode text.
     */
    public Font(PDF pdf, InputStream stream, int codePage, boolean embed) throws Exception {
        this.font = PDType0Font.load(pdf.document, stream);
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public float stringWidth(String text) {
        return width(text, size);
    }

    /**
     * From the lowest descent to the highest ascent, at the current size.
     */
    public float getBodyHeight() {
        return bodyHeight(size);
    }

    float width(String text, float fontSize) {
        try {
            return font.getStringWidth(printable(text)) / 1000f * fontSize;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    float ascent(float fontSize) {
        PDFontDescriptor descriptor = font.getFontDescriptor();
        return descriptor.getAscent() / 1000f * fontSize;
    }

    float bodyHeight(float fontSize) {
        PDFontDescriptor descriptor = font.getFontDescriptor();
        return (descriptor.getAscent() - descriptor.getDescent()) / 1000f * fontSize;
    }

    /**
     * Tabs and other control characters have no glyph: they are shown as spaces.
     */
    static String printable(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(Character.isISOControl(c) ? ' ' : c);
        }
        return builder.toString();
    }
}
