/*
 * Stand-in for the pdfjet library (com.pdfjet), which Maven Central does not serve; see PDF.java.
 *
 * An image read from a stream and put into the PDF with PDFBox. One pixel is one point until it is
 * scaled; the position is its top left corner.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {

    private final PDImageXObject image;
    private float x;
    private float y;
    private double scale = 1;

    /**
     * type is not needed: PDFBox tells JPEG, PNG, GIF, BMP and TIFF apart by their bytes.
     */
    public Image(PDF pdf, InputStream stream, int type) throws Exception {
        this.image = PDImageXObject.createFromByteArray(pdf.document, readAll(stream), "image");
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void scaleBy(double factor) {
        scale *= factor;
    }

    public void drawOn(Page page) {
        float left = x;
        float top = y;
        float width = (float) (image.getWidth() * scale);
        float height = (float) (image.getHeight() * scale);
        page.add((stream, pageHeight) -> stream.drawImage(image, left, pageHeight - top - height, width, height));
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
