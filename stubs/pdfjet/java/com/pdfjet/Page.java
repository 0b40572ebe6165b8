/*
 * Stand-in for the pdfjet library (com.pdfjet), which Maven Central does not serve; see PDF.java.
 *
 * A page of the given size in points. Positions have their origin at the top left with y growing
 * downwards; PDFBox counts y from the bottom, so each drawing turns y around when it is written.
 * What is drawn on a page is kept in order and written when the PDF is closed, so earlier pages
 * can still be drawn on.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Page {

    interface Drawing {
        void draw(PDPageContentStream stream, float pageHeight) throws IOException;
    }

    private static final float LINE_WIDTH = 0.5f;

    private final float width;
    private final float height;
    private final List<Drawing> drawings = new ArrayList<>();

    /**
     * The page is added to the PDF at once.
     */
    public Page(PDF pdf, float[] size) {
        this(pdf, size, true);
    }

    /**
     * With add false, the page goes into the PDF only when PDF.addPage is called with it.
     */
    public Page(PDF pdf, float[] size, boolean add) {
        this.width = size[0];
        this.height = size[1];
        if (add) {
            pdf.addPage(this);
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * A thin black line.
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        add((stream, pageHeight) -> {
            stream.setStrokingColor(0f, 0f, 0f);
            stream.setLineWidth(LINE_WIDTH);
            stream.moveTo(x1, pageHeight - y1);
            stream.lineTo(x2, pageHeight - y2);
            stream.stroke();
        });
    }

    void add(Drawing drawing) {
        drawings.add(drawing);
    }

    void writeTo(PDDocument document) throws IOException {
        PDPage page = new PDPage(new PDRectangle(width, height));
        document.addPage(page);
        try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
            for (Drawing drawing : drawings) {
                drawing.draw(stream, height);
            }
        }
    }

    /**
     * Sets the fill colour from a 0xRRGGBB value; any alpha byte is ignored.
     */
    static void fillColor(PDPageContentStream stream, int rgb) throws IOException {
        stream.setNonStrokingColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }
}
